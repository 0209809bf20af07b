/*
 * Runs MainActivity's update flow under Robolectric against Server, whose static fields decide
 * what the next check and download return, and tests ApkProvider and Integrity directly. Host.up
 * runs before each test and between rounds, and Host.settle lets pending work finish before the
 * next assertion. Buttons are pressed on the latest AlertDialog, so each step acts on the dialog
 * the step before opened. Results of a manual check come back as toasts; offers and refusals come
 * back as dialogs.
 */
package de.mivatro.sela;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 6 to 8 against the stand-in update server.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before
    public void up() throws Exception {
        Host.up();
    }

    void start() throws Exception {
        // setup runs onCreate, whose automatic check gets its answer during settle.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        Host.settle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int button) throws Exception {
        // Presses a button of the latest dialog, then lets the work it starts finish.
        dialog().getButton(button).performClick();
        Host.settle();
    }

    String manual() throws Exception {
        // Menu item 0 is Info; its positive button starts the manual check, whose answer is read
        // from the latest toast.
        shadowOf(a).clickMenuItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void offersDownloadsAndInstalls() throws Exception {
        start();
        // The automatic check found an offer, shown as a title and release notes.
        assertEquals("Sela 1.0.2", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Kleinere Fehler behoben."));
        press(AlertDialog.BUTTON_POSITIVE); // Jetzt aktualisieren
        // Installs are not allowed yet, so a permission dialog comes before any install.
        assertEquals("Installation erlauben", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE); // Einstellungen
        // The settings screen is started for a result with request code 81, and a "permission" key
        // is stored in the "updates" preferences.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(81, settings.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertTrue(a.getSharedPreferences("updates", 0).contains("permission"));
        c.pause();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming with installs now allowed makes Update start the installer with
        // code 82, on the file ApkProvider serves.
        c.resume();
        ShadowActivity.IntentForResult install = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(82, install.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals(ApkProvider.uri(a), install.intent.getData());
        assertEquals(3, a.getSharedPreferences("updates", 0).getInt("installer", 0));
        // A cancelled install result is reported as a toast.
        shadowOf(a).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Update nicht installiert.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerServesDownload() throws Exception {
        // Registers the provider under its authority so the content resolver can reach it.
        Robolectric.setupContentProvider(ApkProvider.class, "de.mivatro.sela.updates");
        byte[] apk = Files.readAllBytes(Server.apk.toPath());
        Context app = RuntimeEnvironment.getApplication();
        Files.write(ApkProvider.file(app).toPath(), apk);
        ContentResolver r = app.getContentResolver();
        try (InputStream in = r.openInputStream(ApkProvider.uri(app))) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        try (Cursor q = r.query(ApkProvider.uri(app), null, null, null, null)) {
            // The query reports the served file's display name and its size in bytes.
            q.moveToFirst();
            assertEquals("Mias-Meds.apk", q.getString(q.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, q.getLong(q.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Writing is refused; any other path is refused for reading, and querying it gives null.
        assertThrows(FileNotFoundException.class, () -> r.openOutputStream(ApkProvider.uri(app)));
        Uri other = Uri.parse("content://de.mivatro.sela.updates/schedule");
        assertThrows(FileNotFoundException.class, () -> r.openInputStream(other));
        assertEquals(null, r.query(other, null, null, null, null));
    }

    @Test
    public void manualCheckHints() throws Exception {
        // With code 2 there is nothing to offer, so the manual check answers "Aktuell".
        Server.code = 2;
        start();
        assertEquals("Aktuell", manual());
        // Each Server change alters the next manual answer; a failed check and an unreachable
        // server give the same hint.
        Server.min = 99;
        assertEquals("Nicht kompatibel", manual());
        Server.min = null;
        Server.forged = true;
        assertEquals("Prüfung fehlgeschlagen. Prüfe deine Verbindung.", manual());
        Server.down();
        assertEquals("Prüfung fehlgeschlagen. Prüfe deine Verbindung.", manual());
    }

    @Test
    public void refusedDownloads() throws Exception {
        // Two rounds: first Server.hash is replaced, then the announced size is one byte more than
        // the file. Each time, accepting the offer ends in "Update nicht möglich" and no
        // downloaded file stays behind.
        for (int i = 0; i < 2; i++) {
            if (i == 0) Server.hash = "0".repeat(64);
            else Server.bytes = Files.size(Server.apk.toPath()) + 1;
            start();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Update nicht möglich", shadowOf(dialog()).getTitle().toString());
            assertFalse(ApkProvider.file(a).exists());
            // Destroying the activity and calling Host.up lets the next round start fresh.
            c.destroy();
            Host.up();
        }
        // a signer other than the installed app's
        Server.apk = new java.io.File("target/update.unsigned");
        try {
            start();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Update nicht möglich", shadowOf(dialog()).getTitle().toString());
            assertFalse(ApkProvider.file(a).exists());
        } finally {
            // Restored in finally, so later tests use the usual file even if an assertion fails.
            Server.apk = new java.io.File("target/update.apk");
        }
    }

    @Test
    public void integrityRefusals() throws Exception {
        // The hash of the four bytes is computed here, so only the size argument differs between
        // the calls below.
        byte[] data = "1234".getBytes();
        String hash = Integrity.hex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
        Integrity.Monitor none = p -> { };
        // Size 4 with the matching hash copies without error; sizes 3 and 0 throw IOException.
        Integrity.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 4, hash, none);
        assertThrows(IOException.class, () -> Integrity.copy(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), 3, hash, none));
        assertThrows(IOException.class, () -> Integrity.copy(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), 0, hash, none));
        assertThrows(IOException.class, () -> Integrity.match("a", 1, "a", 1, new byte[0], new byte[0]));
        assertEquals(-1, Integrity.status(2, 3, 30, 29));
        assertEquals(0, Integrity.status(3, 3, 28, 35));
    }
}
