/*
 * Binds a list of call recordings to rows that show contact name and number, start date, duration,
 * file size, and lock and memo icons. A selection mode shows a checkbox on each row. The checkbox
 * state lives in a SparseBooleanArray keyed by adapter position, separate from the items. Turning
 * selection mode off clears that state. The methods that change items or checks do not notify the
 * RecyclerView themselves.
 */
package com.module.callrecorder.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.module.callrecorder.R;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.util.AppUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * Held by reference, not copied; a null list is shown as zero rows.
     */
    private ArrayList<CallLogData> items;

    /**
     * Keyed by position; positions never set read as unchecked.
     */
    protected SparseBooleanArray checkedStates = new SparseBooleanArray();

    private boolean selectionMode = false;

    public CallLogAdapter(ArrayList<CallLogData> items) {
        super();
        this.items = items;
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row view itself.
     */
    public CallLogViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_item_call, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(CallLogViewHolder holder, int position) {
        final CallLogData item = items.get(position);
        // A null entry returns early and leaves the recycled holder showing its previous content.
        if (item == null) {
            return;
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is set on every bind because holders are reused across positions.
            holder.checkBox.setChecked(isItemChecked(position));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Any call type other than "incoming" shows the outgoing icon.
        if (item.getCallType().equals("incoming")) {
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        StringBuilder sb = new StringBuilder();
        // The contact is looked up on every bind. When no name is found, the no_name string is
        // used, giving for example "<no_name text>(0101234)".
        String contactName = AppUtils.getContactName(holder.nameView.getContext(),
                item.getPhoneNumber());
        sb.append((contactName == null || contactName.length() == 0) ?
                holder.nameView.getContext().getString(R.string.no_name) : contactName);
        sb.append("(").append(item.getPhoneNumber()).append(")");
        holder.nameView.setText(sb.toString());

        // The date pattern comes from a string resource and a new formatter is built per bind.
        // java.sql.Date is used only as a java.util.Date holding the start time in milliseconds.
        String strDate = new SimpleDateFormat(holder.dateView.getContext()
                .getString(R.string.format_call_date)).format(new Date(item.getStartTime()));
        holder.dateView.setText(strDate);

        try {
            // The duration is stored as a string; a value that does not parse leaves the field
            // blank.
            long nDuration = Long.parseLong(item.getDuration());
            holder.durationView.setText(AppUtils.formatDuration(nDuration));
        } catch (NumberFormatException ex) {
            holder.durationView.setText("");
        }

        holder.sizeView.setText(AppUtils.formatSize(item.getFileSize()));

        // A lock value of 0 hides the icon; any other value shows it.
        if (item.getLock() == 0) {
            holder.lockIcon.setVisibility(View.GONE);
        } else {
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageResource(R.drawable.ic_display_lock);
        }

        if (item.getMemo() == null || item.getMemo().length() == 0) {
            holder.memoIcon.setVisibility(View.GONE);
        } else {
            holder.memoIcon.setVisibility(View.VISIBLE);
            holder.memoIcon.setImageResource(R.drawable.ic_display_memo);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public CallLogData getItem(int index) {
        try {
            return items.get(index);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Leaving selection mode drops every check, so the next selection starts empty.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        selectionMode = isSelectionMode;
        if (!selectionMode) {
            clearChecked();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setItemChecked(int index, boolean checked) {
        if (checkedStates != null) {
            checkedStates.put(index, checked);
        }
    }

    /**
     * Writes an explicit entry for every position from 0 to size - 1.
     */
    public void setAllChecked(boolean checked) {
        if (checkedStates != null && items != null) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                checkedStates.put(i, checked);
            }
        }
    }

    public boolean isItemChecked(int index) {
        if (checkedStates != null) {
            return checkedStates.get(index);
        }
        return false;
    }

    /**
     * True only when every position is checked. An empty list returns true because the loop never
     * runs, while a null list returns false.
     */
    public boolean isAllChecked() {
        if (checkedStates != null && items != null) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                if (!checkedStates.get(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void clearChecked() {
        if (checkedStates != null) {
            checkedStates.clear();
        }
    }

    /**
     * An index at or past the end is ignored, and the RecyclerView is not notified here.
     */
    public void removeItem(int index) {
        if (items != null && items.size() > index) {
            items.remove(index);
        }
    }

    /**
     * Returns the adapter's own array, so changes made through it change the adapter's state.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedStates;
    }

    public class CallLogViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;
        public final ImageView typeIcon;
        public final TextView nameView;
        public final TextView dateView;
        public final TextView durationView;
        public final TextView sizeView;
        public final ImageView lockIcon;
        public final ImageView memoIcon;

        public CallLogViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.item_cb_choose);
            typeIcon = itemView.findViewById(R.id.item_iv_type);
            nameView = itemView.findViewById(R.id.item_tv_name);
            dateView = itemView.findViewById(R.id.item_tv_date);
            durationView = itemView.findViewById(R.id.item_tv_duration);
            sizeView = itemView.findViewById(R.id.item_tv_size);
            lockIcon = itemView.findViewById(R.id.item_iv_lock);
            memoIcon = itemView.findViewById(R.id.item_iv_memo);
        }
    }
}
