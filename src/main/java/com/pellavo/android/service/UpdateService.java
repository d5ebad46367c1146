/*
 * Polls for comments on a loop kept inside a long-lived service rather than driven by alarms.
 * start launches the service only while the last post is under 30 days old. Each onStart replaces
 * the pending CommentUpdater, which queries comments since the stored check time, notifies once
 * per post, stores a new check time and re-posts itself every ten minutes. The loop ends when the
 * last post leaves the 30-day window or the service is destroyed; nothing here stops the service
 * itself.
 */
package com.pellavo.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;

import com.pellavo.android.R;
import com.pellavo.android.activity.ViewPostActivity;
import com.pellavo.api.Comment;
import com.pellavo.api.RestException;

import java.util.List;

public class UpdateService extends Service {
    private static final String TAG = "****** PellaVoUpdateService ******";

    private NotificationManager mNM;
    private SharedPreferences mSP;
    private Handler mHandler;
    private Runnable mCommentUpdater;

    private static final long OLDEST_POST = 30L*24*3600*1000; // 30 days

    // Start the update service only if the last post is recent enough
    public static boolean start(Context c) {
        SharedPreferences sp = c.getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
        final long last_post_time = sp.getLong("last_post_time", 0);
        // Example: with last_post_time at its default 0, 0 > now − 2,592,000,000 is false, so the
        // service is not started and false is returned.
        if (last_post_time > System.currentTimeMillis() - OLDEST_POST) {
            c.startService(new Intent(c, UpdateService.class));
            return true;
        } else {
            return false;
        }
    }

    public static int getCommentNotificationId(int post_id) {
        // Keying notifications by post id keeps one per post, so a later comment on that post
        // replaces the earlier one.
        return post_id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "create PellaVo update service...");
        mSP = getSharedPreferences("PellaVo", Context.MODE_PRIVATE);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A Handler created here binds to the thread calling onCreate, the service's main thread,
        // so CommentUpdater runs on it.
        mHandler = new Handler();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "start PellaVo update service...");
        // Removing the previous runnable before replacing it keeps repeated starts from running
        // two loops; the first pass follows after 100 ms.
        mHandler.removeCallbacks(mCommentUpdater);
        mCommentUpdater = new CommentUpdater();
        mHandler.postDelayed(mCommentUpdater, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "destroy PellaVo update service...");
        // Without this the posted runnable would keep re-posting after destroy.
        mHandler.removeCallbacks(mCommentUpdater);
    }

    private class CommentUpdater implements Runnable {
        /**
         * 10*60*1000 = 600000 ms between passes.
         */
        private static final long DELAY = 10*60*1000;
        public void run() {
            final long last_post_time = mSP.getLong("last_post_time", 0);
            // When this fails the runnable does not re-post itself, so polling stops until onStart
            // runs again.
            if (last_post_time > System.currentTimeMillis() - OLDEST_POST) {
                try {
                    final long last_update = mSP.getLong("update_service.last_update_check", 0);
                    // Zero means no earlier check: the first pass only records the current time.
                    if (last_update > 0) {
                        final List<Comment> comments = Comment.subscribedByUserSince(last_update);
                        Log.d(TAG, "Found " + comments.size() + " subscribed comments since: " +
                                DateFormat.format("yyyy-MM-dd kk:mm:ss z", last_update));
                        // Comments on the same post share a notification id, so only the last of
                        // them stays visible.
                        for (Comment comment:comments) {
                            // What is displayed in status bar
                            Notification n = new Notification(R.drawable.notification, "New Comment",
                                    System.currentTimeMillis());

                            // Select post detail as view action for the notification
                            Intent notificationIntent = new Intent(getApplicationContext(), ViewPostActivity.class);
                            notificationIntent.putExtra("id", comment.getPostId());
                            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), comment.getPostId(),
                                 notificationIntent, 0);

                            n.setLatestEventInfo(getApplicationContext(),
                                    getString(R.string.comment_notification_title), comment.getContent(),
                                    contentIntent);

                            mNM.notify(getCommentNotificationId(comment.getPostId()), n);
                        }
                    }
                    // Stored after the query and skipped if it throws, so the next pass resumes
                    // from the last successful check.
                    mSP.edit().putLong("update_service.last_update_check", System.currentTimeMillis()).commit();
                } catch (RestException e) {
                    Log.e(TAG, "Error happen while checking for new comments: "+e.getMessage());
                }
                // Re-posting sits inside the 30-day branch but outside the try, so a RestException
                // still schedules the next attempt.
                mHandler.postDelayed(this, DELAY);
            }

        }
    }
}
