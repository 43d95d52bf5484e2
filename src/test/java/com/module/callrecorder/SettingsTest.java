/*
 * Robolectric tests for the settings screen and the contact filter screen, each starting from a
 * fresh phone that TestHost.phone() builds. The first test reaches SettingActivity through
 * MainActivity's menu, flips its switches and taps its rows, then checks the saved Preferences,
 * the services stopped and started, and the activities opened. The second walks every choice of
 * the three list dialogs and checks the label shown, the tick and the value kept across a reopened
 * screen. The filter tests seed a fake contacts provider through openFilter(), then check rows,
 * ticks, thumbnails, and what OK or Cancel leaves in the saved filter list.
 */
package com.module.callrecorder;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.activity.RecordFilterActivity;
import com.module.callrecorder.activity.SettingActivity;
import com.module.callrecorder.callback.CallStateListener;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.service.ServiceCallRecording;
import com.module.callrecorder.service.ServiceListen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (settings) and 15 (contact filter). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Replaced in setUp by the application that TestHost.phone() restarts, so no test sees
     * preferences, files or listeners left by another.
     */
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = TestHost.phone();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if the activity has no such view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedShownAndActedOn() {
        // Zero rows, because no recording files exist; startMain also grants the rights, so no
        // rights dialog stands in front of the menu.
        MainActivity main = TestHost.startMain(application, 0);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Takes the intent off Robolectric's queue of started activities, so the later calls to
        // this method see only what the rows below start.
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the captured intent, so the activity gets the same extras it would get on a
        // phone.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();

        // Version name as the app reports it, and the audio source label for the default choice.
        assertEquals("1.0", text(settings, R.id.settings_tv_version));
        assertEquals(application.getString(R.string.settings_auto), text(settings, R.id.settings_tv_selected_audiosource));

        SwitchCompat record = settings.findViewById(R.id.settings_sc_recording);
        // Only the queue of started services is emptied; the stopped queue still holds the stop
        // made at the app's start, which the next line reads first.
        shadowOf(application).clearStartedServices();
        // The listener, told at the app's start that the phone is idle, stopped the recorder.
        assertEquals(ServiceCallRecording.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // Record-all starts on, so the first click turns it off and stops ServiceListen; the
        // second click turns it on again and starts that service.
        record.performClick();
        assertFalse(Preferences.getRecordAllCalls(application));
        assertEquals(ServiceListen.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        record.performClick();
        assertTrue(Preferences.getRecordAllCalls(application));
        assertEquals(ServiceListen.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        ((SwitchCompat) settings.findViewById(R.id.settings_sc_player)).performClick();
        // The external player is off by default, so one click on its switch saves true.
        assertTrue(Preferences.getExternalPlayer(application));

        // The privacy row opens a web page in the browser, shown here by a VIEW intent with an
        // https address.
        settings.findViewById(R.id.settings_ll_privacy).performClick();
        Intent privacy = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());

        settings.findViewById(R.id.settings_ll_filter).performClick();
        assertEquals(RecordFilterActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each choice's index is saved, its label shown, and both come back when the screen opens again. */
    @Test
    public void everyChoiceMapsItsIndexToItsLabel() {
        // Rows are the auto-delete, bitrate and output-format settings; each inner array lists the
        // labels in the order the dialog shows them, so an index saved in Preferences names one
        // label.
        int[][] labels = {
                {R.string.settings_notuse, R.string.settings_3daysafter, R.string.settings_1weekafter,
                        R.string.settings_2weekafter, R.string.settings_1monthafter},
                {R.string.settings_bitrate_320kbps, R.string.settings_bitrate_256kbps, R.string.settings_bitrate_192kbps,
                        R.string.settings_bitrate_160kbps, R.string.settings_bitrate_128kbps, R.string.settings_bitrate_96kbps,
                        R.string.settings_bitrate_64kbps, R.string.settings_bitrate_32kbps},
                {R.string.settings_amr, R.string.settings_3gp, R.string.settings_mp4, R.string.settings_mp3}};
        // rows, values and tags run parallel to labels: the row to tap, the TextView that shows
        // the choice, and the dialog fragment's tag.
        int[] rows = {R.id.settings_ll_autodelete, R.id.settings_ll_audiobitrate, R.id.settings_ll_outputformat};
        int[] values = {R.id.settings_tv_selected_autodelete, R.id.settings_tv_bitrate, R.id.settings_tv_selected_outputformat};
        String[] tags = {"TAG_DIALOG_AUTODELETE", "TAG_DIALOG_BITRATE", "TAG_DIALOG_AUDIO_FORMAT"};

        for (int setting = 0; setting < 3; setting++) {
            // Goes from the last index down to 0, so each pass can check the tick that the pass
            // before it left, and every setting ends on index 0.
            for (int index = labels[setting].length - 1; index >= 0; index--) {
                // A new activity on every pass, so the dialog and the shown label come from
                // Preferences and not from views the pass before changed.
                SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
                settings.findViewById(rows[setting]).performClick();
                ListView items = TestHost.dialog(settings, tags[setting]).getListView();
                // No tick is checked on the first pass, since the default is not fixed here; after
                // that the saved index is the one chosen one pass earlier. For bitrate, 8 labels:
                // the pass with index 7 checks nothing, and the pass with index 6 expects only row
                // 7 ticked.
                int saved = index == labels[setting].length - 1 ? -1 : index + 1;
                // The adapter must have no more rows than the labels array, or labels[setting][i]
                // throws.
                for (int i = 0; i < items.getAdapter().getCount(); i++) {
                    RadioButton item = (RadioButton) items.getAdapter().getView(i, null, items);
                    assertEquals(application.getString(labels[setting][i]), item.getText().toString());
                    if (saved >= 0) {
                        assertEquals(i == saved, item.isChecked());
                    }
                }
                // Picking an item must update the shown label at once, without reopening the
                // screen.
                TestHost.choose(settings, tags[setting], index);
                assertEquals(application.getString(labels[setting][index]), text(settings, values[setting]));

                // A second new activity checks that the choice was saved, not just shown.
                SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
                assertEquals(application.getString(labels[setting][index]), text(reopened, values[setting]));
            }
        }
        // Every loop ended on index 0, so each setting holds 0, which shows the list index is
        // saved unchanged.
        assertEquals(0, Preferences.getAudioAutoDelete(application));
        assertEquals(0, Preferences.getAudioBitrate(application));
        assertEquals(0, Preferences.getOutputFormat(application));
    }

    /**
     * An 8 by 8 red PNG, a valid image, so the filter can decode it and write a thumbnail.
     */
    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private RecordFilterActivity openFilter() {
        // Carl has no number and is left out of the list; Dora's photo bytes are not an image, and
        // Ben has none.
        PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        contacts.add(1, "Anna", "010-1111-2222", photo());
        contacts.add(2, "Ben", "010-3333-4444", null);
        contacts.add(3, "Carl", "", null);
        contacts.add(4, "Dora", "010-5555-6666", "no picture".getBytes());
        // The thumbnail folder must exist before the list loads, or the thumbnail file cannot be
        // written there.
        new File(AppConstants.thumbnailDir).mkdirs();
        RecordFilterActivity filter = Robolectric.buildActivity(RecordFilterActivity.class).setup().get();
        RecyclerView list = filter.findViewById(R.id.recycler_view);
        // The list loads off the main thread, so this waits until three rows exist and Anna's tick
        // matches the saved filter; without the tick check, the test could read rows whose saved
        // state is not yet applied.
        TestHost.waitFor(() -> list.getChildCount() == 3 && ((CheckBox) list.getChildAt(0)
                .findViewById(R.id.itemcb_cb_choose)).isChecked() == Preferences.getFilterContacts(filter).contains("01011112222"));
        return filter;
    }

    @Test
    public void filterListsContactsTicksSavedNumbersAndSavesTicked() {
        // Anna's number is saved without dashes, in the same form the rows show and the filter
        // saves.
        Preferences.setFilterContacts(application, "01011112222");
        RecordFilterActivity filter = openFilter();
        RecyclerView list = filter.findViewById(R.id.recycler_view);

        View anna = list.getChildAt(0);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.itemcb_tv_name)).getText().toString());
        assertEquals("01011112222", ((TextView) anna.findViewById(R.id.itemcb_tv_number)).getText().toString());
        // The thumbnail file is named from the contact's id, so Anna, id 1, gets id_1.png.
        assertTrue(new File(AppConstants.thumbnailDir, "id_1.png").length() > 0);
        View ben = list.getChildAt(1);
        assertFalse(((CheckBox) ben.findViewById(R.id.itemcb_cb_choose)).isChecked());
        // With no photo, the row falls back to the ic_contact drawable resource.
        assertEquals(R.drawable.ic_contact, shadowOf(((android.widget.ImageView) ben.findViewById(R.id.itemcb_iv_thumb)).getDrawable()).getCreatedFromResId());
        // A photo that can't be decoded shows the placeholder too.
        assertEquals(R.drawable.ic_contact, shadowOf(((android.widget.ImageView) list.getChildAt(2).findViewById(R.id.itemcb_iv_thumb)).getDrawable()).getCreatedFromResId());

        // Ticks Ben; OK then saves the ticked numbers in list order, joined by commas.
        TestHost.tapRow(list, 1);
        filter.findViewById(R.id.recordfilter_btn_ok).performClick();
        assertEquals("01011112222,01033334444", Preferences.getFilterContacts(application));
        assertEquals(application.getString(R.string.filter_save), ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isFinishing());

        // With Ben's number as the call's number and Ben on the filter list, the queue of started
        // services must stay empty once the call goes off-hook.
        Preferences.setInfoNumber(application, "01033334444");
        new CallStateListener(application).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void filterCancelKeepsTheSavedNumbersAndTicksNoPartOfThem() {
        // The second entry contains Ben's number only as a part of a longer number, so Ben must
        // stay unticked: an entry ticks a row only if it matches the whole number.
        Preferences.setFilterContacts(application, "01011112222,9901033334444");
        RecordFilterActivity filter = openFilter();
        RecyclerView list = filter.findViewById(R.id.recycler_view);
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.itemcb_cb_choose)).isChecked());
        // Unticks Anna and ticks Ben; after Cancel, the saved string must be byte for byte what
        // was there before.
        TestHost.tapRow(list, 0);
        TestHost.tapRow(list, 1);
        filter.findViewById(R.id.recordfilter_btn_cancel).performClick();
        assertTrue(filter.isFinishing());
        assertEquals("01011112222,9901033334444", Preferences.getFilterContacts(application));
    }
}
