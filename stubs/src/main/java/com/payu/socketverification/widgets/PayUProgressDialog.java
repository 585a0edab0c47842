// Stand-in for the socket-verification library's loader dialog.
package com.payu.socketverification.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class PayUProgressDialog extends Dialog {

    /** Shows the merchant's view, when one is given. */
    public PayUProgressDialog(Context context, View view) {
        super(context);
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            setContentView(view);
        }
    }

    /** Shows a plain progress bar. */
    public void setPayUDialogSettings(Context context) {
        setContentView(new ProgressBar(context));
    }
}
