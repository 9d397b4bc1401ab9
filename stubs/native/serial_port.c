/*
 * Stand-in for the device's libserial_port.so: opens a tty with O_RDWR|O_NOCTTY and the given
 * flags, sets it raw at the baud rate with the parity SerialPortManager names (0x65 'e' even,
 * 0x4e 'N' none), and returns it as a java.io.FileDescriptor. Reads wait at most 100 ms, so the
 * drivers' polling loops keep going when the device is silent.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        default: return B9600;
    }
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls,
        jstring path, jint baudrate, jint flags, jint parity) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, to_speed(baudrate));
    cfsetospeed(&cfg, to_speed(baudrate));
    if (parity == 0x65) {
        cfg.c_cflag |= PARENB;
        cfg.c_cflag &= ~PARODD;
    }
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = 1;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fdObject = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return fdObject;
}
