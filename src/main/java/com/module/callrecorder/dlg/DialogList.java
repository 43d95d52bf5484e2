/*
 * Shows a list of strings in an AlertDialog and forwards the tapped index to an OnClickListener.
 * One factory builds a plain list and the other builds a radio-button list with one preselected
 * item; both store their settings in the arguments Bundle. Both modes go through
 * setSingleChoiceItems with a ChoiceAdapter, and only the row layout and the adapter's selected
 * index differ. With no listener set, a tap simply dismisses the dialog.
 */
package com.module.callrecorder.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.module.callrecorder.R;

public class DialogList extends DialogFragment implements DialogInterface.OnClickListener {
    private OnClickListener listener;

    public static DialogList newInstance(int titleResId, String[] itemList) {
        DialogList f = new DialogList();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putStringArray("BUNDLE_ARRAY", itemList);
        f.setArguments(b);
        return f;
    }

    public static DialogList newSingleChoiceInstance(int titleResId, String[] itemList, int selectedItem) {
        DialogList f = new DialogList();
        Bundle b = new Bundle();
        b.putBoolean("BUNDLE_SINGLE_CHOICE", true);
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putStringArray("BUNDLE_ARRAY", itemList);
        b.putInt("BUNDLE_SELECTED_INDEX", selectedItem);
        f.setArguments(b);
        return f;
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        Bundle b = getArguments();
        if (b != null) {
            int titleResId = b.getInt("BUNDLE_TITLE_RES_ID", 0);
            String[] itemStrArr = b.getStringArray("BUNDLE_ARRAY");
            // A plain list has no such key and reads 0, which both branches pass as the checked
            // item.
            int selectedItem = b.getInt("BUNDLE_SELECTED_INDEX");
            boolean isSingleChoice = b.getBoolean("BUNDLE_SINGLE_CHOICE", false);

            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            // A null or empty array gives a dialog with only a title and no rows.
            if (itemStrArr != null && itemStrArr.length > 0) {
                if (isSingleChoice) {
                    ChoiceAdapter adapter = createAdapter(getContext(), itemStrArr, true);
                    // The adapter keeps its own copy of the index because getView sets each radio
                    // button from it. For example, a selectedItem of 2 checks only the third row.
                    adapter.setSelectedIndex(selectedItem);
                    builder.setSingleChoiceItems(adapter, selectedItem, this);
                } else {
                    builder.setSingleChoiceItems(createAdapter(getContext(), itemStrArr, false), selectedItem, this);
                }
            }
        }

        return builder.create();
    }

    /**
     * Protected so that a subclass can return a different ChoiceAdapter.
     */
    protected ChoiceAdapter createAdapter(Context context, String[] items, boolean isSingleChoice) {
        return new ChoiceAdapter(context, items, isSingleChoice);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When a listener is set, it gets the dialog and the index and must dismiss the dialog
        // itself if it should close. With no listener, any tap just closes it.
        if (listener != null)
            listener.onClick(dialog, which);
        else
            dialog.dismiss();
    }

    /**
     * Shows each string in the view with id android.R.id.text1. In the single-choice layout that
     * view can be a RadioButton, whose checked state follows selectedIndex.
     */
    protected class ChoiceAdapter extends ArrayAdapter<String> {
        private int selectedIndex;

        public ChoiceAdapter(Context context, String[] objects, boolean isSingleChoice) {
            super(context, isSingleChoice ? R.layout.dlg_item_single_choice : R.layout.dlg_item,
                    android.R.id.text1, objects);
        }

        void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            View radioButton = v.findViewById(android.R.id.text1);
            // Only RadioButton rows get a checked state, so rows in the plain layout are left as
            // inflated. Setting the state on every bind keeps recycled rows from keeping another
            // row's check.
            if (radioButton instanceof RadioButton) {
                ((RadioButton)radioButton).setChecked(position == selectedIndex);
            }
            return v;
        }
    }
}
