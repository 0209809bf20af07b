/*
 * Starts MainActivity under Robolectric and works its screen through Screen, clicking and typing
 * by label or hint as a user would. It then checks what Store.read returns, the screen text, the
 * Garden's done flag, toasts, dialogs and scheduled alarms. A test may save a plan first; start
 * then runs setup, including onResume and its Store.read, followed by Host.settle before any
 * assertion. The screen is fetched again after every click, because each change makes MainActivity
 * replace its whole view tree.
 */
package de.mivatro.sela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 1 to 4 through MainActivity, with the real Store and Bell.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Set by start and used by every test.
     */
    MainActivity a;

    @Before
    public void up() throws Exception {
        Host.up();
        Server.code = 2; // nothing to offer, so the automatic check stays quiet
    }

    /**
     * start(null) leaves the store as it is; damagedStore uses this to start on a damaged file.
     */
    View start(Plan p) throws Exception {
        if (p != null) Store.save(RuntimeEnvironment.getApplication(), p);
        // The intent carries action "plan", the same action BellTest finds on the notification's
        // content intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent("plan").setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        a = c.setup().get();
        Host.settle();
        return a.getWindow().getDecorView();
    }

    /**
     * A depth-first search that returns the first Garden in child order, or null.
     */
    static Garden garden(View v) {
        if (v instanceof Garden g) return g;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            Garden f = garden(g.getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    // Today's two slots, at 00:01 and 23:58, of an entry started yesterday.
    static Plan daily() {
        Plan p = new Plan();
        Plan.Entry e = new Plan.Entry();
        e.name = "Aspirin";
        e.note = "nach dem Essen";
        // Starting yesterday puts today past the start day, so both times occur today whatever the
        // clock reads.
        e.start = LocalDate.now().minusDays(1);
        e.times.addAll(Set.of(1, 1438));
        p.entries.add(e);
        return p;
    }

    @Test
    public void startShowsPlan() throws Exception {
        View s = start(daily());
        String text = Screen.text(s);
        assertTrue(text, text.contains("Sela\n"));
        assertTrue(text, text.indexOf("00:01  Aspirin – nach dem Essen · offen")
                < text.indexOf("23:58  Aspirin"));
        // No days were set here, yet all seven weekdays show, so a new Entry's mask holds all
        // seven bits.
        assertTrue(text, text.contains("Aspirin (Medikament)\nMo, Di, Mi, Do, Fr, Sa, So · 00:01, 23:58 · aktiv"));
        assertFalse(garden(s).done);
        // onCreate asked for the notification permission, which it only does from Android 13 on.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void addsEntry() throws Exception {
        // Read before start, so the stored firstMinute may be one higher if the clock turns over;
        // the check below allows a difference of 1.
        int minute = LocalTime.now().toSecondOfDay() / 60;
        View s = start(null);
        assertTrue(garden(s).done); // nothing open today
        Screen.click(s, "Neu");
        View d = Screen.dialog();
        Screen.type(d, "Name", "Zahnarzt");
        Screen.click(d, "Termin");
        // New entries have all seven days set, so this click turns Monday off and leaves
        // 0b1111110.
        Screen.click(d, "Mo");
        Screen.type(d, "Einmalig am (JJJJ-MM-TT), leer = wöchentlich", "2030-01-07");
        // A semicolon separator and a one-digit hour; fill stores the times sorted as 480 and 570.
        Screen.type(d, "Zeiten, z. B. 08:00, 20:00", "9:30; 08:00");
        Screen.click(d, "Speichern");
        Plan.Entry e = Store.read(a).entries.get(0);
        assertEquals("Zahnarzt", e.name);
        assertFalse(e.medicine);
        assertEquals(0b1111110, e.days);
        assertEquals("2030-01-07", e.once);
        assertEquals(List.of(480, 570), List.copyOf(e.times));
        assertEquals(LocalDate.now(), e.start);
        assertTrue(Math.abs(e.firstMinute - minute) <= 1);
        // The entry's line shows the once date instead of its weekdays.
        assertTrue(Screen.text(a.getWindow().getDecorView()).contains("Zahnarzt (Termin)\n2030-01-07 · 08:00, 09:30"));
        // Bell.sync armed the alarms for the date
        assertFalse(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void refusesEntries() throws Exception {
        start(daily());
        // Each case holds a name, times, a once date and the expected toast. Case four has a valid
        // time and a bad date. Case five still clashes with Aspirin at 23:58, since the name is
        // trimmed and PlanTest shows overlaps ignores case.
        String[][] cases = {
                {" ", "08:00", "", "Bitte einen Namen eingeben."},
                {"Ibu", " ", "", "Bitte mindestens eine Uhrzeit eingeben."},
                {"Ibu", "24:00", "", "Keine Uhrzeit: 24:00"},
                {"Ibu", "08:00", "7.1.2030", "Datum bitte als JJJJ-MM-TT eingeben."},
                {" aspirin", "23:58", "", "Überschneidet sich mit „Aspirin“."}};
        for (String[] c : cases) {
            Screen.click(a.getWindow().getDecorView(), "Neu");
            View d = Screen.dialog();
            Screen.type(d, "Name", c[0]);
            Screen.type(d, "Zeiten, z. B. 08:00, 20:00", c[1]);
            Screen.type(d, "Einmalig am (JJJJ-MM-TT), leer = wöchentlich", c[2]);
            Screen.click(d, "Speichern");
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // A refusal leaves the editor open, so it is dismissed here before the next case opens
            // a new one.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // None of the five cases was saved.
        assertEquals(1, Store.read(a).entries.size());
    }

    @Test
    public void editsPausesAndDeletes() throws Exception {
        Plan p = daily();
        // Marks the 00:01 slot, so the test can later check that deleting the entry drops its mark
        // too.
        p.marked.put(p.slots(LocalDate.now(), java.time.ZoneId.systemDefault()).get(0).key, 1L);
        View s = start(p);
        Screen.click(s, "Bearbeiten");
        Screen.type(Screen.dialog(), "Notiz", "morgens");
        Screen.click(Screen.dialog(), "Speichern");
        assertEquals("morgens", Store.read(a).entries.get(0).note);
        // The id survives the edit because the editor copies it into the replacement.
        assertEquals(p.entries.get(0).id, Store.read(a).entries.get(0).id);
        Screen.click(a.getWindow().getDecorView(), "Pausieren");
        assertFalse(Store.read(a).entries.get(0).active);
        assertTrue(Screen.text(a.getWindow().getDecorView()).contains("· pausiert"));
        Screen.click(a.getWindow().getDecorView(), "Löschen");
        Plan left = Store.read(a);
        assertTrue(left.entries.isEmpty());
        assertTrue(left.marked.isEmpty());
    }

    @Test
    public void marksUndoesAndSnoozes() throws Exception {
        start(daily());
        // Marks the 00:01 slot. 23:58 is still open, so the Garden does not bloom.
        Screen.click(a.getWindow().getDecorView(), "Genommen");
        View s = a.getWindow().getDecorView();
        assertFalse(garden(s).done);
        // After the rebuild, the 00:01 slot has only Rückgängig, so the first Später found belongs
        // to 23:58.
        Screen.click(s, "Später");
        Plan p = Store.read(a);
        List<Plan.Slot> today = p.slots(LocalDate.now(), java.time.ZoneId.systemDefault());
        assertTrue(p.marked.containsKey(today.get(0).key));
        // At least slot time plus 15 minutes, since the snooze starts from the later of now and
        // the slot time.
        assertTrue(p.snooze.get(today.get(1).key) >= today.get(1).time + 15 * 60_000);
        s = a.getWindow().getDecorView();
        assertTrue(Screen.text(s), Screen.text(s).contains("23:58  Aspirin – nach dem Essen · später"));
        // The only Genommen left is for 23:58; with both slots marked, the Garden blooms.
        Screen.click(s, "Genommen");
        assertTrue(garden(a.getWindow().getDecorView()).done);
        // Undoes the 00:01 mark, which is the only Rückgängig on screen.
        Screen.click(a.getWindow().getDecorView(), "Rückgängig");
        p = Store.read(a);
        assertFalse(p.marked.containsKey(today.get(0).key));
        assertFalse(garden(a.getWindow().getDecorView()).done);
    }

    @Test
    public void damagedStore() throws Exception {
        Store.save(RuntimeEnvironment.getApplication(), daily());
        byte[] data = Store.file(RuntimeEnvironment.getApplication()).readFully();
        // Flipping the lowest bit of the last byte is enough to make Store.read fail on the next
        // start.
        data[data.length - 1] ^= 1;
        // The bytes are written straight to the base file that Store reads.
        try (FileOutputStream out = new FileOutputStream(Store.file(RuntimeEnvironment.getApplication()).getBaseFile())) {
            out.write(data);
        }
        View s = start(null);
        assertTrue(Screen.text(s).contains("Plan nicht lesbar."));
        assertEquals("Plan kann nicht gelesen werden. Erinnerungen sind ausgesetzt.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed read, plan stays null, so the screen has no buttons that would use it.
        assertNull(a.plan);
    }
}
