/*
 * Models the reminder schedule: weekly or one-time entries with minutes of the day, expanded per
 * day into slots whose key "date|entry id|minute" indexes three maps of per-occurrence state.
 * slots lists one day's occurrences in time order, when turns a slot and its state into a ring
 * time, and check scans nine days around today to count due slots, mark them sent and find the
 * next ring. mark and forget change the state on user actions; Store persists all of it.
 */
package de.mivatro.sela;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

final class Plan {
    static final class Entry {
        String id = UUID.randomUUID().toString();
        String name = "", note = "";
        boolean medicine = true, active = true;
        int days = 0b1111111; // Mon..Sun bits, ignored for one time events
        LocalDate start = LocalDate.now();
        int firstMinute = 0;
        TreeSet<Integer> times = new TreeSet<>(); // minutes of day
        String once = ""; // one time event on this date, empty = weekly

        boolean occurs(LocalDate day, int minute) {
            // On the start day itself, minutes before firstMinute do not count, so an entry with
            // firstMinute 870 (14:30) skips earlier times on that day only.
            if (!active || day.isBefore(start)
                    || (day.equals(start) && minute < firstMinute)) return false;
            if (!once.isEmpty()) return once.equals(day.toString());
            // Minus binds tighter than shift: Wednesday has value 3, giving 1 << 2 = 4; Monday is
            // bit 0 and Sunday bit 6.
            return (days & 1 << day.getDayOfWeek().getValue() - 1) != 0;
        }

        // Same name and same (weekly) day or the same one time
        // date, with at least one shared minute, active entries only
        boolean overlaps(Entry other) {
            if (id.equals(other.id) || !active || !other.active
                    || !name.trim().equalsIgnoreCase(other.name.trim())) {
                return false;
            }
            for (int minute : times) {
                if (other.times.contains(minute)) {
                    if (once.isEmpty() && other.once.isEmpty()) {
                        if ((days & other.days) != 0) return true;
                    } else {
                        // At least one entry is one-time here; its date is tested against both
                        // entries, so two one-time entries on different dates do not overlap.
                        LocalDate day = LocalDate.parse(once.isEmpty()
                                ? other.once : once);
                        if (occurs(day, minute) && other.occurs(day, minute))
                            return true;
                    }
                }
            }
            return false;
        }
    }

    final List<Entry> entries = new ArrayList<>();
    // state per occurrence key (date|entry id|minute)
    final Map<String, Long> sent = new HashMap<>();    // last notification
    final Map<String, Long> snooze = new HashMap<>();  // shifted reminder
    final Map<String, Long> marked = new HashMap<>();  // confirmed

    static String clock(int minutes) {
        // 545 minutes gives 545 / 60 = 9 and 545 % 60 = 5, printed as "09:05".
        return String.format(Locale.GERMANY, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static final class Slot {
        final Entry e; final int minute; final LocalDate day;
        final String key; final long time;
        Slot(Entry e, LocalDate d, int m, ZoneId zone) {
            this.e = e; minute = m; day = d;
            // The ISO date comes first so that key strings order like their dates, which check
            // relies on when pruning.
            key = d + "|" + e.id + "|" + m;
            time = d.atTime(m / 60, m % 60).atZone(zone)
                    .toInstant().toEpochMilli();
        }
    }

    List<Slot> slots(LocalDate day, ZoneId zone) {
        List<Slot> result = new ArrayList<>();
        for (Entry e : entries) {
            for (int m : e.times) {
                if (e.occurs(day, m)) result.add(new Slot(e, day, m, zone));
            }
        }
        result.sort(Comparator.comparingLong(s -> s.time));
        return result;
    }

    // Marked slots never ring again; a snoozed slot rings at its snooze
    // time, a slot already sent does not ring again.
    long when(Slot s) {
        // A mark outranks a snooze, which outranks the sent record.
        if (marked.containsKey(s.key)) return Long.MAX_VALUE;
        if (snooze.containsKey(s.key)) return snooze.get(s.key);
        if (sent.containsKey(s.key)) return Long.MAX_VALUE;
        return s.time;
    }

    void mark(Slot s, long lastTake) {
        snooze.remove(s.key);
        // A lastTake of 0 clears the mark; recording the slot as sent then keeps the unmarked slot
        // from ringing again.
        if (lastTake == 0) marked.remove(s.key);
        else marked.put(s.key, lastTake);
        sent.put(s.key, s.time);
    }

    // slot keys carry the entry id, so all state of the entry goes
    // away with it
    void forget(Entry e) {
        entries.removeIf(x -> x.id.equals(e.id));
        for (Map<String, Long> state : List.of(sent, snooze, marked)) {
            // The pipes around the id keep it from matching inside another id or another key part.
            state.keySet().removeIf(k -> k.contains("|" + e.id + "|"));
        }
    }

    // Result of a scan: whether the state changed, how many slots are
    // due now and the next time to ring.
    static class Check {
        boolean changed;
        int count;
        long next = Long.MAX_VALUE;
    }

    // Drops state older than eight days, marks slots due within the last
    // day as sent and finds the next time to ring.
    Check check(long now, ZoneId zone, boolean bell) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        Check c = new Check();
        String old = today.minusDays(8).toString();
        for (Map<String, Long> state : List.of(sent, snooze, marked)) {
            // Because keys start with the ISO date, comparing strings with the date eight days
            // back removes exactly the older occurrences.
            if (state.keySet().removeIf(k -> k.compareTo(old) < 0)) c.changed = true;
        }
        for (int d = -1; d <= 7; d++) { // from yesterday, for slots before midnight
            for (Slot s : slots(today.plusDays(d), zone)) {
                long at = when(s);
                if (at > now) {
                    c.next = Math.min(c.next, at);
                } else if (now - at <= 24 * 60 * 60_000 && bell) {
                    c.count++;
                    sent.put(s.key, now);
                    snooze.remove(s.key);
                    c.changed = true;
                }
            }
        }
        for (Entry e : entries) {
            // One-time entries beyond the scan window still set next, using their earliest time,
            // so an alarm is armed for a date more than a week ahead.
            if (e.active && !e.once.isEmpty() && LocalDate.parse(e.once).isAfter(today.plusDays(7))) {
                c.next = Math.min(c.next, new Slot(e, LocalDate.parse(e.once),
                        e.times.first(), zone).time);
            }
        }
        return c;
    }
}
