/*
 * Polls the server for new comments on subscribed posts and notifies the user about them. schedule
 * arms a repeating alarm that starts this service, and each start runs CheckCommentTask. The task
 * first requires checking to be enabled and the last post to be under 30 days old, and otherwise
 * cancels the alarm. Shared preferences carry state between runs: the last check time bounds the
 * next query, and a running unread count chooses between a summary notification and a
 * single-comment one. The task stops the service when done.
 */
package com.pellavo.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.pellavo.android.R;
import com.pellavo.android.activity.MyActivity;
import com.pellavo.android.activity.ViewPostActivity;
import com.pellavo.api.Comment;
import com.pellavo.api.RestException;
import com.pellavo.api.User;

import java.util.List;

public class CheckCommentService extends Service {

    private static final String TAG = "****** CheckCommentService ******";
    public static int NOTIFICATION_ID = 281290;
    /**
     * The L makes the product long: 30*24*3600*1000 = 2,592,000,000 ms exceeds Integer.MAX_VALUE
     * and would overflow in int arithmetic.
     */
    private static final long OLDEST_POST = 30L*24*3600*1000; // 30 days

    private CheckCommentTask mTask;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "create CheckCommentService...");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A new task is created per start since an AsyncTask runs only once; onDestroy cancels
        // only the latest one.
        mTask = new CheckCommentTask();
        mTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CheckCommentTask extends AsyncTask<Void, Void, Void> {
        private SharedPreferences mSP;
        private NotificationManager mNM;

        public void onPreExecute() {
            mSP = getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Captured before the query and stored at the end as the next lower bound, so the next
            // run's window starts where this run began.
            final long now = System.currentTimeMillis();
            int unread_count = 0;

            try {
                final boolean check = mSP.getBoolean("update_service.enabled", true);
                final long last_post_time = mSP.getLong("last_post_time", 0);
                // Example: last_post_time defaults to 0, so with no post recorded 0 <= now −
                // 2,592,000,000 holds and the alarm is cancelled; disabling checking cancels it
                // too.
                if (!check || last_post_time <= (now - OLDEST_POST)) {
                    cancelSchedule(getApplicationContext());
                } else {
                    // Query new comments
                    final long last_update = mSP.getLong("update_service.last_update_check", 0);
                    // Zero means no earlier check: the first run queries nothing and only records
                    // now as the baseline below.
                    if (last_update > 0) {
                        final List<Comment> comments = Comment.subscribedByUserSince(last_update);
                        Log.d(TAG, "Found " + comments.size() + " subscribed comments since: " +
                                DateFormat.format("yyyy-MM-dd kk:mm:ss z", last_update));

                        unread_count = comments.size();
                        if (unread_count > 0) {
                            // New comments add to the count stored across runs: 3 new with 2
                            // stored gives 5, which is written back for the next run.
                            unread_count += mSP.getInt("update_service.unread_count", 0);
                            mSP.edit().putInt("update_service.unread_count", unread_count).commit();

                            // What is displayed in status bar
                            Notification notification = new Notification(R.drawable.notification,
                                    getString(R.string.comment_notification_title), System.currentTimeMillis());

                            notification.sound = Uri.parse(mSP.getString("update_service.ringtone", getString(R.string.default_notification_ringtone)));
                            if (mSP.getBoolean("update_service.vibrate", false)) {
                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                            }
                            if (mSP.getBoolean("update_service.pulse", true)) {
                                notification.defaults |= Notification.DEFAULT_LIGHTS;
                            }

                            // A total above one opens MyActivity for the current user with the
                            // count as text, even when this run found a single comment; e.g. 1 new
                            // plus 2 stored is 3 and takes this branch.
                            if (unread_count > 1) {
                                // Select view my posts as view action for the notification
                                Intent notificationIntent = new Intent(getApplicationContext(), MyActivity.class);
                                notificationIntent.putExtra("id", User.getCurrentUserId());
                                notificationIntent.putExtra("clear_unread", true);
                                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                     notificationIntent, 0);
                                notification.setLatestEventInfo(CheckCommentService.this, getString(R.string.comment_notification_title),
                                        getString(R.string.notification_content, unread_count), contentIntent);

                            } else if (comments.size() == 1) {
                                // Reached only when the total is exactly 1, meaning one new
                                // comment and nothing stored, so the notification can show that
                                // comment and open its post.
                                final Comment comment = comments.get(0);
                                // Select post detail as view action for the notification
                                Intent notificationIntent = new Intent(getApplicationContext(), ViewPostActivity.class);
                                notificationIntent.putExtra("id", comment.getPostId());
                                notificationIntent.putExtra("clear_unread", true);
                                // The post id as request code gives each post its own
                                // PendingIntent, since these intents differ only in extras, which
                                // Intent equality ignores.
                                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), comment.getPostId(),
                                     notificationIntent, 0);
                                notification.setLatestEventInfo(CheckCommentService.this, getString(R.string.comment_notification_title),
                                        comment.getContent(), contentIntent);

                            }

                            // A fixed id makes each notify replace the previous comment
                            // notification instead of stacking.
                            mNM.notify(NOTIFICATION_ID, notification);
                        }
                    }

                    // Written even when nothing was found, but skipped when the query throws, so a
                    // failed run queries the same window again next time.
                    mSP.edit().putLong("update_service.last_update_check", now).commit();
                }
            } catch (RestException e) {
                Log.e(TAG, "Error happen while checking for new comments: "+e.getMessage());
            }

            return null;
        }

        public void onPostExecute(Void x) {
            // The service stops after each run; the alarm starts it again.
            stopSelf();
        }
    }

    public static void schedule(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
        // Example: the stored string "10" gives 10*60*1000L = 600000 ms; a non-numeric string
        // throws NumberFormatException.
        long default_interval = Integer.valueOf(sp.getString("update_service.check_interval", "10"))*60*1000L;
        schedule(context, default_interval);
    }

    public static void schedule(Context context, long interval) {
        Log.d(TAG, " ------------------- schedule CheckComment!!! with interval = " + interval+"ms!");
        Intent intent = new Intent(context, CheckCommentService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first makes a call with a new interval replace the old alarm.
        am.cancel(sender);
        // The first check fires immediately, then every interval ms, counted from boot and waking
        // the device.
        long firstTime = SystemClock.elapsedRealtime() ;

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);

    }

    public static void cancelSchedule(Context context) {
        Log.d(TAG, " ------------------- Cancel schedule CheckComment!!!");

        Intent intent = new Intent(context, CheckCommentService.class);
        // Built exactly as in schedule (same intent, request code 0), so cancel matches and
        // removes that alarm.
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

    }
}
