/*
 * Stand-in for the part of the phone's package manager that reads an APK's signer, which fails
 * under Robolectric on SDK 35. getPackageArchiveInfo lets Robolectric's own parser read package,
 * version and minSdk, and with GET_SIGNING_CERTIFICATES adds the signer that the file's JAR
 * signature (apksigner's v1 scheme) verifies: every entry must be signed by the same single
 * certificate, else the archive counts as unsigned and null is returned, as on a phone.
 */
package de.mivatro.sela;

import static org.robolectric.shadow.api.Shadow.extract;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Archive extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo p = super.getPackageArchiveInfo(path, 0);
        if (p == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return p;
        Certificate signer = signer(path);
        if (signer == null) return null;
        try {
            p.signingInfo = signing(new Signature(signer.getEncoded()));
        } catch (Exception e) {
            return null;
        }
        return p;
    }

    static SigningInfo signing(Signature s) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) extract(info)).setSignatures(new Signature[]{s});
        return info;
    }

    // Reading an entry to its end makes JarFile check it against the signature files.
    static Certificate signer(String path) {
        Certificate[] only = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> all = jar.entries(); all.hasMoreElements(); ) {
                JarEntry e = all.nextElement();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    while (in.read(buf) != -1) { }
                }
                Certificate[] c = e.getCertificates();
                if (c == null || c.length != 1 || only != null && !Arrays.equals(c, only)) return null;
                only = c;
            }
        } catch (Exception e) {
            return null;
        }
        return only == null ? null : only[0];
    }
}
