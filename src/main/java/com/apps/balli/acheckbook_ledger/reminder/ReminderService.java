/*
 * Posts payment-reminder notifications on the IntentService worker thread while holding a partial
 * wake lock. It loads the "myPref" preferences into the shared GlobalConfig.settings, opens the
 * ledger database and, if notifications are enabled, hands the work to getNotifyData.
 * getNotifyData walks the reminder rows fetched for today's date and passes each row's payee, date
 * and amount to sendNotification, which formats the text, plays the chosen sound and posts the
 * notification. The wake lock is one static, reference-counted lock shared by every call, so each
 * acquireLock needs a matching releaseLock, which the finally block supplies even when the work
 * throws.
 */
package com.apps.balli.acheckbook_ledger.reminder;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import com.apps.balli.acheckbook_ledger.GlobalConfig;
import com.apps.balli.acheckbook_ledger.LedgerDB;
import com.apps.balli.acheckbook_ledger.MainActivity;
import com.apps.balli.acheckbook_ledger.R;

import java.io.IOException;

public class ReminderService extends IntentService {

    boolean isNotifyOn;
    NotificationManager mNM;
    LedgerDB mDbHelper;

    private static PowerManager.WakeLock lock = null;

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Taken before any database or notification work so the CPU stays awake while rows are
        // processed and the sound plays.
        acquireLock(this);
        // First notification id; getNotifyData increments it per row, so three rows post ids 1, 2
        // and 3 and none replaces another.
        int notifyId = 1;
        try {
            // Must run before getNotifyData, because playNotification reads the sound choice from
            // this shared settings object.
            GlobalConfig.settings = this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
            // Defaults to true, so reminders are shown until the user has saved the setting as
            // off.
            isNotifyOn = GlobalConfig.settings.getBoolean("IS_Notification_ON", true);
            mDbHelper = new LedgerDB(this);
            mDbHelper.open();
            if (isNotifyOn) {
                getNotifyData(this, notifyId);
            }
        } finally {
            // Closes the database even when fetching rows or posting a notification throws.
            if (mDbHelper != null)
                mDbHelper.close();
            releaseLock(this);
        }
    }

    private void sendNotification(Context mContext, int notifyId, String payeeName, int logo, String dueDate, float money) {

        // Time truncated to int gives each notification's PendingIntent a different request code,
        // so FLAG_UPDATE_CURRENT does not merge them into one.
        int requestID = (int) System.currentTimeMillis();
        String ndate;
        // A plain string comparison, so it only matches when the stored due date uses the same
        // format as getCurrentDate; a match shows the "today" text, anything else is formatted in
        // the user's chosen date style.
        if (dueDate.equals(GlobalConfig.getCurrentDate())) {
            ndate = getString(R.string.today);
        } else {
            ndate = GlobalConfig.getSelectedDateFormat(mContext, dueDate);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, new Intent(mContext, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        String ns = Context.NOTIFICATION_SERVICE;

        mNM = (NotificationManager) mContext.getSystemService(ns);

        Notification notification = new Notification.Builder(mContext)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(payeeName)
                .setContentText(GlobalConfig.getThousandComma(money) + " "
                        + getResources().getString(R.string.due_on) + " "
                        + ndate).build();

        // Keeps the flags set by the builder and adds FLAG_INSISTENT, which repeats the sound until
        // the user acts, alongside auto-cancel.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        playNotification(mContext);
        // The id comes from getNotifyData's counter; reusing an id would replace the earlier
        // notification.
        mNM.notify(notifyId, notification);
    }

    private int getNotifyData(Context mContext, int notifyId) {
        Cursor cursor = mDbHelper.fetchUpcomingTransactionReminderRecords(GlobalConfig.getCurrentDate());
        int counter = notifyId;
        // A null or empty cursor skips the loop, so no notification is sent and the starting id is
        // returned unchanged.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    Thread.sleep(2000); // wait 2 seconds between notifications
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendNotification(
                        mContext,
                        counter,
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("r_exp_payee_name")),
                        android.R.drawable.ic_lock_idle_alarm,
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("r_exp_date")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("r_exp_amount")));
                counter = counter + 1;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // One past the last id used: starting at 1 with three rows returns 4.
        return counter;
    }

    private void playNotification(Context mContext) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A missing or empty NotificationSound keeps the system default notification sound; any
        // other stored string is parsed as the sound URI.
        if (!GlobalConfig.settings.getString("NotificationSound", "").equals("")) {
            sound = Uri.parse(GlobalConfig.settings.getString("NotificationSound", ""));
        }
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mContext, sound);
            mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mPlayer.prepare();

            // The player releases itself after playback finishes; if a step fails first, the
            // catch releases it.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            mPlayer.start();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mPlayer.release();
        }
    }

    /**
     * Synchronized so that two threads calling this at once cannot each create a separate lock;
     * the lock is built once and reused for the life of the process.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            // With reference counting, each acquire raises a count and each release lowers it, and
            // the CPU is held until the count returns to zero.
            lock.setReferenceCounted(true);
        }
        return (lock);
    }

    public static void acquireLock(Context context) {
        getLock(context).acquire();
    }

    public static void releaseLock(Context context) {
        getLock(context).release();
    }

}
