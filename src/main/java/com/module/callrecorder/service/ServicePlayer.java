/*
 * Plays call recordings from an in-memory list through one MediaPlayer and reports name, duration,
 * position and play state to a single PlaybackCallback. A bound client passes the list with
 * setCallLogData, registers the listener, then calls playAt. Preparation is asynchronous, so
 * playback, the progress timer and the notification refresh all start in the prepared callback.
 * The ProgressTimerThread is given the handler, an interval and the code 400, and
 * handlePlayerMessage acts only on that code, relaying the current position. Notification buttons
 * send action intents to onStartCommand, which routes them to the same toggle, next, previous and
 * stop logic the app calls.
 */
package com.module.callrecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.module.callrecorder.R;
import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.callback.PlaybackCallback;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.thread.ProgressTimerThread;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// 통화 녹음 재생(+백그라운드)용 서비스
public class ServicePlayer extends Service {

    /**
     * Stored as the caller's own list, not a copy. Indexes are checked against its current size on
     * every play, so it may shrink between calls.
     */
    private ArrayList<CallLogData> callLogs = null;
    /**
     * Null means nothing is loaded. playAt creates it on first use, and releasePlayer and the
     * completion callback set it back to null; toggle and many getters branch on this.
     */
    private MediaPlayer player;
    /**
     * Non-null only from a successful prepare until completion or release. The null check in
     * onPrepared keeps at most one timer running.
     */
    private ProgressTimerThread progressTimer = null;

    private PlaybackCallback playbackListener;
    private PlayerHandler handler = null;
    /**
     * The index last requested. It can end up past the list end if the list shrinks; playNext,
     * playPrevious and getCurrentCallLog each handle that case.
     */
    private int currentIndex = 0;
    /**
     * Kept across items so each playAt applies it again; 1.0 is normal speed.
     */
    private float speed = 1.0f;

    /**
     * The last requested notification visibility. State changes redraw the notification only while
     * this is true.
     */
    private boolean notificationShown = false;

    /**
     * Returns the service instance itself, so a client bound in the same process calls its public
     * methods directly.
     */
    private final IBinder binder = new PlayerBinder();
    public class PlayerBinder extends Binder {
        public ServicePlayer getService() {
            return ServicePlayer.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so the handler is bound to the main
        // Looper and timer ticks are handled there.
        handler = new PlayerHandler(this);
    }

    // notification(PendingIntent) -> Service 일 때 사용됨
    // 앱 내에서 사용할 경우, MediaPlayer 초기화 여부에 관계없이 토글 기능 사용 가능해야 함
    // 재생 중일 때 이전곡 재생 요청 시에는 멈춘 후 해당 위치를 초기화해서 재생
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it restarts a sticky service, so nothing is done
        // then.
        if (intent != null) {
            final String action = intent.getAction();
            AppUtils.logDebug("[onStartCommand] ACTION = " + action);

            if (ACTION_STOP.equals(action)) {
                // Stop ends playback like a finished item and takes the notification away.
                if (playbackListener != null) {
                    playbackListener.onStateChanged(false, -1, 0);
                    playbackListener.onPlayStateChanged(2002); // 정지
                }
                // Releases the player and its timer before the foreground notification is removed.
                releasePlayer();
                showNotification(false);
            } else if (ACTION_TOGGLE.equals(action)) {
                togglePlayback();
            } else if (ACTION_NEXT.equals(action)) {
                playNext();
            } else if (ACTION_PREV.equals(action)) {
                playPrevious();
            }
        }

        // 서비스가 종료되어도 재시작할 수 있도록 한다.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSelf();
        // Releases the player and timer so no ticks reach a destroyed service.
        releasePlayer();

        AppUtils.logDebug("[SERVICE][onDestroy]");

        super.onDestroy();
    }

    /**************************************************************************************************
     * public methods
     **************************************************************************************************/

    public boolean playAt(int index) {

        AppUtils.logDebug("[SERVICE][PLAY] SIZE = " + (callLogs != null ? callLogs.size() : 0) + ", INDEX = " + index);

        // Returns false and leaves currentIndex unchanged when there is no list or the index is
        // out of range. A true result only means preparation has started.
        if (callLogs == null || index < 0 || index >= callLogs.size())
            return false;

        final CallLogData data = callLogs.get(index);
        if (data == null) return false;

        currentIndex = index;

        AppUtils.logDebug("[play] " + data.toString());

        try {
            // Listeners are attached once, when the player is created; later items reuse the same
            // player.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(preparedListener);
                player.setOnCompletionListener(completionListener);
                player.setOnErrorListener(errorListener);
            } else if (player.isPlaying()) {
                player.stop();
            }
            // reset returns the player to its idle state, which setDataSource requires whether the
            // previous item was stopped, paused or finished.
            player.reset();
            player.setDataSource(data.getFilePath());

            // PlaybackParams exist only from API 23. An IllegalStateException here is swallowed so
            // that preparation still goes ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    final PlaybackParams params = new PlaybackParams();
                    params.setSpeed(speed);
                    player.setPlaybackParams(params);
                } catch (IllegalStateException e) {
                    // ignore...
                }
            }

            // Returns at once; playback actually begins in preparedListener.
            player.prepareAsync();

            if (playbackListener != null) {

                final String name = AppUtils.getContactName(this, data.getPhoneNumber());

                // When the contact lookup returns nothing, for example for number 5551234, the
                // listener gets the no_name string followed by "(5551234)".
                final String displayName = (name == null || name.length() == 0) ?
                        getString(R.string.no_name) : name;

                final StringBuilder sb
                        = new StringBuilder(displayName).append("(").append(data.getPhoneNumber()).append(")");

                playbackListener.onNameChanged(sb.toString());
            }

            return true;

        } catch (Exception e) {
            // Any failure in setDataSource or prepareAsync returns false. currentIndex has already
            // moved to the new index by then.
            return false;
        }
    }

    /**
     * With a player, flips between pause and play and reports 2001 or 2000 before the change. With
     * no player (never started, stopped or completed), it starts currentIndex again from the
     * beginning. Exceptions are swallowed.
     */
    public void togglePlayback() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    if (playbackListener != null)
                        playbackListener.onPlayStateChanged(2001); // 일시정지
                    player.pause();
                } else {
                    if (playbackListener != null)
                        playbackListener.onPlayStateChanged(2000); // 재생
                    player.start();
                }

                // Redrawn after the change, so buildNotification sees the new isPlaying state and
                // shows the matching icon.
                if (notificationShown)
                    showNotification(true);

            } else {
                if (callLogs != null)
                    playAt(currentIndex); // 최초 재생
            }
        } catch (Exception e) {
            // ignore...
        }
    }

    /**
     * Only moves forward; at the last item it does nothing. If the list shrank below currentIndex,
     * it plays the new last item instead: with size 3 and index 5, index 2 plays. With an empty
     * list, the index resets to 0.
     */
    public void playNext() {
        if (callLogs != null) {
            final int last = callLogs.size();
            if (currentIndex >= last) {
                // 쌓인 리스트가 삭제되어 재생할 수 없는 경우
                currentIndex = last - 1;
                if (currentIndex >= 0)
                    playAt(currentIndex);
                else
                    currentIndex = 0;
            } else if (currentIndex < last - 1) {
                playAt(++currentIndex);
            }
        }
    }

    /**
     * Mirrors playNext, moving backward. At index 0 it does nothing, and a stale index is clamped
     * to the last item in the same way.
     */
    public void playPrevious() {
        if (callLogs != null) {
            final int last = callLogs.size();
            if (currentIndex >= last) {
                // 쌓인 리스트가 삭제되어 재생할 수 없는 경우
                currentIndex = last - 1;
                if (currentIndex >= 0)
                    playAt(currentIndex);
                else
                    currentIndex = 0;
            } else if (currentIndex > 0) {
                playAt(--currentIndex);
            }
        }
    }

    /**
     * Ticks already queued as code 400 are dropped before the timer is asked to stop, so no stale
     * position is reported after release.
     */
    private void releasePlayer() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }

        if (progressTimer != null) {
            if (handler != null)
                handler.removeMessages(400);
            progressTimer.requestStop();
            progressTimer = null;
        }
    }

    /**
     * The fixed id means repeated calls replace the same notification. If building fails, the flag
     * is still set but nothing is shown. Passing false removes both the notification and the
     * foreground status.
     */
    public void showNotification(boolean bShow) {

        AppUtils.logDebug("[showNotification]");

        notificationShown = bShow;

        if (bShow) {
            Notification notification = buildNotification();
            if (notification != null)
                startForeground(NF_ID_PLAYBACK, notification);
        } else
            stopForeground(true);
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    /**
     * The stored value applies to later items. It is applied at once only on API 23 or later and
     * only while a player exists.
     */
    public void setSpeed(float speed) {
        this.speed = speed;

        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final PlaybackParams params = new PlaybackParams();
                params.setSpeed(speed);
                player.setPlaybackParams(params);
            } catch (IllegalStateException e) {
                // ignore...
            }
        }
    }

    public float getSpeed() {
        return this.speed;
    }

    /**
     * Returns 0 when nothing is loaded.
     */
    public int getCurrentPosition() {
        return (player != null) ? player.getCurrentPosition() : 0;
    }

    public void setPlaybackListener(PlaybackCallback listener) {
        playbackListener = listener;
    }

    public void setCallLogData(ArrayList<CallLogData> callLogData) {
        // The list must not be null, because its size is read before it is stored.
        AppUtils.logDebug("[SERVICE][setCallLogData] SIZE = " + callLogData.size());
        this.callLogs = callLogData;
    }

    public ArrayList<CallLogData> getCallLogData() {
        return this.callLogs;
    }

    public void seekTo(int positionMs) {
        if (player != null)
            player.seekTo(positionMs);
    }

    /**
     * Returns null when there is no list or when currentIndex is past the end.
     */
    public CallLogData getCurrentCallLog() {
        if (callLogs != null) {
            try {
                return callLogs.get(currentIndex);
            } catch (IndexOutOfBoundsException e) {
                // ignore...
            }
        }
        return null;
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            final int duration = mp.getDuration();

            // Items with a zero or negative duration are never started, and no state is reported
            // for them.
            if (duration > 0) {

                if (playbackListener != null) {
                    playbackListener.onStateChanged(true, duration, 0);
                    playbackListener.onPlayStateChanged(2000); // 재생
                }
                mp.start();

                if (progressTimer == null) {
                    // 타이머 진행속도(500/1000)는 전달할 데이터의 길이를 기반으로 분기
                    int timerInterval = (duration < 1 * 60 * 1000) ? 500 : 1000;
                    progressTimer = new ProgressTimerThread(handler, timerInterval, 400);
                    progressTimer.start();
                }

                // Redraws the notification so the toggle button shows pause.
                if (notificationShown)
                    showNotification(true);
            }
        }
    };

    /**
     * Releases the player instead of keeping it, so the next toggle replays the current item from
     * the start through playAt. The index is not advanced, so playback never moves to the next
     * item on its own.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            if (playbackListener != null) {
                playbackListener.onStateChanged(false, -1, 0);
                playbackListener.onPlayStateChanged(2002); // 정지
            }
            mp.stop();
            mp.release();
            player = null;

            if (progressTimer != null) {
                if (handler != null)
                    handler.removeMessages(400);
                progressTimer.requestStop();
                progressTimer = null;
            }

            // Notification 재생, 일시정지 버튼 업데이트
            if (notificationShown)
                showNotification(true);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false makes MediaPlayer call the completion listener, so errors go through
            // the same cleanup and stop reporting.
            return false;
        }
    };

    /*********************************************************************************************
     * 재생 진행관련 Handler
     ********************************************************************************************/
    public static class PlayerHandler extends Handler {

        /**
         * A weak reference keeps pending messages from holding the service in memory. Once the
         * service is collected, the handler drops its messages.
         */
        private final WeakReference<ServicePlayer> playerRef;

        public PlayerHandler(ServicePlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            final ServicePlayer player = playerRef.get();
            if (player != null)
                player.handlePlayerMessage(msg);
        }
    }

    /**
     * Reports the position with duration -1, meaning unchanged, and only while the player is
     * playing; ticks during a pause send nothing.
     */
    private void handlePlayerMessage(Message msg) {

        // 진행 타이머 이벤트
        if (msg.what != 400)
            return;

        if (player != null) {
            int position = player.getCurrentPosition();

            if (player.isPlaying()) {
                if(playbackListener != null)
                    playbackListener.onStateChanged(true, -1, position);
            }
        }
    }

    /*********************************************************************************************
     * build notification for playback
     * 재생 일시정지 버튼만 교체가 가능하도록 view 변경처리
     ********************************************************************************************/
    public Notification buildNotification() {
        // Stays null if anything throws, which showNotification treats as nothing to show.
        Notification building = null;
        try {
            final Context cxt = AppContext.getContext();

            // Title로 사용할 수신번호 변환
            final CallLogData data = (callLogs != null) ? callLogs.get(currentIndex) : null;

            String number = "";
            if (data != null) {
                final String name = AppUtils.getContactName(cxt, data.getPhoneNumber());
                final String displayName = (name == null || name.length() == 0) ?
                        getString(R.string.no_name) : name;

                final StringBuilder sb
                        = new StringBuilder(displayName).append("(").append(data.getPhoneNumber()).append(")");
                number = sb.toString();
            }

            // toggle icon
            int toggleResId;
            // The icon shows the action a tap will perform: pause while playing, play otherwise,
            // including when no player exists.
            if (player != null)
                toggleResId = player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play;
            else
                toggleResId = R.drawable.ic_play;

            // for notification intent, use ACTION in Intent
            Intent intentToggle = new Intent(cxt, ServicePlayer.class);
            intentToggle.setAction(ServicePlayer.ACTION_TOGGLE);
            Intent intentStop = new Intent(cxt, ServicePlayer.class);
            intentStop.setAction(ServicePlayer.ACTION_STOP);
            Intent intentPrev = new Intent(cxt, ServicePlayer.class);
            intentPrev.setAction(ServicePlayer.ACTION_PREV);
            Intent intentNext = new Intent(cxt, ServicePlayer.class);
            intentNext.setAction(ServicePlayer.ACTION_NEXT);

            // main activity가 실행되도록 intent는 해당 앱의 main activity로 한다..
            Intent intentMainActivity = new Intent(cxt, MainActivity.class);

            // Each button gets its own request code. FLAG_UPDATE_CURRENT reuses an existing
            // PendingIntent each time the notification is rebuilt.
            PendingIntent pendingToggle = PendingIntent.getService(cxt, 2100, intentToggle, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingStop = PendingIntent.getService(cxt, 2110, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingPrev = PendingIntent.getService(cxt, 2120, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingNext = PendingIntent.getService(cxt, 2130, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 2140, intentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

            // custom layout in Notification
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notification_player);
            views.setTextViewText(R.id.tv_message, number);
            views.setImageViewResource(R.id.iv_toggle, toggleResId);
            views.setOnClickPendingIntent(R.id.iv_toggle, pendingToggle);
            views.setOnClickPendingIntent(R.id.iv_stop, pendingStop);
            views.setOnClickPendingIntent(R.id.iv_prev, pendingPrev);
            views.setOnClickPendingIntent(R.id.iv_next, pendingNext);

            NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();

            // From Android O a notification needs a channel, so this branch builds with the
            // channel id "message".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                building = new NotificationCompat.Builder(cxt, "message")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_logo)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(views)
                        .setStyle(style)
                        .setShowWhen(false)
                        .build();

            } else {

                building = new NotificationCompat.Builder(cxt)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_logo)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(views)
                        .setStyle(style)
                        .setShowWhen(false)
                        .build();
            }

        } catch (Exception e) {
            // ignore...
        }

        return building;
    }

    /**************************************************************************************************
     * static variables
     **************************************************************************************************/
    public static final String ACTION_TOGGLE = "com.module.callrecorder.PLAY_TOGGLE";
    /**
     * These action strings are matched in onStartCommand and carried by the notification buttons'
     * intents.
     */
    public static final String ACTION_STOP = "com.module.callrecorder.PLAY_STOP";
    public static final String ACTION_PREV = "com.module.callrecorder.PLAY_PREV";
    public static final String ACTION_NEXT = "com.module.callrecorder.PLAY_NEXT";

    /**
     * A single fixed id, so each showNotification(true) updates the one playback notification.
     */
    public static final int NF_ID_PLAYBACK = 3024;
}
