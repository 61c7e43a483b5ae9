// Stand-in for the AmbilWarna colour picker (yuku.ambilwarna.AmbilWarnaDialog): a text field for "#RRGGBB".
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private final AlertDialog dialog;
    private final EditText text;
    private final OnAmbilWarnaListener listener;
    private final int alpha;

    public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
        this.listener = listener;
        int a = Color.alpha(color);
        this.alpha = a == 0 ? 0xFF : a;
        this.text = new EditText(context);
        this.text.setSingleLine(true);
        this.text.setText(String.format("#%06X", color & 0xFFFFFF));
        this.dialog = new AlertDialog.Builder(context)
                .setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ok();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /** "#RRGGBB" (or a colour name) keeps the given alpha; "#AARRGGBB" brings its own. */
    private void ok() {
        String value = text.getText().toString().trim();
        int color;
        try {
            color = Color.parseColor(value);
        } catch (RuntimeException e) {
            // Text that Color.parseColor rejects ends the dialog as a cancel, whereas the
            // library's hue and value picker always yields a colour.
            cancel();
            return;
        }
        if (value.length() != 9) {
            color = (alpha << 24) | (color & 0xFFFFFF);
        }
        if (listener != null) {
            listener.onOk(this, color);
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
