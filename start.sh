#!/usr/bin/env bash
# Starts the app in its host (Robolectric): the vendor server stand-in, a socat pty for each
# serial port (the app opens /tmp/paizhi/<key>, a person can play the device on <key>.dev), then
# the application and its launcher activity. Prints the main screen's lines and saves a
# screenshot to target/main-screen.png.
set -u
cd "$(dirname "$0")"
PORTS=/tmp/paizhi
PROXY_PORT=${PROXY_PORT:-18080}
mkdir -p "$PORTS"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
for key in MotorV3 StepMotor GuangDuCoin CoinOut ICT_NOTE NV11; do
    socat pty,raw,echo=0,link="$PORTS/$key" pty,raw,echo=0,link="$PORTS/$key.dev" & pids+=($!)
done
java stubs/server/VendorServer.java "$PROXY_PORT" & pids+=($!)
until curl -s -o /dev/null "http://127.0.0.1:$PROXY_PORT/test/state"; do sleep 0.5; done
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlaunch.proxyPort="$PROXY_PORT" -Dlaunch.ports="$PORTS" "$@"
