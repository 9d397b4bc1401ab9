/*
 * A Thread whose run only calls Thread.run, so starting it does nothing.
 */
package com.eltavel.admin.paizhi.motorv3;

public class ReadMotorComTask extends Thread {

    @Override
    public void run() {
        super.run();
    }
}
