/*
 * Shows an AlertDialog with a title, a message and up to two buttons, and forwards button clicks
 * and cancels to listeners set after creation. The two factories differ only in the message: a
 * string resource id, or a string rendered as HTML. Every setting goes through the arguments
 * Bundle, while the listeners live only in fields and are not kept when the fragment is recreated.
 */
package com.module.callrecorder.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.module.callrecorder.R;

public class DialogMessage extends DialogFragment implements DialogInterface.OnClickListener {
    private OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public DialogMessage() {
    }

    public static DialogMessage newInstance(int titleResId, int messageResId,
                                            int positiveResId, int negativeResId, boolean cancelable) {
        DialogMessage f = new DialogMessage();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putInt("BUNDLE_MESSAGE_RES_ID", messageResId);
        b.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveResId);
        b.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeResId);
        b.putBoolean("BUNDLE_CANCELABLE", cancelable);
        f.setArguments(b);
        return f;
    }

    /**
     * The message is passed through Html.fromHtml when the dialog is built, so tags such as <b>
     * render and a literal < or & must be escaped.
     */
    public static DialogMessage newInstanceWithText(int titleResId, String messageStr,
                                            int positiveResId, int negativeResId, boolean cancelable) {
        DialogMessage f = new DialogMessage();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putString("BUNDLE_MESSAGE_STRING", messageStr);
        b.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveResId);
        b.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeResId);
        b.putBoolean("BUNDLE_CANCELABLE", cancelable);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        int titleResId = b.getInt("BUNDLE_TITLE_RES_ID", 0);
        int messageResId = b.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        // The default is an empty string, so a dialog made by newInstance skips the HTML branch.
        String messageStr = b.getString("BUNDLE_MESSAGE_STRING", "");
        int positiveResId = b.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeResId = b.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        boolean cancelable = b.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        if (titleResId != 0)
            builder.setTitle(titleResId);
        if (messageResId != 0)
            builder.setMessage(messageResId);
        // The string is applied after the resource, so if both keys were present, this setMessage
        // call would replace the resource message.
        if (messageStr != null && messageStr.length() > 0)
            builder.setMessage(Html.fromHtml(messageStr));
        if (positiveResId != 0)
            builder.setPositiveButton(positiveResId, this);
        if (negativeResId != 0)
            builder.setNegativeButton(negativeResId, this);
        builder.setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener a click does nothing more here, and the AlertDialog button still
        // closes the dialog on its own.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first so the fragment's own cancel handling finishes before the listener is
        // told.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }
}
