/*
 * Stand-in for the device's serial-port library (android_serialport_api): opens a tty device
 * through the native stand-in libserial_port.so (stubs/native/serial_port.c) and hands out its
 * streams. MyApplication loads "serial_port" itself.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * @param parity 0x65 ('e') even parity, 0x4e ('N') none
     */
    public SerialPort(File device, int baudrate, int flags, int parity) throws SecurityException, IOException {
        FileDescriptor fd = open(device.getAbsolutePath(), baudrate, flags, parity);
        if (fd == null) {
            throw new IOException("cannot open " + device);
        }
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
    }

    public FileInputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static native FileDescriptor open(String path, int baudrate, int flags, int parity);
}
