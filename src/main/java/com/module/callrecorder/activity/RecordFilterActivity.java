/*
 * Lists every contact phone number with a checkbox and saves the ticked numbers as one
 * comma-separated preference. In onCreate, a LoadContactsTask refills the shared contacts list on
 * a worker thread and caches contact photos as PNG files. When it finishes, it posts EVENT_FILTER
 * to the handler, which ticks the rows whose numbers match the saved filter. Tapping a row toggles
 * its state in the adapter and posts EVENT_SELECTCHANGED to redraw. The OK button collects the
 * ticked rows by position from this same list.
 */
package com.module.callrecorder.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.module.callrecorder.R;
import com.module.callrecorder.adapter.ContactAdapter;
import com.module.callrecorder.callback.RecyclerItemClickListener;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.ContactData;
import com.module.callrecorder.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Filter screen: the contacts whose numbers are ticked here are not recorded.
 */
public class RecordFilterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The four columns that loadContacts reads from each phone row; the query also sorts the rows
     * by display name.
     */
    private final static String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID};

    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    private ContactAdapter contactAdapter = null;

    /**
     * The same list object is handed to ContactAdapter, so adapter positions, checked-state keys
     * and indexes here all refer to the same entries.
     */
    private ArrayList<ContactData> contacts = new ArrayList<>();

    private FilterHandler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recordfilter);
        setToolbar(R.id.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_filter);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Created before the loading task starts, because the task's completion posts its message
        // through this handler.
        handler = new FilterHandler(this);

        // initialize RecyclerView
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // use a adapter
        contactAdapter = new ContactAdapter(contacts);
        recyclerView.setAdapter(contactAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        contactAdapter.setItemChecked(position,
                                !contactAdapter.isItemChecked(position));
                        // The redraw is not done directly: it goes through the handler as
                        // EVENT_SELECTCHANGED 100 ms later, which only calls notifyDataSetChanged.
                        handler.sendEmptyMessageDelayed(FilterHandler.EVENT_SELECTCHANGED, 100);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        progressBar = findViewById(R.id.pb_loading);

        findViewById(R.id.recordfilter_btn_ok).setOnClickListener(this);
        findViewById(R.id.recordfilter_btn_cancel).setOnClickListener(this);

        // load contacts in background
        LoadContactsTask task = new LoadContactsTask();
        task.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * implement the Click Listener per button
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recordfilter_btn_ok) {
            // Save data
            SparseBooleanArray checkedStates = contactAdapter.getCheckedItems();
            // The local string shadows the contacts field, so the list is reached through
            // this.contacts below.
            String contacts = "";
            // Keys are adapter positions in ascending order, so numbers come out in list order.
            // For example, rows 0 and 2 ticked with numbers 0101 and 0202 give "0101,0202". Keys
            // that were ticked and then unticked hold false and are skipped. With nothing ticked,
            // an empty string is saved.
            for (int i = 0; i < checkedStates.size(); i++) {
                if (checkedStates.get(checkedStates.keyAt(i))) {
                    // A comma goes before every number except the first.
                    if (contacts != null && contacts.length() > 0) {
                        contacts += ",";
                    }
                    contacts += this.contacts.get(checkedStates.keyAt(i)).getNumber();
                }
            }
            // save to preferces
            Preferences.setFilterContacts(this, contacts);
            AppUtils.logDebug("contacts = " + contacts);
            Toast.makeText(RecordFilterActivity.this, R.string.filter_save,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (v.getId() == R.id.recordfilter_btn_cancel) {
            // close this screen
            finish();
        }
    }

    /***
     * Loads the contacts with a phone number, caching their photos as thumbnails.
     */
    private void loadContacts() {

        // Runs on the LoadContactsTask worker thread. Each phone number is a row, so a contact
        // with several numbers yields several rows.
        ContentResolver cr = getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        // Cleared first so that each load replaces the list instead of adding to it.
        contacts.clear();

        try {
            // Column indexes are looked up once, outside the row loop.
            int indexContactID = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int indexDisplayName = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int indexNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int indexPhotoID = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
            while (phones.moveToNext()) {
                String strContactID = phones.getString(indexContactID);
                String strDisplayName = phones.getString(indexDisplayName);
                String strNumber = phones.getString(indexNumber);
                String strPhotoID = phones.getString(indexPhotoID);

                // Rows with a null or empty number are dropped and never appear in the list.
                if (strNumber == null || strNumber.length() <= 0) {
                    continue;
                }

                //save to array
                ContactData data = new ContactData();
                data.setContactId(strContactID);
                // Dashes are stripped, so "010-1234-5678" is stored as "01012345678". The
                // duplicate check below and the saved filter both use this form.
                data.setNumber(strNumber.replaceAll("-", ""));
                data.setName(strDisplayName);

                // The photo is opened by contact ID, not by the PHOTO_ID value, which only decides
                // whether a photo is looked for.
                if (strPhotoID != null && strPhotoID.length() > 0) {
                    // if a contact has a exist photo, save it
                    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream
                            (cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long
                                    .parseLong(strContactID)));
                    try {
                        if (photoStream != null && photoStream.available() > 0) {
                            Bitmap bmp = BitmapFactory.decodeStream(photoStream);
                            // The file name depends only on the contact ID. Every number of one
                            // contact writes the same file, and ContactAdapter builds the same
                            // path to read it back.
                            String strPath = "id_" + strContactID + ".png";
                            File file = new File(AppConstants.thumbnailDir, strPath);
                            try {
                                FileOutputStream fos = new FileOutputStream(file);
                                file.createNewFile();
                                // A photo that can't be decoded is left out, as when there is none.
                                boolean saved = bmp != null && bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                fos.close();
                                // The path is set only when the PNG was written; otherwise it is
                                // empty, like a contact with no photo.
                                data.setPhotoPath(saved ? AppConstants.thumbnailDir + "/" + strPath : "");
                            } catch (IOException e1) {
                                data.setPhotoPath("");
                            }
                        } else {
                            data.setPhotoPath("");
                        }
                        if (photoStream != null) {
                            // The photo stream is closed after both the save and the no-data
                            // branches.
                            photoStream.close();
                        }
                    } catch (IOException e1) {
                    }
                } else {
                    data.setPhotoPath("");
                }

                // An entry is skipped when one with the same normalised number and the same name
                // is already listed. For example, "010-1234" and "0101234" on one contact collapse
                // into one row. The scan is linear, so each row costs a pass over the list so far.
                boolean bContain = false;
                for (ContactData cd : contacts) {
                    if (cd.getNumber().equals(data.getNumber()) && cd.getName().equals(data.getName())) {
                        bContain = true;
                        break;
                    }
                }
                if (!bContain) {
                    AppUtils.logDebug("Photo = " + data.getPhotoPath());
                    contacts.add(data);
                }
            }// end while

        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if (phones != null) {
                phones.close();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued delayed messages do not keep a finished
     * activity alive. Messages that arrive after it is collected are ignored.
     */
    public static class FilterHandler extends Handler {

        public static final int EVENT_FILTER = 310;

        public static final int EVENT_SELECTCHANGED = 300;

        private final WeakReference<RecordFilterActivity> activityRef;

        public FilterHandler(RecordFilterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordFilterActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleFilterMessage(msg);
            }
        }
    }

    /**
     * Applies the saved filter to the list or refreshes it.
     */
    private void handleFilterMessage(Message msg) {
        // Every row is set explicitly to true or false from the saved filter. This overwrites any
        // toggles made before the message arrived, and the preference is read again for each row.
        if (msg.what == FilterHandler.EVENT_FILTER) {
            // Filter contacts
            for (int i = 0; i < contacts.size(); i++) {
                if (AppUtils.isFiltered(Preferences.getFilterContacts(this), contacts.get(i).getNumber())) {
                    contactAdapter.setItemChecked(i, true);
                } else {
                    contactAdapter.setItemChecked(i, false);
                }
            }
            contactAdapter.notifyDataSetChanged();
            AppUtils.logDebug("[FILTER CONTACTS] " + Preferences.getFilterContacts(this));
        } else if (msg.what == FilterHandler.EVENT_SELECTCHANGED) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner, non-static class, so it reaches the activity's progressBar, handler and
     * loadContacts directly.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The only step on the worker thread. It writes to the contacts list that the adapter
            // reads, and the adapter is notified only later, through EVENT_FILTER.
            RecordFilterActivity.this.loadContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        protected void onLoadFinished(Void data) {
            super.onPostExecute(data);
            progressBar.setVisibility(View.GONE);
            // Scheduled 100 ms after loading. Its handler applies the saved filter and redraws the
            // list.
            handler.sendEmptyMessageDelayed(FilterHandler.EVENT_FILTER, 100);
        }

    }
}
