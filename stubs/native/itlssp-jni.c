/*
 * itlssp-jni.c - stand-in for the note recycler's (NV11) SSP driver library "itlssp-jni".
 *
 * The device maker's SSP driver cannot be had, so this is a small, deliberately simplified
 * replacement written for this project. It implements the native methods declared by
 * com.eltavel.admin.automat.nv11.NV11Serial and talks to whatever sits on the serial port, so a
 * test (or a person) can play the device on the other end of a pty pair, e.g.
 *     socat pty,raw,echo=0,link=/tmp/a pty,raw,echo=0,link=/tmp/b
 * with the app opening /tmp/a and the fake device reading and writing /tmp/b.
 *
 * Framing (no CRC, no byte stuffing, no encryption, no sequence bit, no slave address; all of
 * that is deliberately left out of real SSP):
 *     host -> device : 0x7F, LEN, CMD, ARGS...      LEN = number of bytes of CMD + ARGS
 *     device -> host : 0x7F, LEN, DATA...           LEN = number of DATA bytes (1..255)
 * DATA[0] is the generic response (0xF0 OK, 0xF2 unknown, 0xF3 wrong params, 0xF4 out of range,
 * 0xF5 cannot process, 0xF6 software error, 0xF8 fail, ...). Bytes arriving before a 0x7F are
 * skipped; after the 0x7F exactly LEN bytes are taken, so 0x7F may appear inside DATA. Input
 * still pending when a command is sent (e.g. a late answer to an earlier command) is discarded.
 * The whole answer must arrive within 1 s of sending, otherwise the call counts as unanswered.
 * Multi-byte arguments are little-endian (low byte first), as in SSP.
 *
 * Commands and arguments (codes as in nv11/CCommads and SSP):
 *     reset()                          0x01
 *     nv11SetInhibits(low, high)       0x02 low high                     (1 byte each)
 *     ssp6PollUnit()                   0x07
 *     rejectNote()                     0x08
 *     disable()                        0x09
 *     enable()                         0x0A
 *     sync()                           0x11
 *     holdNote()                       0x18
 *     nv11PayoutAmount(amount)         0x33 a0 a1 a2 a3                  (amount, 4 bytes LE)
 *     setRouting(value, route)         0x3B v0 v1 v2 v3 route            (value 4 bytes LE, route 1 byte)
 *     getRouting()                     0x3C
 *     nv11Payout()                     0x42  (SSP "payout note": pay the next stored note)
 *     smartEmptyPayoutDevice()         0x52
 *     enablePayoutDevice()             0x5C
 * Values are sent exactly as the app passes them (the app uses whole yuan, e.g. 10).
 *
 * Poll answer and events: for a poll the device answers 0x7F, LEN, 0xF0, EVENTS... where EVENTS
 * is a sequence of event codes. These events carry one value byte (the channel) right after the
 * code:  0xEF note read, 0xEE credit, 0xDB note stored, 0xDA dispensing, 0xD2 dispensed.
 * Every other event code is a single byte with no value. For every event, in order, the Java
 * method onReceive(int event, int value) is called on the NV11Serial object (value 0 for events
 * without one, and for a value event cut off at the end of the answer). Example: a 10-yuan note
 * (channel 3) read, credited and stored:  7F 07 F0 EF 03 EE 03 DB 03.
 * Events are only dispatched when DATA[0] is 0xF0.
 *
 * Return values: commands returning int give DATA[0] (0xF0 = 240 for OK) or -1 when the port is
 * not open, the write fails or no complete answer comes within the timeout. open() gives 0 or
 * -1; close() gives 0 (or -1 if close(2) fails). Void commands send the same frame and discard
 * the answer. stringFromJNI() gives a short version string.
 *
 * One port at a time; the fd is kept in a static and each send/answer exchange is serialised
 * with a mutex (calls come from several Java threads). No JNIEnv is cached: the env and object
 * passed to ssp6PollUnit are used for the callbacks, which run after the lock is released.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define SSP_STX 0x7F
#define SSP_TIMEOUT_MS 1000
#define SSP_OK 0xF0

#define CMD_RESET 0x01
#define CMD_SET_INHIBITS 0x02
#define CMD_POLL 0x07
#define CMD_REJECT 0x08
#define CMD_DISABLE 0x09
#define CMD_ENABLE 0x0A
#define CMD_SYNC 0x11
#define CMD_HOLD 0x18
#define CMD_PAYOUT_AMOUNT 0x33
#define CMD_SET_ROUTING 0x3B
#define CMD_GET_ROUTING 0x3C
#define CMD_PAYOUT_NOTE 0x42
#define CMD_SMART_EMPTY 0x52
#define CMD_ENABLE_PAYOUT 0x5C

static int g_fd = -1;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long)ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static int write_all(int fd, const unsigned char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = write(fd, buf, len);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

/* Reads one answer frame into data (up to 255 bytes). Returns its LEN, or -1 on timeout/error. */
static int read_frame(int fd, unsigned char *data)
{
    long deadline = now_ms() + SSP_TIMEOUT_MS;
    int state = 0; /* 0: want STX, 1: want LEN, 2: want data */
    int len = 0, got = 0;

    for (;;) {
        long left = deadline - now_ms();
        if (left <= 0)
            return -1;
        struct pollfd pfd = { .fd = fd, .events = POLLIN, .revents = 0 };
        int r = poll(&pfd, 1, (int)left);
        if (r < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        if (r == 0)
            return -1;

        unsigned char buf[256];
        ssize_t n = read(fd, buf, sizeof buf);
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN)
                continue;
            return -1;
        }
        if (n == 0) {
            if (pfd.revents & (POLLHUP | POLLERR))
                return -1; /* other end gone */
            continue;
        }
        for (ssize_t i = 0; i < n; i++) {
            unsigned char b = buf[i];
            if (state == 0) {
                if (b == SSP_STX)
                    state = 1;
            } else if (state == 1) {
                if (b == 0) {
                    state = 0; /* empty frame: ignore, wait for the next one */
                } else {
                    len = b;
                    got = 0;
                    state = 2;
                }
            } else {
                data[got++] = b;
                if (got == len)
                    return len; /* anything after the frame is dropped */
            }
        }
    }
}

/*
 * Sends CMD + ARGS and waits for the answer. Copies the answer's DATA into reply (if not NULL,
 * 255 bytes) and its length into reply_len. Returns DATA[0] or -1.
 */
static int transact(unsigned char cmd, const unsigned char *args, int nargs,
                    unsigned char *reply, int *reply_len)
{
    unsigned char frame[2 + 1 + 16];
    unsigned char data[255];
    int result = -1;

    frame[0] = SSP_STX;
    frame[1] = (unsigned char)(1 + nargs);
    frame[2] = cmd;
    if (nargs > 0)
        memcpy(frame + 3, args, (size_t)nargs);

    pthread_mutex_lock(&g_lock);
    if (g_fd >= 0) {
        tcflush(g_fd, TCIFLUSH);
        if (write_all(g_fd, frame, (size_t)(3 + nargs)) == 0) {
            int len = read_frame(g_fd, data);
            if (len > 0) {
                result = data[0];
                if (reply != NULL)
                    memcpy(reply, data, (size_t)len);
                if (reply_len != NULL)
                    *reply_len = len;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

static int simple(unsigned char cmd)
{
    return transact(cmd, NULL, 0, NULL, NULL);
}

static void put_le32(unsigned char *p, jint v)
{
    unsigned int u = (unsigned int)v;
    p[0] = (unsigned char)(u & 0xFF);
    p[1] = (unsigned char)((u >> 8) & 0xFF);
    p[2] = (unsigned char)((u >> 16) & 0xFF);
    p[3] = (unsigned char)((u >> 24) & 0xFF);
}

static int event_has_value(int ev)
{
    return ev == 0xEF || ev == 0xEE || ev == 0xDB || ev == 0xDA || ev == 0xD2;
}

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_eltavel_admin_automat_nv11_NV11Serial_##name

JNIFN(jstring, stringFromJNI)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, "itlssp-jni stand-in 1.0 (simplified SSP: no CRC, no encryption)");
}

JNIFN(jint, open)(JNIEnv *env, jobject thiz, jstring port, jint address)
{
    (void)thiz;
    (void)address; /* no slave address in the simplified framing; always 9600 baud */
    if (port == NULL)
        return -1;
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    if (path == NULL)
        return -1;

    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, port, path);
    if (fd < 0)
        return -1;

    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    cfsetispeed(&tio, B9600);
    cfsetospeed(&tio, B9600);
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);

    pthread_mutex_lock(&g_lock);
    if (g_fd >= 0)
        close(g_fd); /* the app opens again without closing; replace the old port */
    g_fd = fd;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIFN(jint, close)(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    int r = 0;
    pthread_mutex_lock(&g_lock);
    if (g_fd >= 0) {
        r = close(g_fd) == 0 ? 0 : -1;
        g_fd = -1;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIFN(void, setJNIEnv)(JNIEnv *env, jobject thiz)
{
    /* Nothing to record: ssp6PollUnit uses the env and object it is called with. */
    (void)env;
    (void)thiz;
}

JNIFN(void, sync)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    simple(CMD_SYNC);
}

JNIFN(void, reset)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    simple(CMD_RESET);
}

JNIFN(void, disable)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    simple(CMD_DISABLE);
}

JNIFN(void, getRouting)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    simple(CMD_GET_ROUTING);
}

JNIFN(jint, enable)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_ENABLE);
}

JNIFN(jint, enablePayoutDevice)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_ENABLE_PAYOUT);
}

JNIFN(jint, nv11Payout)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_PAYOUT_NOTE);
}

JNIFN(jint, smartEmptyPayoutDevice)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_SMART_EMPTY);
}

JNIFN(jint, rejectNote)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_REJECT);
}

JNIFN(jint, holdNote)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return simple(CMD_HOLD);
}

JNIFN(jint, nv11PayoutAmount)(JNIEnv *env, jobject thiz, jint amount)
{
    (void)env; (void)thiz;
    unsigned char args[4];
    put_le32(args, amount);
    return transact(CMD_PAYOUT_AMOUNT, args, 4, NULL, NULL);
}

JNIFN(jint, nv11SetInhibits)(JNIEnv *env, jobject thiz, jint low, jint high)
{
    (void)env; (void)thiz;
    unsigned char args[2] = { (unsigned char)(low & 0xFF), (unsigned char)(high & 0xFF) };
    return transact(CMD_SET_INHIBITS, args, 2, NULL, NULL);
}

JNIFN(jint, setRouting)(JNIEnv *env, jobject thiz, jint denomination, jint destination)
{
    (void)env; (void)thiz;
    unsigned char args[5];
    put_le32(args, denomination);
    args[4] = (unsigned char)(destination & 0xFF);
    return transact(CMD_SET_ROUTING, args, 5, NULL, NULL);
}

JNIFN(jint, ssp6PollUnit)(JNIEnv *env, jobject thiz)
{
    unsigned char data[255];
    int len = 0;
    int result = transact(CMD_POLL, NULL, 0, data, &len);
    if (result != SSP_OK)
        return result;

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onReceive", "(II)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL)
        return result; /* NoSuchMethodError is pending and will be thrown */

    int i = 1;
    while (i < len) {
        int ev = data[i++];
        int value = 0;
        if (event_has_value(ev) && i < len)
            value = data[i++];
        (*env)->CallVoidMethod(env, thiz, mid, (jint)ev, (jint)value);
        if ((*env)->ExceptionCheck(env))
            break; /* leave the exception for the Java caller */
    }
    return result;
}
