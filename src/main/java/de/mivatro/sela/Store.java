/*
 * Persists a Plan as AES-GCM encrypted JSON in an AtomicFile under the no-backup directory. save
 * serialises the entries and the three state maps, encrypts with a keystore key it creates on
 * first use, writes the 12-byte IV followed by the ciphertext and reads the file back to confirm
 * it. read reverses this, returning an empty plan when no file exists and throwing when the file
 * or key cannot be read.
 */
package de.mivatro.sela;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

// The plan is kept in the app's no-backup directory, encrypted with an
// AES key from the Android keystore.
final class Store {
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before lookups; the Android keystore takes null here.
        ks.load(null);
        if (ks.containsAlias("sela.v1")) {
            return (SecretKey) ks.getKey("sela.v1", null);
        }
        // Reading must not create a key, since a fresh key could not decrypt existing data, so a
        // missing alias is an error.
        if (!create) throw new GeneralSecurityException();
        KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder("sela.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    static AtomicFile file(Context c) {
        return new AtomicFile(new File(c.getNoBackupFilesDir(), "schedule"));
    }

    static Plan read(Context c) throws Exception {
        AtomicFile f = file(c);
        Plan plan = new Plan();
        // The .bak file counts because AtomicFile reads from it after an interrupted write; only
        // with neither file present is the plan new and empty.
        if (!f.getBaseFile().exists()
                && !new File(f.getBaseFile() + ".bak").exists()) return plan;
        byte[] data = f.readFully();
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the GCM IV and the tag is 128 bits; doFinal throws when data or
        // tag do not match, so a damaged file fails instead of loading partly.
        ci.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, data, 0, 12));
        JSONObject o = new JSONObject(new String(
                ci.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        JSONArray list = o.getJSONArray("entries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            Plan.Entry en = new Plan.Entry();
            // getString, getInt and getBoolean throw on a missing key, so one incomplete entry
            // fails the whole read.
            en.id = e.getString("id");
            en.name = e.getString("name");
            en.note = e.getString("note");
            en.days = e.getInt("days");
            en.medicine = e.getBoolean("med");
            en.active = e.getBoolean("active");
            en.once = e.getString("once");
            en.start = LocalDate.parse(e.getString("start"));
            en.firstMinute = e.getInt("first");
            JSONArray t = e.getJSONArray("times");
            for (int j = 0; j < t.length(); j++) en.times.add(t.getInt(j));
            plan.entries.add(en);
        }
        load(o.getJSONObject("sent"), plan.sent);
        load(o.getJSONObject("snooze"), plan.snooze);
        load(o.getJSONObject("marked"), plan.marked);
        return plan;
    }

    static void load(JSONObject from, Map<String, Long> into) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.getLong(k));
        }
    }

    static void save(Context c, Plan plan) throws Exception {
        JSONArray list = new JSONArray();
        for (Plan.Entry e : plan.entries) {
            list.put(new JSONObject()
                    .put("id", e.id).put("name", e.name)
                    .put("note", e.note)
                    .put("days", e.days).put("med", e.medicine)
                    .put("active", e.active).put("once", e.once)
                    .put("start", e.start.toString()).put("first", e.firstMinute)
                    .put("times", new JSONArray(e.times)));
        }
        JSONObject o = new JSONObject()
                .put("entries", list)
                .put("sent", new JSONObject(plan.sent))
                .put("snooze", new JSONObject(plan.snooze))
                .put("marked", new JSONObject(plan.marked));
        byte[] raw = o.toString().getBytes(StandardCharsets.UTF_8);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for this encryption, fetched below with
        // getIV.
        ci.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] data = ci.doFinal(raw);
        AtomicFile f = file(c);
        FileOutputStream out = f.startWrite();
        try {
            out.write(ci.getIV());
            out.write(data);
            // Syncing flushes to disk before finishWrite replaces the old file.
            out.getFD().sync();
            f.finishWrite(out);
        } catch (Exception e) {
            // failWrite discards the partial file and keeps the previous one.
            f.failWrite(out);
            throw e;
        }
        // read the file back, it must hold exactly what was written
        byte[] check = f.readFully();
        // Bytes from offset 12 must equal the ciphertext; copyOfRange pads a shorter file with
        // zeros, so a short file fails this comparison.
        if (!Arrays.equals(data, Arrays.copyOfRange(
                check, 12, data.length + 12))) {
            throw new IOException();
        }
    }
}
