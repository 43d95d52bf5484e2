/*
 * Robolectric tests for the app's start and for the recordings list on the main screen. The start
 * tests check what the Application's onCreate leaves behind (the shared context and two
 * notification channels), then drive the rights dialog through a permission request that is either
 * granted or refused. The list test writes recording files through TestHost, whose names carry
 * number, direction and time, then starts MainActivity. It checks the order, the labels drawn from
 * the name, the duration and the size, and which files reach CallDatabase.
 */
package com.module.callrecorder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.util.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start and rights) and 3 (list recordings). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = TestHost.phone();
    }

    @Test
    public void startWithoutRightsAsksForThemAndLoadsOnceGranted() {
        // TestHost.phone() has already run the Application's onCreate, which must set this shared
        // context and create both channels.
        assertSame(application, AppContext.getContext());
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("message"));
        assertNotNull(manager.getNotificationChannel("DEFAULT_ONGOING"));

        // Makes MainActivity's bind to ServicePlayer succeed once loading starts after the grant.
        TestHost.bindablePlayer(application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No rights are granted yet, so the rights dialog is showing; its positive button starts
        // the permission request.
        TestHost.press(activity, "TAG_DIALOG_ACCESS_RIGHTS", AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 410 is the request code this app uses, and four permissions are asked for at once.
        assertEquals(410, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);

        // Rights are granted on the phone before the result comes, as Android would do; 0 is
        // PERMISSION_GRANTED for each of the four.
        TestHost.grantRights(application);
        activity.onRequestPermissionsResult(410, request.requestedPermissions, new int[]{0, 0, 0, 0});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedRightsToastAndClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.press(activity, "TAG_DIALOG_ACCESS_RIGHTS", AlertDialog.BUTTON_POSITIVE);
        // -1 is PERMISSION_DENIED; the names array is left empty and the refusal is still
        // expected.
        activity.onRequestPermissionsResult(410, new String[0], new int[]{-1, -1, -1, -1});

        assertEquals(application.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingsAreListedNewestFirstAndStored() throws Exception {
        long now = System.currentTimeMillis();
        // Names follow number_direction_millis_.extension. 65000 ms shows as 1:05, and 2048 bytes
        // shows as 2.00KB.
        TestHost.recording("0101_outgoing_" + (now - 2 * TestHost.DAY) + "_.mp3", 65000, 2048);
        // One hour old, so it is the newest. 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05; 500
        // bytes stays in bytes.
        TestHost.recording("0202_incoming_" + (now - 3600000L) + "_.amr", 3725000, 500);
        // An empty file, and the file below whose name does not fit the pattern: neither is listed
        // nor stored, so 2 rows are expected.
        TestHost.recording("0303_incoming_" + (now - TestHost.DAY) + "_.mp3", 1000, 0);
        TestHost.recording("not-a-recording.mp3", 1000, 100);

        // Waits until the adapter holds 2 items and both rows are laid out.
        MainActivity activity = TestHost.startMain(application, 2);
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        View newest = list.getLayoutManager().findViewByPosition(0);
        // No contact owns the number, so the row shows no name with the number in brackets.
        assertEquals("no name(0202)", text(newest, R.id.item_tv_name));
        assertEquals("1:02:05", text(newest, R.id.item_tv_duration));
        // Formatted with the default locale, as the row's own text is.
        assertEquals(String.format("%.2fbyte", 500.0), text(newest, R.id.item_tv_size));
        assertEquals(R.drawable.ic_incoming, shadowOf(((android.widget.ImageView) newest.findViewById(R.id.item_iv_type)).getDrawable()).getCreatedFromResId());
        // A recording that is new to the database has no lock and no memo, so both icons are
        // hidden.
        assertEquals(View.GONE, newest.findViewById(R.id.item_iv_lock).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.item_iv_memo).getVisibility());

        View older = list.getLayoutManager().findViewByPosition(1);
        assertEquals("no name(0101)", text(older, R.id.item_tv_name));
        assertEquals("1:05", text(older, R.id.item_tv_duration));
        assertEquals(String.format("%.2fKB", 2.0), text(older, R.id.item_tv_size));
        // The date comes from the milliseconds in the name, not from the file's time.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(now - 2 * TestHost.DAY)),
                text(older, R.id.item_tv_date));

        ArrayList<CallLogData> stored = CallDatabase.getInstance().getAllCalls();
        assertEquals(2, stored.size());
        // Looked up by full path, as the database keys calls.
        assertNull(CallDatabase.getInstance().findCall(new File(com.module.callrecorder.config.AppConstants.recordingDir, "not-a-recording.mp3").getPath()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
