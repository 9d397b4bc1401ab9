/*
 * Stand-in for the ID-card reader service of the reader SDK (no registry serves it).
 * The "reader" is the folder wltlib/ on external storage; a card "lies on the reader"
 * while wltlib/card.txt exists (UTF-8 key=value lines, see CardInfo), and its photo
 * is wltlib/zp.bmp. Binding returns an HSInterface; ReadCard() fills the static ic.
 */
package com.huashi.otg.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HsOtgService extends Service {

    /** The card last read by HSInterface.ReadCard(); callers set it back to null. */
    public static volatile CardInfo ic;

    private final HSInterface binder = new HSInterface();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.unInit();
        super.onDestroy();
    }
}
