/*
 * Holds the checks applied to an update: RSA signature verification, a copy checked for size and
 * SHA-256 that reports progress, a comparison of the expected name, version code and signing bytes
 * with the archive's, and a version ranking. Each check goes through require, which throws
 * IOException on failure.
 */
package de.mivatro.sela;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

final class Integrity {
    // fails loudly by throwing, never by returning a default value
    static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException();
    }

    // Throws unless sig is a valid signature of data under the given key.
    static void verify(byte[] key, byte[] data, byte[] sig)
            throws Exception {
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(key)));
        v.update(data);
        require(v.verify(sig));
    }

    static String hex(byte[] hash) {
        StringBuilder s = new StringBuilder();
        for (byte b : hash) {
            // Masking with 255 stops negative bytes from sign-extending, so -1 prints as ff and
            // each byte gives exactly two hex digits.
            s.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return s.toString();
    }

    // Copies a bounded stream while hashing it, then checks size and hash.
    static void copy(InputStream in, OutputStream out, long size,
                     String sha256, Monitor monitor) throws Exception {
        // Sizes outside 1 to 50,000,000 bytes are refused before anything is read; a zero size
        // would also divide by zero in the progress step.
        require(size > 0 && size <= 50_000_000);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[32 << 10];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            total += n;
            // Fails as soon as the stream runs past the declared size, before the extra bytes are
            // written.
            require(total <= size);
            digest.update(buf, 0, n);
            out.write(buf, 0, n);
            // With size 65536, after 16384 bytes progress is 100 * 16384 / 65536 = 25; an
            // IOException thrown by the monitor ends the copy.
            monitor.progress((int) (100 * total / size));
        }
        require(total == size && hex(digest.digest()).equals(sha256));
    }

    static void match(String name, long code, String apkName, long apkCode,
                      byte[] signing, byte[] apkSigning) throws Exception {
        require(name.equals(apkName) && code == apkCode
                && signing.length > 0 && Arrays.equals(signing, apkSigning));
    }

    // -1 when minSdk is above sdk, 1 when offered is above installed, else 0
    static int status(long installed, long offered, int minSdk, int sdk) {
        // An unmet minSdk outranks a newer code: status(2, 3, 2, 1) returns -1 although 3 > 2.
        if (minSdk > sdk) return -1;
        return offered > installed ? 1 : 0;
    }

    interface Monitor {
        void progress(int percent) throws IOException;
    }
}
