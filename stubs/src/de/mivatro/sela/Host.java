/*
 * The host's part of the start and the tests, standing in for what a phone has before the app
 * runs: the keystore (KeyStand), the app installed with the signing certificate of
 * stubs/server.p12, with which the update APK is signed too, and the vendor's update server
 * (Server). settle lets Update's background work and the UI messages it posts run to the end.
 */
package de.mivatro.sela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.robolectric.RuntimeEnvironment;

final class Host {
    static void up() throws Exception {
        KeyStand.install();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            ks.load(in, "sela-stub".toCharArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo p = pm.getPackageInfo(app.getPackageName(), 0);
        p.signingInfo = Archive.signing(new Signature(ks.getCertificate("server").getEncoded()));
        shadowOf(pm).installPackage(p);
        Server.up();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            Update.serial.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
