/*
 * Counts down to a deadline on the main looper. start() fixes the stop time from elapsedRealtime
 * and posts mTick. While time is left, mTick calls onTick with the millis remaining and reposts
 * itself after at most one interval; once the deadline has passed it calls onFinish. cancel() sets
 * a volatile flag and removes pending ticks. The tick checks the flag before running and again
 * before reposting, so a cancel made inside onTick also ends the chain.
 */
package com.eltavel.admin.paizhi.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down timer like android.os.CountDownTimer whose callbacks always run on the main thread,
 * whatever thread creates or starts it.
 */
public abstract class CCountDownTimer {
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStopTimeInFuture;
    private volatile boolean mCancelled;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCancelled) {
                return;
            }
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
            } else {
                onTick(millisLeft);
                if (!mCancelled) {
                    // The delay is capped by the time left. With a 1000 ms interval and 300 ms
                    // left, the next run comes after 300 ms and reaches onFinish.
                    mHandler.postDelayed(this, Math.min(millisLeft, mCountdownInterval));
                }
            }
        }
    };

    public CCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CCountDownTimer start() {
        mCancelled = false;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        // Removing any queued tick first means a restart runs a single chain rather than two.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
        return this;
    }

    public synchronized void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mTick);
    }
}
