package com.eltavel.admin.paizhi;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eltavel.admin.paizhi.masungprint.PrintHelper;
import com.eltavel.admin.paizhi.service.AndroidService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.VendorServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and its owner provide around the app in tests and runs: the vendor server
 * stand-in (reached through the proxy setting), serial devices on socat ptys, the OS's binding of
 * AndroidService, and the reset of the app's process-wide state between tests.
 */
public final class TestEnv {
    public static final String[] PORT_KEYS = {"MotorV3", "StepMotor", "GuangDuCoin", "CoinOut", "ICT_NOTE", "NV11"};
    private static VendorServer server;

    private TestEnv() {
    }

    /** The vendor server of this JVM, emptied; the app reaches it through the proxy setting. */
    public static synchronized VendorServer server() throws IOException {
        if (server == null) {
            server = VendorServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        server.reset();
        return server;
    }

    /**
     * The application as the OS made it, with a fresh process state: the default uncaught handler
     * back (MyApplication's ends the process), the app's singletons and local broadcast receivers
     * dropped, and the serial ports pointing at no device.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (String[] single : new String[][]{{"ormlite.DatabaseHelper", "instance"},
                {"masungprint.PrintHelper", "ins"}, {"masungprint.PrintConnection", "ins"},
                {"motorv3.MotorConnection", "ins"}, {"stepmotor.StepMotorConnection", "ins"},
                {"nv11.Nv11Manger", "mIns"}}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.eltavel.admin.paizhi." + single[0]), single[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MyApplication.isDetection = true;
        MyApplication.isAppFirstOrder = true;
        // no port reaches this machine's own serial devices unless a test gives it a pty
        SharedPreferences.Editor ports = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : PORT_KEYS) {
            ports.putString(key, "target/no-device/" + key);
        }
        ports.commit();
        return app;
    }

    /** The OS's part of starting AndroidService when a screen binds it. */
    public static AndroidService bindableService(Application app) {
        AndroidService service = Robolectric.buildService(AndroidService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidService.class),
                service.onBind(null));
        return service;
    }

    /** Points every serial port key at the app side of a pty. */
    public static void setPort(Application app, String key, Pty pty) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, pty.appPath).commit();
    }

    /** Runs the main looper's due work, moving its clock on by 50 ms steps, until the condition holds. */
    public static void await(BooleanSupplier condition, long realMillis) {
        await(condition, realMillis, 50);
    }

    /** Runs the main looper's due work, moving its clock on by step, until the condition holds. */
    public static void await(BooleanSupplier condition, long realMillis, long stepMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plugs in the USB receipt printer (an FTDI device) and returns the app's connection to it. */
    public static UsbDeviceConnection attachPrinter(Application app) {
        UsbInterface port = new UsbInterface(0, 0, "printer", 0xFF, 0xFF, 0xFF);
        port.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 0);
        config.setInterfaces(new UsbInterface[]{port});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "printer",
                "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        return ReflectionHelpers.getField(PrintHelper.getIns(app).getFTDriver(), "mConnection");
    }

    /** A linked pair of ptys made by socat: the app opens appPath, the test plays the device. */
    public static final class Pty implements AutoCloseable {
        public final String appPath;
        private final Process socat;
        private final FileInputStream in;
        private final FileOutputStream out;

        public Pty(File dir, String name) throws IOException {
            dir.mkdirs();
            appPath = new File(dir, name).getAbsolutePath();
            File device = new File(dir, name + ".dev");
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appPath, "pty,raw,echo=0,link=" + device)
                    .redirectErrorStream(true).start();
            long end = System.currentTimeMillis() + 5000;
            while (!(new File(appPath).exists() && device.exists())) {
                assertTrue("socat did not start", System.currentTimeMillis() < end);
                sleep(20);
            }
            in = new FileInputStream(device);
            out = new FileOutputStream(device);
        }

        /** Reads what the app sent, waiting until n bytes came or the time is up. */
        public byte[] read(int n, long millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            while (in.available() < n && System.currentTimeMillis() < end) {
                sleep(10);
            }
            byte[] data = new byte[Math.min(n, in.available())];
            int got = in.read(data);
            return got <= 0 ? new byte[0] : data;
        }

        /** Reads everything the app sent within the time, as upper-case hex. */
        public String readHex(long millis) throws IOException {
            sleep(millis);
            StringBuilder hex = new StringBuilder();
            for (byte b : read(in.available(), 0)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        }

        public void write(byte... data) throws IOException {
            out.write(data);
            out.flush();
        }

        public void writeHex(String hex) throws IOException {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            write(data);
        }

        @Override
        public void close() throws Exception {
            in.close();
            out.close();
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
