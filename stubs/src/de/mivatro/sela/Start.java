/*
 * The start: runs the app under Robolectric, which stands in for the phone, as a launcher does.
 * The host's stand-ins (Host) come first, then MainActivity starts with ACTION_MAIN; what the
 * screen and an open dialog show is printed, and the screen is drawn to target/screen.png.
 */
package de.mivatro.sela;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public final class Start {
    public static void main(String[] args) {
        // Unlike a launcher, this runs the app as one JUnit test, and the exit status is 1 if it
        // fails, else 0.
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) {
            out.append(v instanceof Button ? "[" + t.getText() + "]" : t.getText()).append('\n');
        }
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void start() throws Exception {
            Host.up();
            MainActivity a = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().get();
            // Unlike on a phone, the main looper runs only when told to here, so work posted
            // during start shows only after settle.
            Host.settle();
            View root = a.getWindow().getDecorView();
            StringBuilder out = new StringBuilder("== Bildschirm ==\n");
            dump(root, out);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                out.append("== Dialog: ").append(shadowOf(d).getTitle()).append(" ==\n")
                        .append(shadowOf(d).getMessage()).append('\n');
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                out.append("== Hinweis: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
            System.out.print(out);
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Bild: target/screen.png");
        }
    }
}
