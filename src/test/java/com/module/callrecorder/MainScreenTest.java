/*
 * Drives MainActivity under Robolectric against two recordings made in setUp, one incoming from a
 * minute ago and one outgoing from a day ago. Each test checks what a user would see and what the
 * app leaves behind: files, database rows, media rows, toasts, started intents, notifications and
 * preferences. The list fills asynchronously, so steps that wait for a redraw pass a condition to
 * TestHost.waitFor instead of asserting at once. In these tests row 0 is the newer recording,
 * first, and row 1 is second.
 */
package com.module.callrecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.service.ServicePlayer;
import com.module.callrecorder.task.CallLogLoadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 13 and 20, run from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application application;
    private long now;
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        application = TestHost.phone();
        now = System.currentTimeMillis();
        // Names follow number_type_millis_.ext. The second argument is the decoder's duration:
        // 65000 ms shows as 1:05 and 20000 ms as 0:20 in the player checks below.
        first = TestHost.recording("5551234_incoming_" + (now - 60000L) + "_.mp3", 65000, 4000);
        // One day older than first, so this file lands in row 1.
        second = TestHost.recording("0109876_outgoing_" + (now - TestHost.DAY) + "_.mp3", 20000, 3000);
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the entry of the option dialog: 0 play, 1 lock, 2 memo, 3 delete, 4 share. */
    private static void option(MainActivity activity, int row, int which) {
        // The tap opens the option dialog, and the entry is then chosen through that dialog's tag.
        TestHost.tapRow(list(activity), row);
        TestHost.choose(activity, "TAG_DIALOG_OPTIONMENU", which);
    }

    @Test
    public void playInTheAppThroughTheBoundPlayer() {
        MainActivity activity = TestHost.startMain(application, 2);
        ServicePlayer player = TestHost.player;

        // Row 1 is second. No contact holds 0109876, so the name shows as no name with the number
        // in brackets.
        option(activity, 1, 0);
        TestHost.waitFor(() -> player.isPlaying());
        assertEquals("no name(0109876)", text(activity, R.id.filelist_tv_name));
        assertEquals("0:20", text(activity, R.id.data_tv_total));
        SeekBar seekBar = activity.findViewById(R.id.data_sb_progress);
        assertEquals(20000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(R.drawable.ic_pause, toggleIcon(activity));

        seekBar.setProgress(12000);
        // The listener is called by hand to stand in for lifting the finger, and the wait then
        // checks that the player has moved to 12000 ms or later.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestHost.waitFor(() -> player.getCurrentPosition() >= 12000);

        activity.findViewById(R.id.player_iv_button_toggle).performClick();
        TestHost.waitFor(() -> !player.isPlaying());
        assertEquals(R.drawable.ic_play, toggleIcon(activity));

        // Prev from row 1 goes to row 0, and Next then returns to row 1; the name label shows
        // which file is loaded.
        activity.findViewById(R.id.player_iv_button_prev).performClick();
        TestHost.waitFor(() -> player.isPlaying());
        assertEquals("no name(5551234)", text(activity, R.id.filelist_tv_name));
        activity.findViewById(R.id.player_iv_button_next).performClick();
        TestHost.waitFor(() -> "no name(0109876)".equals(text(activity, R.id.filelist_tv_name)));

        // One press adds 0.1 (the next test shows 1.1x after one press from the start), so twelve
        // presses would pass 2.0x. Both the label and the player stop at 2.0x, and twenty presses
        // down stop at 0.5x in the same way.
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.player_iv_button_speed_up).performClick();
        }
        assertEquals("2.0x", text(activity, R.id.player_tv_playback_speed));
        assertEquals(2.0f, player.getSpeed(), 0.001f);
        for (int i = 0; i < 20; i++) {
            activity.findViewById(R.id.player_iv_button_speed_down).performClick();
        }
        assertEquals("0.5x", text(activity, R.id.player_tv_playback_speed));
        assertEquals(0.5f, player.getSpeed(), 0.001f);
    }

    @Test
    public void playerStateIsRestoredAndTheNotificationActsWhileHidden() {
        // The controller is kept so the same activity can be stopped and later started again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestHost.grantRights(application);
        // Rights and the bindable player are set up before setup runs the activity through its
        // start.
        ServicePlayer player = TestHost.bindablePlayer(application);
        MainActivity activity = controller.setup().get();
        TestHost.waitFor(() -> list(activity).getChildCount() == 2);
        option(activity, 0, 0);
        TestHost.waitFor(player::isPlaying);
        activity.findViewById(R.id.player_iv_button_speed_up).performClick();

        // Stopping the activity while audio plays puts the player in the foreground, and the last
        // foreground notification carries NF_ID_PLAYBACK.
        controller.pause().stop();
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(ServicePlayer.NF_ID_PLAYBACK, shadowOf(player).getLastForegroundNotificationId());

        // Each notification button is a service PendingIntent with its own request code: 2100
        // toggle, 2110 stop, 2120 prev, 2130 next. The saved intent is handed to onStartCommand as
        // a tap would deliver it.
        player.onStartCommand(savedIntent(ServicePlayer.ACTION_TOGGLE, 2100), 0, 1);
        // A pause shows at once, while next and prev start another file and are waited for.
        assertFalse(player.isPlaying());
        player.onStartCommand(savedIntent(ServicePlayer.ACTION_NEXT, 2130), 0, 2);
        TestHost.waitFor(player::isPlaying);
        player.onStartCommand(savedIntent(ServicePlayer.ACTION_PREV, 2120), 0, 3);
        TestHost.waitFor(player::isPlaying);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(ServicePlayer.NF_ID_PLAYBACK));
        // Stop ends playback and also removes the playback notification.
        player.onStartCommand(savedIntent(ServicePlayer.ACTION_STOP, 2110), 0, 4);
        assertFalse(player.isPlaying());
        assertNull(shadowOf(notifications).getNotification(ServicePlayer.NF_ID_PLAYBACK));

        // On return the screen rebuilds from the player's state: the speed of 1.1x set before
        // hiding, the first recording with its 1:05 length, and the play icon because playback was
        // stopped.
        controller.start().resume();
        TestHost.waitFor(() -> "1.1x".equals(text(activity, R.id.player_tv_playback_speed)));
        assertEquals("no name(5551234)", text(activity, R.id.filelist_tv_name));
        assertEquals("1:05", text(activity, R.id.data_tv_total));
        assertEquals(R.drawable.ic_play, toggleIcon(activity));
        activity.findViewById(R.id.player_iv_button_toggle).performClick();
        TestHost.waitFor(player::isPlaying);
        assertEquals(R.drawable.ic_pause, toggleIcon(activity));
    }

    /**
     * getCreatedFromResId gives the resource the ImageView's drawable came from, so the icon can
     * be compared with R.drawable ids.
     */
    private static int toggleIcon(MainActivity activity) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.player_iv_button_toggle)).getDrawable()).getCreatedFromResId();
    }

    /** The intent behind the notification button of that request code. */
    private Intent savedIntent(String action, int requestCode) {
        // With FLAG_NO_CREATE, getService returns null unless a PendingIntent with this request
        // code and an equal intent (same component and action) already exists. So the call both
        // finds the button's intent and asserts that the app made it, with the action as the
        // failure message.
        PendingIntent pending = PendingIntent.getService(application, requestCode,
                new Intent(application, ServicePlayer.class).setAction(action), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(action, pending);
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void playInAnotherAppSendsAContentUriOrToastsWithoutOne() {
        // Set before start, so the in-app player panel stays hidden from the first layout.
        Preferences.setExternalPlayer(application, true);
        MainActivity activity = TestHost.startMain(application, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.filelist_rl_player).getVisibility());

        option(activity, 0, 0);
        Intent view = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file goes out as a content uri of the provider, recordings and the file name, and
        // the flag grants the receiving app read access to it.
        assertEquals(Uri.parse("content://com.module.callrecorder.provider/recordings/" + first.getName()), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With checkActivities(true), startActivity fails when no activity resolves the intent, as
        // on a phone with no audio app, and the app answers with the not-found toast.
        shadowOf(application).checkActivities(true);
        option(activity, 0, 0);
        assertEquals(application.getString(R.string.toast_exception_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheFileThroughAChooser() {
        MainActivity activity = TestHost.startMain(application, 2);
        // Option 4 on row 1 shares second.
        option(activity, 1, 4);

        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app starts a chooser, and the SEND intent it wraps sits in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(Uri.parse("content://com.module.callrecorder.provider/recordings/" + second.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void lockIsSavedShownAndSurvivesAReload() {
        MainActivity activity = TestHost.startMain(application, 2);
        // Option 1 flips the lock: this press stores 1, and the press after the reload stores 0
        // again.
        option(activity, 0, 1);
        assertEquals(1, CallDatabase.getInstance().findCall(first.getPath()).getLock());
        TestHost.waitFor(() -> list(activity).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.item_iv_lock).getVisibility() == View.VISIBLE);

        // A second MainActivity loads its list anew, so the visible lock icon there comes from the
        // stored row and not from the first activity's adapter.
        MainActivity reloaded = TestHost.startMain(application, 2);
        View row = list(reloaded).getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_iv_lock).getVisibility());

        option(reloaded, 0, 1);
        assertEquals(0, CallDatabase.getInstance().findCall(first.getPath()).getLock());
    }

    @Test
    public void memoIsPrefilledSavedAndShown() {
        MainActivity activity = TestHost.startMain(application, 2);
        // Second has no memo yet, so the field starts empty and OK stays disabled until there is
        // text.
        option(activity, 1, 2);
        AlertDialog dialog = TestHost.dialog(activity, "TAG_DIALOG_MEMO");
        EditText input = dialog.findViewById(R.id.edittext);
        assertEquals("", input.getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        input.setText("call back");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        TestHost.press(activity, "TAG_DIALOG_MEMO", AlertDialog.BUTTON_POSITIVE);
        // findCall looks the row up by the recording's path, so this reads the memo back from the
        // database and not from the screen.
        assertEquals("call back", CallDatabase.getInstance().findCall(second.getPath()).getMemo());
        TestHost.waitFor(() -> list(activity).getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.item_iv_memo).getVisibility() == View.VISIBLE);

        // Reopening the memo dialog fills the field with the saved memo.
        option(activity, 1, 2);
        EditText again = TestHost.dialog(activity, "TAG_DIALOG_MEMO").findViewById(R.id.edittext);
        assertEquals("call back", again.getText().toString());
    }

    @Test
    public void deleteOneRemovesFileRowMediaRowAndListRow() {
        MainActivity activity = TestHost.startMain(application, 2);
        // Option 3 opens a confirmation dialog; the delete happens only on its positive button.
        option(activity, 0, 3);
        TestHost.press(activity, "TAG_DIALOG_DELETE", AlertDialog.BUTTON_POSITIVE);

        assertFalse(first.exists());
        assertNull(CallDatabase.getInstance().findCall(first.getPath()));
        assertMediaRowGone(first);
        TestHost.waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals(application.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    private static void assertMediaRowGone(File file) {
        // TestHost.mediaRow tells whether the media store still holds a row for the file.
        assertFalse(TestHost.mediaRow(file));
    }

    @Test
    public void deleteSeveralKeepsLockedRowsUnlessTicked() {
        MainActivity activity = TestHost.startMain(application, 2);
        // First is locked up front so the multi-delete below has a locked row to keep.
        option(activity, 0, 1);

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        TestHost.waitFor(() -> activity.findViewById(R.id.linear_buttons).getVisibility() == View.VISIBLE);
        // In choose mode the close button toggles ticking every row: the first press ticks row 1,
        // and the second press unticks it.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        TestHost.waitFor(() -> ((CheckBox) list(activity).getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.item_cb_choose)).isChecked());
        activity.findViewById(R.id.action_mode_close_button).performClick();
        TestHost.waitFor(() -> !((CheckBox) list(activity).getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.item_cb_choose)).isChecked());

        // In choose mode a tap ticks a row, so both the locked first and the unlocked second are
        // chosen.
        TestHost.tapRow(list(activity), 0);
        TestHost.tapRow(list(activity), 1);
        activity.findViewById(R.id.button_delete).performClick();
        // With the dialog's checkbox1 left unticked, the locked first is kept and only second is
        // deleted.
        TestHost.press(activity, "TAG_DIALOG_DELETES", AlertDialog.BUTTON_POSITIVE);
        assertTrue(first.exists());
        assertFalse(second.exists());
        assertNull(CallDatabase.getInstance().findCall(second.getPath()));
        assertMediaRowGone(second);
        TestHost.waitFor(() -> list(activity).getChildCount() == 1);
        // Leaving search rebuilds the list from all recordings: the deleted one stays gone.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        activity.onBackPressed();
        // The adapter's item count is read directly, so the check does not wait for views to be
        // laid out.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // Only the locked first is left. Ticking checkbox1 in the dialog lets the delete take
        // locked recordings too.
        TestHost.tapRow(list(activity), 0);
        activity.findViewById(R.id.button_delete).performClick();
        ((CheckBox) TestHost.dialog(activity, "TAG_DIALOG_DELETES").findViewById(R.id.checkbox1)).setChecked(true);
        TestHost.press(activity, "TAG_DIALOG_DELETES", AlertDialog.BUTTON_POSITIVE);
        assertFalse(first.exists());
        TestHost.waitFor(() -> list(activity).getChildCount() == 0);
        assertEquals(application.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSeveralOnAnEmptyListToasts() {
        // Both files are removed before start, so the list loads empty and the delete menu only
        // shows a toast, without showing the buttons.
        first.delete();
        second.delete();
        MainActivity activity = TestHost.startMain(application, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals(application.getString(R.string.toast_empty_recording_file), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons).getVisibility());
    }

    @Test
    public void searchFiltersByNumberAndLeavesWithBackOrTheCloseIcon() {
        MainActivity activity = TestHost.startMain(application, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        EditText search = activity.findViewById(R.id.edittext1);
        // 987 occurs only in 0109876, so second is the one row left. Clearing the text shows both
        // again, and 555 matches only 5551234.
        search.setText("987");
        TestHost.waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals(second.getPath(), ((com.module.callrecorder.adapter.CallLogAdapter) list(activity).getAdapter()).getItem(0).getFilePath());
        search.setText("");
        TestHost.waitFor(() -> list(activity).getChildCount() == 2);
        search.setText("555");
        TestHost.waitFor(() -> list(activity).getChildCount() == 1);

        // Back while searching leaves the search and does not start the exit count: no toast, the
        // activity keeps running and the custom search view leaves the action bar.
        activity.onBackPressed();
        TestHost.waitFor(() -> list(activity).getChildCount() == 2);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);

        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        ((EditText) activity.findViewById(R.id.edittext1)).setText("555");
        TestHost.waitFor(() -> list(activity).getChildCount() == 1);
        // imageview1 leaves the search the same way back does and brings all rows back.
        activity.findViewById(R.id.imageview1).performClick();
        TestHost.waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        MainActivity activity = TestHost.startMain(application, 2);
        // The first back shows the toast. After 3.1 s the three-second window has closed, so the
        // next back only starts a new window, and the back right after it finishes the activity.
        activity.onBackPressed();
        assertEquals(application.getString(R.string.toast_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(3100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // On finishing, the activity unbinds from the player; it is the ServiceConnection that was
        // used.
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(activity));
    }

    @Test
    public void rewardedAdMakesTheRestOfTheDayAdFree() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestHost.grantRights(application);
        TestHost.bindablePlayer(application);
        MainActivity activity = controller.setup().get();
        android.view.ViewGroup banner = activity.findViewById(R.id.adview_rl_banner);
        // Before any rewarded ad, the banner holds an AdView.
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // A second of main-looper time runs the delayed posts before the ad icon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View adIcon = activity.findViewById(R.id.main_iv_ad);
        assertEquals(View.VISIBLE, adIcon.getVisibility());
        adIcon.performClick();
        // Confirming the ad-free dialog stores the current time, so show_ad_video_time falls on
        // today.
        TestHost.press(activity, "TAG_DIALOG_SHOW_AD_FREE", AlertDialog.BUTTON_POSITIVE);
        assertTrue(android.text.format.DateUtils.isToday(Preferences.getShowAdVideoTime(application)));

        // Pause and resume make the activity check again; with today's time stored, both the
        // banner and the icon hide.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, adIcon.getVisibility());

        // A new activity on the same day never adds an AdView to the banner at all.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((android.view.ViewGroup) later.findViewById(R.id.adview_rl_banner)).getChildCount());
        assertEquals(View.GONE, later.findViewById(R.id.main_iv_ad).getVisibility());
    }

    @Test
    public void autoDeleteRemovesOnlyUnlockedRecordingsPastTheCutoff() throws Exception {
        // Setting 2 is one week. Old, at 8 days, is deleted. OldLocked, at 9 days, stays because
        // its row is locked, and first and second are well inside the week.
        File old = TestHost.recording("0200_incoming_" + (now - 8 * TestHost.DAY) + "_.mp3", 1000, 100);
        File oldLocked = TestHost.recording("0300_incoming_" + (now - 9 * TestHost.DAY) + "_.mp3", 1000, 100);
        // The lock lives only in the database, so a row for oldLocked is added with lock 1 and its
        // own start time.
        CallLogData locked = new CallLogData();
        locked.setCallType("incoming");
        locked.setPhoneNumber("0300");
        locked.setFilePath(oldLocked.getPath());
        locked.setStartTime(now - 9 * TestHost.DAY);
        locked.setLock(1);
        CallDatabase.getInstance().addCall(locked);
        Preferences.setAudioAutoDelete(application, 2);

        // After the load only first, second and oldLocked are still on disk.
        TestHost.startMain(application, 3);
        assertFalse(old.exists());
        assertNull(CallDatabase.getInstance().findCall(old.getPath()));
        assertMediaRowGone(old);
        assertTrue(oldLocked.exists());
        assertTrue(first.exists() && second.exists());
    }

    /** Setting 1..4 keeps 3, 7, 14 and 30 days: one day less stays, one day more goes. */
    @Test
    public void autoDeleteDayTable() throws Exception {
        // Index setting - 1 gives the days kept. Young is one day inside the limit and old is one
        // day past it, so setting 3 puts them at 13 and 15 days.
        int[] days = {3, 7, 14, 30};
        for (int setting = 1; setting <= 4; setting++) {
            // Each round calls phone() again before making its two files, as setUp does.
            TestHost.phone();
            long time = System.currentTimeMillis();
            File young = TestHost.recording("1_incoming_" + (time - (days[setting - 1] - 1) * TestHost.DAY) + "_.mp3", 1000, 10);
            File old = TestHost.recording("2_incoming_" + (time - (days[setting - 1] + 1) * TestHost.DAY) + "_.mp3", 1000, 10);
            Preferences.setAudioAutoDelete(application, setting);
            final ArrayList<CallLogData> loaded = new ArrayList<>();
            // The load task runs with no activity, and its callback collects the list. The old
            // file is deleted during this load.
            new CallLogLoadTask(loaded::addAll).execute();
            TestHost.waitFor(() -> loaded.size() == 1);
            assertEquals("setting " + setting, young.getPath(), loaded.get(0).getFilePath());
            assertFalse("setting " + setting, old.exists());
        }
        TestHost.phone();
        // Setting 0 turns auto-delete off, so a 400-day-old file still loads and stays on disk.
        File older = TestHost.recording("3_incoming_" + (System.currentTimeMillis() - 400 * TestHost.DAY) + "_.mp3", 1000, 10);
        Preferences.setAudioAutoDelete(application, 0);
        final ArrayList<CallLogData> loaded = new ArrayList<>();
        new CallLogLoadTask(loaded::addAll).execute();
        TestHost.waitFor(() -> loaded.size() == 1);
        assertTrue(older.exists());
    }
}
