/*
 * Queues posts for later upload and retries them on a repeating alarm. postLater stores a post and
 * arms an AlarmManager alarm that restarts this service every ten minutes. Each start runs
 * PendingPostTask, which saves every post returned by Post.query(), destroys the local copy once
 * saved, and shows one notification per created post. A run that finds no posts cancels the alarm,
 * so the schedule lasts only while posts wait, and the task stops the service after every run.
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
import android.util.Log;

import com.pellavo.android.R;
import com.pellavo.android.activity.ViewPostActivity;
import com.pellavo.api.Post;
import com.pellavo.api.RestException;

import java.util.List;

public class BackgroundPostService extends Service {
    private static final String TAG = "****** BackgroundPostService ******";
    public static int NOTIFICATION_ID = 281291;
    /**
     * 10*60*1000 = 600000 ms, used both as the delay before a deferred first run and as the repeat
     * period.
     */
    private static long INTERVAL = 10*60*1000;  // 10 minutes

    private PendingPostTask mTask;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "create BackgroundPostService...");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A fresh task is built on every start because an AsyncTask can be executed only once; the
        // field keeps just the latest one for onDestroy.
        mTask = new PendingPostTask();
        mTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task still running is cancelled; a finished task is left alone.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class PendingPostTask extends AsyncTask<Void, Void, Void> {
        private SharedPreferences mSP;
        private NotificationManager mNM;

        /**
         * Runs on the main thread before doInBackground, so the preferences and notification
         * manager are set before the background work reads them.
         */
        public void onPreExecute() {
            mSP = getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        @Override
        public Void doInBackground(Void... params) {
            final List<Post> posts = Post.query();
            Log.i(TAG, "Found " + posts.size() + " pending posts...");

            // One Notification is built and reused for every post; an empty result skips notifying
            // and cancels the alarm instead.
            if (posts.size() > 0) {
                // What is displayed in status bar
                Notification notification = new Notification(R.drawable.notification,
                        getString(R.string.post_notification_title), System.currentTimeMillis());
                notification.sound = Uri.parse(mSP.getString("update_service.ringtone", getString(R.string.default_notification_ringtone)));
                if (mSP.getBoolean("update_service.vibrate", false)) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                if (mSP.getBoolean("update_service.pulse", true)) {
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                }

                for (Post post:posts) {
                    try {
                        // save() must succeed before destroy(): if save throws RestException,
                        // destroy is skipped and the post is still returned by the next alarm run.
                        int newid = post.save().getId();
                        post.destroy();

                        // Select where the post is created from notification
                        Intent notificationIntent = new Intent(getApplicationContext(), ViewPostActivity.class);
                        // The data URI makes each post's intent differ under Intent equality, so
                        // PendingIntent.getActivity with the same request code 0 gives a separate
                        // PendingIntent per post; differing extras alone would not.
                        notificationIntent.setData(Uri.parse("id:"+newid));
                        notificationIntent.putExtra("id", newid);
                        notificationIntent.putExtra("clear_unread", true);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                notificationIntent, 0);
                        notification.setLatestEventInfo(BackgroundPostService.this, getString(R.string.post_notification_title), post.getContent(), contentIntent);
                        // The shared Notification gets this post's text just before notify, and
                        // keying by the new post id gives each created post its own notification.
                        mNM.notify(newid, notification);
                    } catch (RestException e) {
                        // Catching inside the loop means one failed post does not stop the
                        // remaining ones.
                        Log.e(TAG, "Error happen while creating for new post: "+e.getMessage(), e);
                    }

                }
            } else {
                // cancel service if there is no pending post
                cancelSchedule(getApplicationContext());
            }

            return null;
        }

        public void onPostExecute(Void x) {
            // The service ends after every run, whether or not anything was sent; the next start
            // comes from the alarm.
            stopSelf();
        }
    }

    public static void postLater(Context context, Post post, boolean now) {
        // post.insert() is evaluated inside this log message, so this line is what stores the
        // post; dropping the log call would drop the insert.
        Log.d(TAG, " ------------------- postLater: with content = " + post.getContent()+". Saved in db: " + post.insert());

        Intent intent = new Intent(context, BackgroundPostService.class);
        // Same intent and request code 0 as cancelSchedule, which is what lets AlarmManager.cancel
        // there match this alarm.
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // With now true the first run fires at the current elapsed time, otherwise 600000 ms
        // later; both repeat every 600000 ms, counted from boot and waking the device.
        long first_run = SystemClock.elapsedRealtime() + (now ? 0 : INTERVAL);

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first_run, INTERVAL, sender);
    }

    public static void cancelSchedule(Context context) {
        Log.d(TAG, " ------------------- Cancel postLater!!!");

        Intent intent = new Intent(context, BackgroundPostService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

    }
}
