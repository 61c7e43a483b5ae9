package com.minomex.quota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows an error message on the UI thread: as a dialog over an activity, else as a toast.
 */
class ErrorDialog {

    ErrorDialog(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity) {
                    new AlertDialog.Builder(context).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
