/*
 * Calls Bell.onReceive directly with one intent action at a time, on plans saved through Store. It
 * then checks what Robolectric's NotificationManager and AlarmManager shadows hold and what
 * Store.read finds in the sent map. The tests show notification id 1 for a due slot and id 3 for
 * an unreadable plan, and alarm request codes 1 and 2. Exact alarms are allowed before each test;
 * alarmBranches turns them off to reach the other branch.
 */
package de.mivatro.sela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// Job 5: Bell's broadcasts with the real Store.
@RunWith(RobolectricTestRunner.class)
public class BellTest {
    Application c;
    NotificationManager nm;
    long now;

    @Before
    public void up() {
        KeyStand.install();
        c = RuntimeEnvironment.getApplication();
        nm = c.getSystemService(NotificationManager.class);
        now = System.currentTimeMillis();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    // A one-time entry at now plus the given minutes.
    Plan.Entry at(Plan p, int minutes) {
        // Negative minutes give a past slot; at(p, -5) is five minutes ago. start lies a day
        // before the slot's date, so that date is past the start day, and once pins the entry to
        // that single date.
        LocalDateTime t = LocalDateTime.now().plusMinutes(minutes);
        Plan.Entry e = new Plan.Entry();
        e.name = "Slot " + minutes;
        e.start = t.toLocalDate().minusDays(1);
        e.once = t.toLocalDate().toString();
        e.times.add(t.getHour() * 60 + t.getMinute());
        p.entries.add(e);
        return e;
    }

    void ring(String action) {
        // A new Bell for each broadcast, called directly rather than through the system.
        new Bell().onReceive(c, new Intent(action));
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void ringsForDueSlotAndArmsNext() throws Exception {
        Plan p = new Plan();
        Plan.Entry due = at(p, -5);
        Plan.Entry later = at(p, 60);
        Store.save(c, p);
        ring("de.mivatro.sela.RING");
        // The slot five minutes back rings as notification 1, and tapping it opens MainActivity
        // with action "plan".
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Zeit für deinen Plan", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("plan", open.getAction());
        // The later slot's trigger time, built from its date (start plus one day) and its only
        // minute.
        long next = new Plan.Slot(later, later.start.plusDays(1), later.times.first(),
                ZoneId.systemDefault()).time;
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms();
        // With exact alarms allowed there are two alarms: request code 1 at the slot time, and the
        // other one minute later.
        assertEquals(2, all.size());
        for (ShadowAlarmManager.ScheduledAlarm a : all) {
            int request = shadowOf(a.operation).getRequestCode();
            assertEquals(request == 1 ? next : next + 60_000, a.getTriggerAtMs());
        }
        // The sent map records the due slot under a key that contains its entry's id.
        assertTrue(Store.read(c).sent.keySet().stream().anyMatch(k -> k.contains(due.id)));
        nm.cancelAll();
        // After cancelAll, a boot broadcast posts nothing for the slot that is already in sent.
        ring(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void alarmBranches() throws Exception {
        Plan p = new Plan();
        Plan.Entry later = at(p, 60);
        Store.save(c, p);
        // Without exact alarms, only the alarm with request code 2 is set, at the slot time itself
        // rather than a minute later.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ring(Intent.ACTION_TIME_CHANGED);
        long slot = new Plan.Slot(later, later.start.plusDays(1), later.times.first(),
                ZoneId.systemDefault()).time;
        assertEquals(1, alarms().size());
        assertEquals(2, shadowOf(alarms().get(0).operation).getRequestCode());
        assertEquals(slot, alarms().get(0).getTriggerAtMs());
        // nothing ahead: both alarms go
        p.forget(later);
        Store.save(c, p);
        ring(Intent.ACTION_TIMEZONE_CHANGED);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void noticesAndSilence() throws Exception {
        Plan p = new Plan();
        Plan.Entry due = at(p, -5);
        Store.save(c, p);
        // An unknown action posts nothing and sets no alarms.
        ring("de.mivatro.sela.OTHER");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(alarms().isEmpty());
        // with notifications off nothing is posted and the slot stays unsent
        shadowOf(nm).setNotificationsEnabled(false);
        ring(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(Store.read(c).sent.isEmpty());
        shadowOf(nm).setNotificationsEnabled(true);
        // a damaged plan file
        byte[] data = Store.file(c).readFully();
        // Flipping one bit of byte 20 makes the file unreadable for Store.
        data[20] ^= 1;
        try (FileOutputStream out = new FileOutputStream(Store.file(c).getBaseFile())) {
            out.write(data);
        }
        // On an unreadable plan, this broadcast posts notification 3, "Plan prüfen", and no
        // reminder.
        ring("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        assertEquals("Plan prüfen",
                shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(due.active);
    }
}
