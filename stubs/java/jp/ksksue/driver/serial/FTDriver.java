/*
 * Stand-in for the FTDI USB serial driver used by the receipt printer: finds the FTDI device
 * (vendor id 0x0403) in UsbManager's device list, opens it, claims its first interface, sets the
 * baud rate and moves bytes over its bulk OUT endpoint (write) and, through a UsbRequest, its bulk
 * IN endpoint (read); FTDI's two modem-status bytes are not stripped.
 */
package jp.ksksue.driver.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class FTDriver {
    private static final String TAG = "FTDriver";
    private static final int FTDI_VENDOR_ID = 0x0403;
    // FTDI vendor request SIO_SET_BAUD_RATE; the chip divides a 3 MHz clock by the value.
    private static final int SIO_SET_BAUD_RATE = 0x03;
    private static final int FTDI_CLOCK = 3000000;
    private static final int WRITE_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 100;

    private final UsbManager mManager;
    private PendingIntent mPermissionIntent;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbRequest mReadRequest;

    public FTDriver(UsbManager manager, Context context) {
        mManager = manager;
    }

    /** Sent with UsbManager.requestPermission when begin finds the printer without permission. */
    public void setPermissionIntent(PendingIntent permissionIntent) {
        mPermissionIntent = permissionIntent;
    }

    /**
     * Opens the first FTDI device at the given baud rate. Returns true when connected (also when
     * it already was). Without permission it asks for it and returns false; the caller calls
     * begin again later (on attach).
     */
    public boolean begin(int baud) {
        if (mConnection != null) {
            return true;
        }
        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (device.getVendorId() != FTDI_VENDOR_ID) {
                continue;
            }
            if (!mManager.hasPermission(device)) {
                Log.w(TAG, "no permission for " + device.getDeviceName());
                if (mPermissionIntent != null) {
                    mManager.requestPermission(device, mPermissionIntent);
                }
                return false;
            }
            return open(device, baud);
        }
        Log.w(TAG, "no FTDI device found");
        return false;
    }

    private boolean open(UsbDevice device, int baud) {
        UsbDeviceConnection connection = mManager.openDevice(device);
        if (connection == null || device.getInterfaceCount() == 0) {
            Log.e(TAG, "cannot open " + device.getDeviceName());
            return false;
        }
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else {
                out = endpoint;
            }
        }
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "no bulk endpoints or claim failed on " + device.getDeviceName());
            connection.close();
            return false;
        }
        // Host-to-device vendor request; index 0 addresses the single port.
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                SIO_SET_BAUD_RATE, FTDI_CLOCK / baud, 0, null, 0, WRITE_TIMEOUT_MS);
        mReadRequest = new UsbRequest();
        mReadRequest.initialize(connection, in);
        mDevice = device;
        mConnection = connection;
        mInterface = usbInterface;
        mEndpointOut = out;
        Log.i(TAG, "connected to " + device.getDeviceName() + " at " + baud);
        return true;
    }

    public boolean isConnected() {
        return mConnection != null;
    }

    public int write(byte[] buf) {
        return write(buf, buf.length);
    }

    /** Sends the first length bytes; returns bulkTransfer's result, or -1 when not connected. */
    public int write(byte[] buf, int length) {
        if (mConnection == null) {
            return -1;
        }
        return mConnection.bulkTransfer(mEndpointOut, buf, length, WRITE_TIMEOUT_MS);
    }

    /** Reads into buf; returns the bytes read, 0 when nothing came in time, -1 when not connected. */
    public int read(byte[] buf) {
        if (mConnection == null) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        if (!mReadRequest.queue(buffer)) {
            return -1;
        }
        try {
            mConnection.requestWait(READ_TIMEOUT_MS);
        } catch (TimeoutException e) {
            mReadRequest.cancel();
            return 0;
        }
        return buffer.position();
    }

    /** Only logs; the callers call begin right after, which opens the device. */
    public void usbAttached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Log.i(TAG, "attached " + (device == null ? null : device.getDeviceName()));
    }

    /** Closes the connection when the detached device is the open printer. */
    public void usbDetached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (mDevice != null && device != null
                && mDevice.getDeviceName().equals(device.getDeviceName())) {
            mReadRequest.close();
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
            mDevice = null;
            mInterface = null;
            mEndpointOut = null;
            Log.i(TAG, "detached " + device.getDeviceName());
        }
    }
}
