/*
 * A dialog that shows a progress indicator and a message. The one-argument constructor uses the
 * R.style.dialog_msg theme. setMessage only changes the text, while showMessage also shows the
 * dialog. Both keep the current text when given a null or empty message.
 */
package com.eltavel.admin.paizhi.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;

public class LoadingDialog extends Dialog implements View.OnClickListener {
    private TextView tvMessage;
    private ProgressBar progressView;

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.dialog_msg);
    }

    public LoadingDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_warning_1);
        tvMessage = (TextView) findViewById(R.id.message);
        progressView = (ProgressBar) findViewById(R.id.progress);


        // The back key can dismiss the dialog, but a touch outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
    }

    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }
    }

    public void showMessage(String message) {
        // With an empty message the dialog still shows, with whatever text it last had.
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }
        show();
    }

}
