/*
 * The plan screen, built in code: app name, the Garden picture, today's slots with their state and
 * buttons to mark, undo or snooze them, and all entries with edit, pause and delete. The editor
 * dialog refuses an entry without name or clock time or one that overlaps another. Every change is
 * saved with Store.save, the alarms follow with Bell.sync and the screen is built again. The Info
 * menu shows the version and starts a manual update check; Update reports back through visible,
 * hint, issue and pad.
 */
package de.mivatro.sela;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TreeSet;

// Shows today's plan and all entries; the only screen of the app.
public final class MainActivity extends Activity {
    /**
     * Index i matches bit 1 << i of an entry's days mask, so Mo is bit 0 and So bit 6; a mask of
     * 0b101 means Mo and Mi.
     */
    static final String[] DAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    /**
     * True only between onResume and onPause.
     */
    boolean visible;
    /**
     * Created once in onCreate, then told about each resume, each activity result and the destroy.
     */
    Update update;
    Plan plan; // null while the stored plan cannot be read

    @Override
    protected void onCreate(Bundle saved) {
        // The theme has to be set before super.onCreate so that the window is built with it.
        setTheme(R.style.Sela);
        super.onCreate(saved);
        update = new Update(this);
        // Android 13 asks for the notification permission; it is requested once only.
        SharedPreferences prefs = getSharedPreferences("sela", MODE_PRIVATE);
        // The flag is stored before the request, so a dismissed or denied prompt is not shown
        // again on later starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !prefs.getBoolean("asked", false)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // This is the automatic check at start. The Info menu calls check(true) for the manual
        // one, which UpdateTest shows reporting every outcome as a toast.
        update.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Read again on each return, since Bell may have changed the plan meanwhile.
        try {
            plan = Store.read(this);
        } catch (Exception e) {
            // With plan null, show builds no buttons, so change and fill, which both use plan,
            // cannot run until a later onResume reads the file.
            plan = null;
            issue("Plan kann nicht gelesen werden. Erinnerungen sind ausgesetzt.");
        }
        show();
        // UpdateTest shows that this call goes on with a pending install once installs were
        // allowed in the settings screen.
        update.resume();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results of screens started for a result go to Update; UpdateTest shows request code 81
        // for the install-permission settings and 82 for the installer.
        update.result(request, result);
    }

    @Override
    protected void onDestroy() {
        update.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only item, so onOptionsItemSelected treats any selection as Info without looking at
        // the item.
        menu.add("Info");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        new AlertDialog.Builder(this).setIcon(R.drawable.sela)
                .setTitle(getString(R.string.app_name))
                .setMessage("Version " + BuildConfig.VERSION_NAME)
                .setPositiveButton("Update prüfen", (d, w) -> update.check(true))
                .setNegativeButton("Schließen", null).show();
        return true;
    }

    /**
     * A long toast; the editor shows its refusal reasons this way.
     */
    void hint(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike hint, this stays on screen until OK is pressed.
     */
    void issue(String text) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage(text).setPositiveButton("OK", null).show();
    }

    /**
     * Converts dp to pixels by the screen density and truncates: at density 2.0, dp(16) gives 32,
     * and at 1.5, dp(5) gives 7.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The same padding goes left and right, and the same top and bottom.
     */
    void pad(View v, int horizontal, int vertical) {
        v.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /**
     * The size is in sp, and each label gets 4 dp above and below.
     */
    TextView text(String s, int size) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        pad(t, 0, 4);
        return t;
    }

    /**
     * The button is already added to row when it is returned.
     */
    Button button(LinearLayout row, String s, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(click);
        row.addView(b);
        return b;
    }

    LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    // Builds the whole screen again from the plan.
    void show() {
        // A new tree is built on every call, and setContentView replaces the old one, so views and
        // listeners from the earlier build are dropped.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        pad(list, 16, 12);
        list.addView(text(getString(R.string.app_name), 24));
        if (plan == null) {
            list.addView(text("Plan nicht lesbar.", 16));
        } else {
            List<Plan.Slot> today = plan.slots(LocalDate.now(), ZoneId.systemDefault());
            // Blooms once no slot of today is left unmarked.
            boolean done = true;
            // Because &= starts from true, done also stays true when today has no slots, so the
            // Garden blooms on an empty day; addsEntry relies on this.
            for (Plan.Slot s : today) done &= plan.marked.containsKey(s.key);
            list.addView(new Garden(this, done), new LinearLayout.LayoutParams(dp(120), dp(112)));
            list.addView(text("Heute", 20));
            if (today.isEmpty()) list.addView(text("Heute nichts geplant.", 16));
            for (Plan.Slot s : today) slot(list, s);
            list.addView(text("Einträge", 20));
            for (Plan.Entry e : plan.entries) entry(list, e);
            LinearLayout r = row();
            button(r, "Neu", v -> edit(null));
            list.addView(r);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    void slot(LinearLayout list, Plan.Slot s) {
        // A mark outranks a snooze: a slot found in both maps shows "genommen" and only the undo
        // button.
        boolean taken = plan.marked.containsKey(s.key);
        String state = taken ? "genommen" : plan.snooze.containsKey(s.key) ? "später" : "offen";
        list.addView(text(Plan.clock(s.minute) + "  " + s.e.name
                + (s.e.note.isEmpty() ? "" : " – " + s.e.note) + " · " + state, 16));
        LinearLayout r = row();
        if (taken) {
            // Marking with time 0 removes the mark; marksUndoesAndSnoozes checks that the key is
            // gone afterwards.
            button(r, "Rückgängig", v -> change(() -> plan.mark(s, 0)));
        } else {
            // The tap time becomes the mark. For Später below: a slot at 08:00 tapped at 09:00 is
            // snoozed to 09:15, while the 23:58 slot tapped at 10:00 goes to 00:13 the next day,
            // because the slot time is later.
            button(r, "Genommen", v -> change(() -> plan.mark(s, System.currentTimeMillis())));
            // Rings again a quarter of an hour from now, or after the slot time if that is later.
            button(r, "Später", v -> change(() -> plan.snooze.put(s.key,
                    Math.max(System.currentTimeMillis(), s.time) + 15 * 60_000)));
        }
        list.addView(r);
    }

    void entry(LinearLayout list, Plan.Entry e) {
        StringBuilder when = new StringBuilder();
        // A set once date is shown instead of the weekdays, whatever bits days holds.
        if (!e.once.isEmpty()) when.append(e.once);
        else for (int i = 0; i < 7; i++) {
            // Days are joined in order from Mo to So: a mask of 0b0010001 gives "Mo, Fr".
            if ((e.days & 1 << i) != 0) when.append(when.length() > 0 ? ", " : "").append(DAYS[i]);
        }
        list.addView(text(e.name + " (" + (e.medicine ? "Medikament" : "Termin") + ")\n"
                + when + " · " + times(e) + " · " + (e.active ? "aktiv" : "pausiert"), 16));
        LinearLayout r = row();
        button(r, "Bearbeiten", v -> edit(e));
        // This flips active on the entry object itself, which sits in plan.entries. The button
        // label switches between Pausieren and Fortsetzen on the rebuild.
        button(r, e.active ? "Pausieren" : "Fortsetzen", v -> change(() -> e.active = !e.active));
        // editsPausesAndDeletes shows that forget also drops the marks of the entry's slots.
        button(r, "Löschen", v -> change(() -> plan.forget(e)));
        list.addView(r);
    }

    /**
     * Joins the minutes in set order as clock times: {480, 1200} gives "08:00, 20:00". The editor
     * fills its field with this text, and fill parses the same form back.
     */
    static String times(Plan.Entry e) {
        StringBuilder s = new StringBuilder();
        for (int m : e.times) s.append(s.length() > 0 ? ", " : "").append(Plan.clock(m));
        return s.toString();
    }

    // Applies a change, saves the plan, re-arms the alarms and shows the result.
    void change(Runnable edit) {
        // The edit runs first, so the plan that is saved and synced already holds the change.
        edit.run();
        try {
            // If save throws, sync is skipped and the same message appears. show still rebuilds
            // from the in-memory plan in either case.
            Store.save(this, plan);
            Bell.sync(this, plan);
        } catch (Exception e) {
            issue("Plan kann nicht gespeichert werden.");
        }
        show();
    }

    EditText field(LinearLayout form, String hint, String value) {
        EditText t = new EditText(this);
        t.setHint(hint);
        t.setText(value);
        form.addView(t);
        return t;
    }

    // The editor for a new entry (old is null) or an existing one.
    void edit(Plan.Entry old) {
        // An existing entry is only read here. Saving builds a new Entry n, so Abbrechen or a
        // refusal leaves old untouched.
        Plan.Entry e = old == null ? new Plan.Entry() : old;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        pad(form, 20, 8);
        EditText name = field(form, "Name", e.name);
        EditText note = field(form, "Notiz", e.note);
        RadioGroup kind = new RadioGroup(this);
        RadioButton medicine = new RadioButton(this), date = new RadioButton(this);
        medicine.setText("Medikament");
        date.setText("Termin");
        kind.addView(medicine);
        kind.addView(date);
        // check comes after addView because RadioGroup gives generated ids only to buttons added
        // to it without one.
        kind.check(e.medicine ? medicine.getId() : date.getId());
        form.addView(kind);
        Switch active = new Switch(this);
        active.setText(R.string.active);
        active.setChecked(e.active);
        form.addView(active);
        LinearLayout week = row();
        ToggleButton[] days = new ToggleButton[7];
        for (int i = 0; i < 7; i++) {
            days[i] = new ToggleButton(this);
            days[i].setTextOn(DAYS[i]);
            days[i].setTextOff(DAYS[i]);
            days[i].setChecked((e.days & 1 << i) != 0);
            // Width 0, height -2 (WRAP_CONTENT) and weight 1 split the row into seven equal
            // columns.
            week.addView(days[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        form.addView(week);
        EditText once = field(form, "Einmalig am (JJJJ-MM-TT), leer = wöchentlich", e.once);
        EditText times = field(form, "Zeiten, z. B. 08:00, 20:00", times(e));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive listener is null here and set below. getButton returns the button only
        // after show, and a builder listener would close the dialog even on refusal.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(old == null ? "Neuer Eintrag" : "Eintrag bearbeiten").setView(scroll)
                .setPositiveButton("Speichern", null).setNegativeButton("Abbrechen", null).show();
        // The dialog stays open while the entry is refused.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Copying id, start and firstMinute keeps the replacement the same entry;
            // editsPausesAndDeletes checks that the id survives an edit.
            Plan.Entry n = new Plan.Entry();
            n.id = e.id;
            n.start = e.start;
            n.firstMinute = e.firstMinute;
            // A new entry starts at the current minute of the day, for example 14:30 gives 870.
            // PlanTest.occurs shows that on the start day, slots before that minute do not occur.
            if (old == null) n.firstMinute = LocalTime.now().toSecondOfDay() / 60;
            n.name = name.getText().toString().trim();
            n.note = note.getText().toString().trim();
            n.medicine = medicine.isChecked();
            n.active = active.isChecked();
            n.days = 0;
            // Rebuilt from the toggles: Mo and Mi checked give 1 | 4 = 0b101.
            for (int i = 0; i < 7; i++) if (days[i].isChecked()) n.days |= 1 << i;
            n.once = once.getText().toString().trim();
            // fill may rewrite n.once and set n.times even when it refuses; that only touches n,
            // which is then dropped.
            String refused = fill(n, times.getText().toString());
            if (refused != null) {
                hint(refused);
                return;
            }
            d.dismiss();
            change(() -> {
                // Setting at the old index keeps the entry's place in the list and on screen.
                if (old == null) plan.entries.add(n);
                else plan.entries.set(plan.entries.indexOf(old), n);
            });
        });
    }

    // Reads the times into the entry and returns why it is refused, or null.
    String fill(Plan.Entry n, String clock) {
        // The checks run in the order name, date, times, overlap, and the first failure is the
        // message returned.
        if (n.name.isEmpty()) return "Bitte einen Namen eingeben.";
        try {
            // LocalDate.parse accepts only the ISO form yyyy-MM-dd, so "7.1.2030" throws; toString
            // writes the date back in that form.
            if (!n.once.isEmpty()) n.once = LocalDate.parse(n.once).toString();
        } catch (Exception ex) {
            return "Datum bitte als JJJJ-MM-TT eingeben.";
        }
        TreeSet<Integer> minutes = new TreeSet<>();
        // Commas, semicolons and whitespace all separate times, so "9:30; 08:00" yields "9:30" and
        // "08:00".
        for (String t : clock.split("[,;\\s]+")) {
            // An empty field, or a separator at the start, yields an empty token; such tokens are
            // skipped.
            if (t.isEmpty()) continue;
            // Accepts "9:30", "08:00" and "23:59"; rejects "24:00", "8:5" and "8.30".
            if (!t.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) return "Keine Uhrzeit: " + t;
            String[] hm = t.split(":");
            // "9:30" gives 9 × 60 + 30 = 570. The TreeSet sorts and drops repeats, so "9:30;
            // 08:00, 08:00" becomes {480, 570}.
            minutes.add(Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]));
        }
        if (minutes.isEmpty()) return "Bitte mindestens eine Uhrzeit eingeben.";
        n.times = minutes;
        // The entry being edited is still in this list. editsPausesAndDeletes saves an edit with
        // unchanged name and times, so that entry does not refuse its own replacement.
        for (Plan.Entry x : plan.entries) {
            if (n.overlaps(x)) return "Überschneidet sich mit „" + x.name + "“.";
        }
        return null;
    }
}
