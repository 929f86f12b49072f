/*
 * Wraps ProgressDialog as a modal that Back and outside taps cannot close. showLoadingDialog shows
 * the in-progress message, and dismissLoadingDialog closes the dialog only while it is on screen.
 */
package com.bravomex.o3control;

import android.app.ProgressDialog;
import android.content.Context;

/*
 * This class is used to display a custom modal progress dialog.
 */
public class CustomProgressDialog extends ProgressDialog {
    Context mContext;
    public CustomProgressDialog(Context context) {
        super(context);
        mContext=context;
        setCancelable (false);
        setCanceledOnTouchOutside (false);
    }

    public void showLoadingDialog () {
        setMessage  (mContext.getResources().getString(R.string.in_progress));
        show();
    }

    public void dismissLoadingDialog() {
        if (isShowing()){
            dismiss ();
        }
    }
}
