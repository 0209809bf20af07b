/*
 * Checks Plan's scheduling rules without Android. All entries start on the Wednesday 2026-03-04
 * and times are taken in UTC, so the results depend neither on today's date nor on the machine's
 * zone. Minutes of the day stand for clock times throughout: 480 is 08:00 and 1200 is 20:00.
 */
package de.mivatro.sela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

// Plan's rules on fixed dates; 2026-03-04 is a Wednesday.
public class PlanTest {
    static final ZoneId UTC = ZoneOffset.UTC;
    static final LocalDate WED = LocalDate.parse("2026-03-04");

    /**
     * Every entry made here starts on WED; its times go into the entry's sorted set in any order.
     */
    static Plan.Entry entry(String name, int days, String once, int... times) {
        Plan.Entry e = new Plan.Entry();
        e.name = name;
        e.days = days;
        e.once = once;
        e.start = WED;
        for (int t : times) e.times.add(t);
        return e;
    }

    @Test
    public void occurs() {
        Plan.Entry e = entry("A", 0b101, "", 480); // Mon and Wed
        // 870 is 14:30. On the start day a slot counts only from that minute, so 14:20 (860) is
        // out and 14:40 (880) is in.
        e.firstMinute = 870;
        assertFalse(e.occurs(WED, 860));
        assertTrue(e.occurs(WED, 880));
        // Thursday's bit is clear. WED plus 5 is Monday 2026-03-09, while WED minus 2 is a Monday
        // before the start.
        assertFalse(e.occurs(WED.plusDays(1), 480));
        assertTrue(e.occurs(WED.plusDays(5), 480));
        assertFalse(e.occurs(WED.minusDays(2), 480));
        // 2026-03-10 is the Tuesday six days on. once overrides the day bits, so the entry occurs
        // then and no longer on the Monday.
        e.once = "2026-03-10";
        assertFalse(e.occurs(WED.plusDays(5), 480));
        assertTrue(e.occurs(WED.plusDays(6), 480));
        e.active = false;
        assertFalse(e.occurs(WED.plusDays(6), 480));
    }

    @Test
    public void overlaps() {
        Plan.Entry a = entry("Aspirin", 0b001, "", 480, 1200);
        // 0b001 and 0b011 share Monday, both have 1200, and the names match after trimming and
        // ignoring case.
        assertTrue(a.overlaps(entry(" aspirin ", 0b011, "", 1200)));
        assertFalse(a.overlaps(entry("Aspirin", 0b010, "", 1200)));
        assertFalse(a.overlaps(entry("Aspirin", 0b001, "", 1201)));
        assertFalse(a.overlaps(entry("Ibu", 0b001, "", 480)));
        // 2026-03-09 is a Monday, so a one-time entry on that day clashes with the weekly Monday
        // entry.
        assertTrue(a.overlaps(entry("Aspirin", 0, "2026-03-09", 480)));
        assertFalse(entry("Aspirin", 0, "2026-03-09", 480).overlaps(entry("Aspirin", 0, "2026-03-10", 480)));
        // An entry never overlaps itself or a paused entry.
        assertFalse(a.overlaps(a));
        Plan.Entry paused = entry("Aspirin", 0b001, "", 480);
        paused.active = false;
        assertFalse(a.overlaps(paused));
    }

    @Test
    public void whenAndCheck() {
        Plan p = new Plan();
        Plan.Entry e = entry("A", 0b1111111, "", 480, 1200);
        p.entries.add(e);
        // 09:00 UTC on the Wednesday, after the 08:00 slot and before the 20:00 one.
        long nine = WED.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        Plan.Slot morning = p.slots(WED, UTC).get(0);
        Plan.Slot evening = p.slots(WED, UTC).get(1);
        assertEquals(480, morning.minute);
        // A sent key from an older date, which check removes.
        p.sent.put("2026-02-01|old|1", 1L);
        // The 08:00 slot is due and counted once, check reports a change, and next is the 20:00
        // slot.
        Plan.Check c = p.check(nine, UTC, true);
        assertEquals(1, c.count);
        assertTrue(c.changed);
        assertEquals(evening.time, c.next);
        assertFalse(p.sent.containsKey("2026-02-01|old|1"));
        // Once sent, the morning slot has no further ring time, so a second check counts nothing.
        assertEquals(Long.MAX_VALUE, p.when(morning));
        assertEquals(0, p.check(nine, UTC, true).count);
        // a snooze rings again, a mark outranks it
        p.snooze.put(evening.key, nine + 1000);
        assertEquals(nine + 1000, p.when(evening));
        p.mark(evening, nine);
        assertEquals(Long.MAX_VALUE, p.when(evening));
        // without notifications nothing counts as sent
        Plan q = new Plan();
        q.entries.add(entry("B", 0b1111111, "", 480));
        assertEquals(0, q.check(nine, UTC, false).count);
        assertTrue(q.sent.isEmpty());
        // a one-time entry beyond the scan window still sets next
        Plan far = new Plan();
        far.entries.add(entry("C", 0, "2026-04-01", 600));
        // 2026-04-01 at 10:00 UTC, four weeks after the check time.
        assertEquals(LocalDate.parse("2026-04-01").atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
                far.check(nine, UTC, true).next);
    }
}
