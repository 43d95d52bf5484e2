/*
 * Shows an AlertDialog with a message, a checkbox and up to two buttons, and reports the pressed
 * button with the checkbox state through CheckCallback. newInstance puts every setting in the
 * arguments Bundle, and onCreateDialog reads them back. The checkbox view is kept in a field
 * between onCreateDialog and onClick, so onClick can read its state. The callback lives only in a
 * field and must be set again on a recreated fragment.
 */
package com.module.callrecorder.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.module.callrecorder.R;

public class DialogMsgCb extends DialogFragment implements DialogInterface.OnClickListener {
    private CheckBox checkBox;
    private CheckCallback callback;

    public interface CheckCallback {
        void onResult(DialogInterface dialog, int which, boolean checked);
    }

    public static DialogMsgCb newInstance(int titleResId, int messageResId, int checkTxtResId,
                                          int posResId, int negResId, boolean isChecked, boolean cancelable) {
        DialogMsgCb f = new DialogMsgCb();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putInt("BUNDLE_MESSAGE_RES_ID", messageResId);
        b.putInt("BUNDLE_CHECKBOX_RES_ID", checkTxtResId);
        b.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", posResId);
        b.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negResId);
        b.putBoolean("BUNDLE_CHECKBOX", isChecked);
        b.putBoolean("BUNDLE_CANCELABLE", cancelable);
        f.setArguments(b);
        return f;
    }

    public void setCallback(CheckCallback cb) {
        this.callback = cb;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        int titleResId = b.getInt("BUNDLE_TITLE_RES_ID", 0);
        int messageResId = b.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        // Unlike the other ids, this one is not checked for 0 and goes straight to setText, so it
        // must be a real string resource id.
        int checkTxtResId = b.getInt("BUNDLE_CHECKBOX_RES_ID", 0);
        int positiveResId = b.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeResId = b.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        boolean isChecked = b.getBoolean("BUNDLE_CHECKBOX", false);
        boolean cancelable = b.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        if (titleResId != 0)
            builder.setTitle(titleResId);
        if (messageResId != 0)
            builder.setMessage(messageResId);
        if (positiveResId != 0)
            builder.setPositiveButton(positiveResId, this);
        if (negativeResId != 0)
            builder.setNegativeButton(negativeResId, this);
        builder.setCancelable(cancelable);

        // Inflating with the builder's context gives the checkbox the dialog theme instead of the
        // activity's.
        View v = LayoutInflater.from(builder.getContext()).inflate(
                R.layout.dlg_checkbox, null);
        this.checkBox = v.findViewById(R.id.checkbox1);
        checkBox.setText(checkTxtResId);
        checkBox.setChecked(isChecked);

        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The box is read at click time, so the callback gets the last state the user chose, not
        // the starting value from the Bundle.
        if (callback != null)
            callback.onResult(dialog, which, checkBox.isChecked());
        // The dialog is dismissed here whether or not a callback is set.
        dialog.dismiss();
    }
}
