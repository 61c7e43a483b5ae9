package com.minomex.quota;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.minomex.storagewidget.R;

/**
 * Methods for logging and displaying errors.
 */
public class ErrorReporter {

    /**
     * Logs an exception and displays an error dialog based on that exception.
     *
     * @param context   the application context used to create the dialog
     * @param throwable the throwable that was thrown
     */
    public static void logAndShow(Context context, final String tag, Throwable throwable) {
        Log.e(tag, "Error", throwable);
        String errorText = throwable.getMessage();
        // The server's JSON error message is preferred over the exception message. If getDetails()
        // is null, the exception's own message is kept.
        if (throwable instanceof GoogleJsonResponseException) {
            GoogleJsonError details = ((GoogleJsonResponseException) throwable).getDetails();
            if (details != null) {
                errorText = details.getMessage();
            }
        } else if (throwable.getCause() instanceof GoogleAuthException) {
            errorText = throwable.getCause().getMessage();
        }
        showError(context, errorText);
    }

    /**
     * Displays an error dialog with the given text.
     *
     * @param context   the parent application context
     * @param errorText the error text, or null for a generic error
     */
    public static void showError(Context context, String errorText) {
        showMessage(context, buildMessage(context, errorText));
    }

    private static void showMessage(Context context, String msg) {
        new ErrorDialog(context, msg);
    }

    /**
     * A null text falls back to the generic google_api_error string. Any other text is formatted
     * into error_format.
     */
    private static String buildMessage(Context context, String errorText) {
        Resources r = context.getResources();
        return errorText == null
                ? r.getString(R.string.google_api_error)
                : r.getString(R.string.error_format, errorText);
    }
}
