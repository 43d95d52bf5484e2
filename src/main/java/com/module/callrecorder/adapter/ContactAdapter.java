/*
 * Shows each contact with a checkbox, thumbnail, name and number. Checked state is kept per
 * position in a SparseBooleanArray: RecordFilterActivity toggles it on taps, sets it from the
 * saved filter, and reads it when saving. The thumbnail is decoded from the PNG that the
 * activity's contact loader writes for each contact ID.
 */
package com.module.callrecorder.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.module.callrecorder.R;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.data.ContactData;

import java.util.ArrayList;

/**
 * Contact list adapter for the filter screen.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * The same list the activity fills, so getItemCount reflects its current size.
     */
    private ArrayList<ContactData> contacts;
    protected SparseBooleanArray checkedStates = new SparseBooleanArray();

    public ContactAdapter(ArrayList<ContactData> contacts) {
        super();
        this.contacts = contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_item_recordfilter, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(ContactViewHolder holder, int position) {
        final ContactData item = contacts.get(position);
        if (item == null) {
            return;
        }

        // Set on every bind because holders are recycled between rows.
        holder.checkBox.setChecked(isItemChecked(position));

        //set photo
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The cached PNG is decoded from disk on every bind, using the path built from the contact
        // ID rather than the stored photo path. A missing or unreadable file gives null and shows
        // the default contact icon.
        Bitmap bmp = BitmapFactory.decodeFile(AppConstants.thumbnailDir + "/id_" + item.getContactId() + ".png", options);
        if (bmp != null) {
            holder.thumb.setImageBitmap(bmp);
        } else {
            holder.thumb.setImageResource(R.drawable.ic_contact);
        }

        holder.nameView.setText(item.getName());
        holder.numberView.setText(item.getNumber());
    }

    @Override
    public int getItemCount() {
        // No null check here: the list passed to the constructor must be non-null.
        return contacts.size();
    }

    public void setItemChecked(int index, boolean checked) {
        if (checkedStates != null) {
            checkedStates.put(index, checked);
        }
    }

    /**
     * Positions never set read as unchecked.
     */
    public boolean isItemChecked(int index) {
        if (checkedStates != null) {
            return checkedStates.get(index);
        }
        return false;
    }

    /**
     * Returns the live array, which the activity walks to build the saved number list.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedStates;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;
        public final ImageView thumb;
        public final TextView nameView;
        public final TextView numberView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.itemcb_cb_choose);
            thumb = itemView.findViewById(R.id.itemcb_iv_thumb);
            nameView = itemView.findViewById(R.id.itemcb_tv_name);
            numberView = itemView.findViewById(R.id.itemcb_tv_number);
        }
    }
}
