/*
 * Stand-in for the vendor's update server, which cannot be had here: an HTTPS server on this
 * machine (127.0.0.1:443 with the certificate of stubs/server.p12; the JVM reaches it as
 * updates.vendor.example through stubs/hosts and the trust store stubs/trust.p12) offering one
 * APK. On each request it builds update.json from that file: package, version, code and minSdk
 * as aapt reads them, sha256 and size of the file, the change notes, signed SHA256withRSA with
 * stubs/update.key (PEM). The file itself is served as Patient-Meds-<version>.apk. Tests may
 * announce another code, minSdk, hash or size, or forge the signature, as a broken server would.
 */
package de.mivatro.sela;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class Server {
    static HttpsServer http;
    static File apk = new File("target/update.apk");
    static String changes, hash; // hash null: the file's own
    static Integer code, min;    // null: as the APK says
    static long bytes;           // 0: the file's own size
    static boolean forged;

    // Starts the server if needed and takes back what a test changed.
    static void up() throws Exception {
        changes = "Kleinere Fehler behoben.";
        hash = null;
        code = min = null;
        bytes = 0;
        forged = false;
        if (http != null) return;
        char[] pass = "sela-stub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", Server::answer);
        s.start();
        http = s;
    }

    static void down() {
        if (http != null) http.stop(0);
        http = null;
    }

    // What aapt reads from the APK's manifest.
    static String badging() throws Exception {
        Process p = new ProcessBuilder("aapt2", "dump", "badging", apk.getPath()).start();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String badging, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(badging);
        if (!m.find()) throw new IllegalStateException(pattern);
        return m.group(1);
    }

    static String json(String badging, byte[] file) throws Exception {
        JSONObject o = new JSONObject()
                .put("package", field(badging, "package: name='([^']*)'"))
                .put("channel", "stable")
                .put("version", field(badging, "versionName='([^']*)'"))
                .put("sha256", hash != null ? hash : Integrity.hex(
                        MessageDigest.getInstance("SHA-256").digest(file)))
                .put("changes", changes)
                .put("minSdk", min != null ? min
                        : Integer.parseInt(field(badging, "sdkVersion:'([0-9]+)'")))
                .put("code", code != null ? code
                        : Integer.parseInt(field(badging, "versionCode='([0-9]+)'")))
                .put("bytes", bytes != 0 ? bytes : file.length);
        byte[] payload = o.toString().getBytes(StandardCharsets.UTF_8);
        Signature sig = Signature.getInstance("SHA256withRSA");
        // The key is PKCS#8 in PEM: Base64 between the BEGIN and END lines.
        String pem = Files.readString(new File("stubs/update.key").toPath())
                .replaceAll("-----[A-Z ]+-----", "");
        sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem))));
        sig.update(payload);
        byte[] signature = sig.sign();
        if (forged) signature[0] ^= 1;
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature)).toString();
    }

    static void answer(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), badging = badging();
            byte[] file = Files.readAllBytes(apk.toPath()), body = null;
            if (path.equals("/update.json")) {
                body = json(badging, file).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/Patient-Meds-"
                    + field(badging, "versionName='([^']*)'") + ".apk")) {
                body = file;
            }
            if (body == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }
}
