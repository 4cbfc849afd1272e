/*
 * Builds and shows a progress dialog with the given message that neither a touch outside it nor
 * the back key can dismiss, and returns it so the caller can close it.
 */
package com.priretra.vpn.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public class MaskUtil {

    public static ProgressDialog showProgressDialog(String message, Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }
}
