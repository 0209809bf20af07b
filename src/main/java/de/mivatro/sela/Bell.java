/*
 * Keeps the reminder alarms in step with the stored plan: onReceive reacts to its own ring action
 * and to boot, update, time and permission changes by reading the plan and calling sync. sync asks
 * Plan.check what is due and when to ring next, arms an inexact and, when allowed, an exact alarm
 * for that time, posts one summary notification and saves the plan if the check changed it.
 * enabled and post share the "times" channel, which enabled creates before each check.
 */
package de.mivatro.sela;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.ZoneId;

// Wakes up for the next plan slot and posts a plain notification.
public final class Bell extends BroadcastReceiver {
    static final String CHANNEL = "times";
    /**
     * IMMUTABLE fixes the intents' contents; UPDATE_CURRENT reuses an existing pending intent with
     * the same request code and replaces its extras.
     */
    static final int FLAGS = PendingIntent.FLAG_IMMUTABLE
            | PendingIntent.FLAG_UPDATE_CURRENT;

    static NotificationManager nm(Context c) {
        return c.getSystemService(NotificationManager.class);
    }

    static boolean enabled(Context c) {
        NotificationManager nm = nm(c);
        // Creating the channel on each call makes sure it exists before its importance is read;
        // getNotificationChannel would return null for a missing channel.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Erinnerungen", NotificationManager.IMPORTANCE_HIGH));
        // Notifications count as on only when the app may post and the user has not switched this
        // channel off.
        return nm.areNotificationsEnabled()
                && nm.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }

    // exact alarms may be denied from Android 12 on
    static boolean exact(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || c.getSystemService(AlarmManager.class)
                .canScheduleExactAlarms();
    }

    static void post(Context c, int id, String title, String text) {
        // Nothing is posted with notifications off; id 1 is used for due slots and id 3 for the
        // failure notice, so each replaces its own earlier one.
        if (!enabled(c)) return;
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.small)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 0,
                        new Intent(c, MainActivity.class).setAction("plan"),
                        FLAGS))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .build();
        nm(c).notify(id, n);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so an unexpected broadcast does not rerun the scan.
        if (!BuildConfig.APPLICATION_ID.concat(".RING").equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                && !Intent.ACTION_TIME_CHANGED.equals(action)
                && !"android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
                .equals(action)) return;
        try {
            sync(c, Store.read(c));
        } catch (Exception e) {
            // Failures while reading, decrypting or scheduling are reported as a notification
            // instead of escaping the receiver.
            post(c, 3, "Plan prüfen",
                    "Öffne die App. Erinnerungen konnten nicht eingerichtet werden.");
        }
    }

    // Recomputes the plan, posts due notifications and arms the next
    // alarm. Persists the changes.
    static void sync(Context c, Plan p) throws Exception {
        Plan.Check ck = p.check(System.currentTimeMillis(),
                ZoneId.systemDefault(), enabled(c));
        AlarmManager am = c.getSystemService(AlarmManager.class);
        Intent ring = new Intent(c, Bell.class)
                .setAction(BuildConfig.APPLICATION_ID.concat(".RING"));
        // Request codes 1 and 2 keep the exact and backup pending intents apart although their
        // intents are equal, so one does not replace the other.
        PendingIntent exact = PendingIntent.getBroadcast(c, 1, ring, FLAGS);
        // inexact backup alarm, a minute after the exact one when exact
        // alarms are allowed
        PendingIntent wake = PendingIntent.getBroadcast(c, 2, ring, FLAGS);
        // Long.MAX_VALUE means no slot lies ahead, so both alarms are cancelled.
        if (ck.next == Long.MAX_VALUE) {
            am.cancel(exact);
            am.cancel(wake);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    ck.next + (exact(c) ? 60_000 : 0), wake);
            // If exact alarms are refused here, the SecurityException is swallowed and the backup
            // alarm still fires.
            if (exact(c)) try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        ck.next, exact);
            } catch (SecurityException e) {
            }
        }
        if (ck.count > 0) post(c, 1, "Zeit für deinen Plan",
                "Öffne die App und prüfe deine offenen Zeiten.");
        if (ck.changed) Store.save(c, p);
    }
}
