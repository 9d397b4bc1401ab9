/*
 * Callbacks IDCardConnect uses to report connect, authentication and read results.
 */
package com.eltavel.admin.paizhi.idcard;

public interface IdCardConnectListener {
    void connect(boolean status, String msg);

    void authenticate(boolean status, String msg);

    void read(boolean isSuccess);
}
