/*
 * Shared helpers for the settings tabs: a toast posted to the UI thread and a call that hides the
 * keyboard.
 */
package com.eltavel.admin.paizhi.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Base of the settings tabs.
 */
public class BaseFragment extends Fragment {
    /**
     * Subclasses set this in onCreateView, and showToast takes its context from it.
     */
    protected View view;

    public void showToast(final String msg) {
        // Returns without a toast when the fragment is detached, since there is then no activity
        // to post to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void hideIME(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
