package de.mivatro.sela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

// Finds and works the views that MainActivity builds in code, as a user would.
final class Screen {
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    // The first view, in drawing order, whose text starts with label or whose hint is label.
    static TextView find(View v, String label) {
        TextView found = null;
        if (v instanceof TextView t && (t.getText().toString().startsWith(label)
                || t.getHint() != null && t.getHint().toString().equals(label))) found = t;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            TextView f = find(g.getChildAt(i), label);
            if (f != null && found == null) found = f;
        }
        return found;
    }

    static void click(View root, String label) {
        find(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, String hint, String text) {
        ((EditText) find(root, hint)).setText(text);
    }

    static String text(View v) {
        StringBuilder s = new StringBuilder();
        Start.dump(v, s);
        return s.toString();
    }
}
