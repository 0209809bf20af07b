/*
 * Draws a fixed flower scene on a 120 by 112 unit grid scaled to the view's size: sky and ground
 * ovals, a stem with two leaves, and either a dark bud or six petals around an orange center,
 * chosen by done, which is set once at construction.
 */
package de.mivatro.sela;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

// A small flower picture: a closed bud, or in full bloom when done.
final class Garden extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean done;

    Garden(Context c, boolean done) { super(c); this.done = done; }
    public Garden(Context c) { this(c, false); }

    void oval(float l, float t, float r, float b, int color, Canvas c) {
        paint.setColor(color);
        c.drawOval(l, t, r, b, paint);
    }

    @Override protected void onDraw(Canvas c) {
        // Scaling first lets every coordinate below stay in the 120 by 112 grid whatever the
        // view's size.
        c.scale(getWidth() / 120f, getHeight() / 112f);
        // sky
        oval(30, 8, 90, 68, 0xffffbf87, c);
        oval(69, 12, 104, 23, 0xfffff8dd, c);
        oval(5, 35, 48, 46, 0xfffff8dd, c);
        // ground
        oval(2, 75, 118, 111, 0xffacd9b3, c);
        oval(27, 87, 104, 108, 0xff79be99, c);
        // stem
        paint.setStrokeWidth(3);
        paint.setColor(0xff174b3c);
        c.drawLine(60, 55, 60, 98, paint);
        // two leaves on the stem
        for (int i = 0; i < 2; i++) {
            // save and restore undo each leaf's rotation about (60, 90), so the second leaf starts
            // unrotated.
            c.save();
            c.rotate(i == 0 ? 40 : -40, 60, 90);
            oval(49, 39, 71, 91, i == 0 ? 0xff176752 : 0xff358360, c);
            c.restore();
        }
        if (done) {
            for (int i = 0; i < 6; i++) {
                // Rotations accumulate: six steps of 60 degrees about (60, 45) spread the petals
                // and total 360, so the center is drawn unrotated.
                c.rotate(60, 60, 45);
                oval(52, 23, 68, 44, 0xfffffcef, c);
            }
            oval(52, 37, 68, 53, 0xffd87943, c);
        } else {
            // the closed bud
            oval(51, 40, 69, 65, 0xff174b3c, c);
        }
    }
}
