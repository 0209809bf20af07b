/*
 * Checks a signed update manifest, offers the newer version, downloads its APK and hands it to the
 * system installer. check() reads and verifies the manifest on the single background executor,
 * then returns to the UI thread, where resume() shows the prompt and download() fetches the APK.
 * After the download, the APK's metadata and signer are checked against the manifest and the
 * installed app. Either Settings is opened for the install permission, persisting the signed
 * envelope for restore(), or install() launches the installer. SharedPreferences keys
 * "permission", "requested" and "installer" carry that progress across restarts.
 */
package de.mivatro.sela;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Update {
    /**
     * Meta is built only from a payload whose signature decode() has already verified against the
     * bundled key.
     */
    static final class Meta { final String version, hash, changes; final int min, code, size;
        Meta(byte[]b)throws Exception{JSONObject j=new JSONObject(new String(b,StandardCharsets.UTF_8));
            Integrity.require(j.getString("package").equals("de.mivatro.sela")&&j.getString("channel").equals("stable"));
            version=j.getString("version");
            hash=j.getString("sha256");
            changes=j.getString("changes");
            min=j.getInt("minSdk");
            code=j.getInt("code");
            size=j.getInt("bytes");
            // Accepted, for example, is version "2.10.3", a 64-character lowercase hex hash,
            // minSdk 28 or more, and at most 50,000,000 bytes with at most 300 characters of
            // change notes.
            Integrity.require(version.matches("[0-9]+[.][0-9]+[.][0-9]+")&&hash.matches("[a-f0-9]{64}")&&min>=Build.VERSION_CODES.P&&code>0&&size>0&&size<=50000000&&changes.length()<=300);}}

    /**
     * One static worker thread queues every check and download, so they never overlap, even across
     * Update instances.
     */
    static final ExecutorService serial=Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final SharedPreferences state;
    AlertDialog dialog;
    Meta pending;
    String signedEnvelope;
    /**
     * These flags are volatile because the download thread reads them while the UI thread sets
     * them.
     */
    volatile boolean cancelled,dead;
    /**
     * These flags are only read and written on the UI thread and stop a second check, prompt or
     * download from starting.
     */
    boolean checking,busy,offered,waiting;

    Update(MainActivity a){activity=a;state=a.getSharedPreferences("updates",Context.MODE_PRIVATE);}

    HttpsURLConnection connect(String path)throws Exception{
        HttpsURLConnection c=(HttpsURLConnection)new URL("https://updates.vendor.example/"+path).openConnection();
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below just like any
        // other error status.
        c.setInstanceFollowRedirects(false);c.setConnectTimeout(6000);c.setReadTimeout(10000);c.setUseCaches(false);c.setRequestProperty("Accept-Encoding","identity");
        if(c.getResponseCode()!=HttpsURLConnection.HTTP_OK){c.disconnect();throw new IOException();}return c;
    }

    // Reads a stream of less than 16 KiB completely and closes it.
    byte[] small(InputStream input)throws Exception{
        try(InputStream source=input;ByteArrayOutputStream bytes=new ByteArrayOutputStream()){byte[]b=new byte[4096];int n;
            // The running total must stay under 16384, so a stream of exactly 16384 bytes is
            // rejected rather than truncated.
            while((n=source.read(b))!=-1){Integrity.require(bytes.size()+n<16384);bytes.write(b,0,n);}
            return bytes.toByteArray();
        }
    }

    Meta read()throws Exception{HttpsURLConnection c=connect("update.json");
        // The raw envelope is kept so the permission flow can persist it and restore() can verify
        // it again later.
        try{signedEnvelope=new String(small(c.getInputStream()),StandardCharsets.UTF_8);return decode(signedEnvelope);}finally{c.disconnect();}
    }

    Meta decode(String text)throws Exception{JSONObject j=new JSONObject(text);byte[]payload=Base64.getDecoder().decode(j.getString("payload"));
        byte[]key=small(activity.getResources().openRawResource(R.raw.verify));
        // The signature is checked over the still-encoded payload bytes before any manifest field
        // is parsed.
        Integrity.verify(key,payload,Base64.getDecoder().decode(j.getString("signature")));return new Meta(payload);}

    // Continues an update that was waiting for the install permission in the system settings.
    boolean restore(){if(!state.contains("permission"))return false;offered=true;
        // The age window is 1,800,000 ms (30 minutes). A negative age, from a clock set back, is
        // also refused.
        try{String signed=state.getString("permission","");long age=System.currentTimeMillis()-state.getLong("requested",0);
            // The keys are committed away before anything else, so a failing restore is not
            // retried on the next check. Returning true on every path keeps check() from starting
            // a new search.
            Integrity.require(state.edit().remove("permission").remove("requested").commit()&&age>=0&&age<1800000);
            Meta meta=decode(signed);Integrity.require(Integrity.status(installed(),meta.code,meta.min,Build.VERSION.SDK_INT)==1);Integrity.require(ApkProvider.file(activity).isFile());
            if(!activity.getPackageManager().canRequestPackageInstalls()){activity.hint("Installation nicht erlaubt. Unter Info erneut pr\u00fcfen.");return true;}
            // If the activity is hidden, waiting stays set and resume() continues once it becomes
            // visible.
            pending=meta;waiting=true;if(activity.visible)resume();
        }catch(Exception e){activity.hint("Update unter Info erneut pr\u00fcfen.");}return true;}

    long installed()throws Exception{
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).getLongVersionCode();
    }

    void check(boolean manual){
        if(busy||checking||dialog!=null||waiting){if(manual)activity.hint("Pr\u00fcfung oder Update l\u00e4uft bereits.");return;}
        if(restore())return;
        // "installer" holds the version code expected after the last handoff to the installer. A
        // lower installed code means that install did not happen; an automatic check then stops,
        // while a manual one searches again.
        if(state.contains("installer")){try{long now=installed();int until=state.getInt("installer",0);state.edit().remove("installer").apply();
            if(now<until){activity.hint("Update nicht installiert. Unter Info erneut pr\u00fcfen.");if(!manual)return;}
        }catch(Exception e){activity.hint("Installationsstand unbekannt.");return;}}
        // Clearing offered lets resume() show a prompt for this check's result.
        checking=true;offered=false;pending=null;if(manual)activity.hint("Suche nach Updates \u2026");
        serial.execute(()->{
            try{Meta meta=read();int compatibility=Integrity.status(installed(),meta.code,meta.min,Build.VERSION.SDK_INT);
                activity.runOnUiThread(()->{checking=false;if(dead)return;
                    // A status of 1 is offered. Negative means incompatible, and any other value
                    // counts as up to date; only manual checks report those.
                    if(compatibility==1){pending=meta;resume();}else if(manual)activity.hint(compatibility<0?"Nicht kompatibel":"Aktuell");});
            }catch(Exception e){activity.runOnUiThread(()->{checking=false;if(manual&&!dead)activity.hint("Pr\u00fcfung fehlgeschlagen. Pr\u00fcfe deine Verbindung.");});}
        });
    }

    void resume(){if(!activity.visible||dead)return;
        // On return from Settings with the permission granted, installation proceeds directly with
        // the restored pending manifest.
        if(waiting&&activity.getPackageManager().canRequestPackageInstalls()){waiting=false;state.edit().remove("permission").remove("requested").commit();install();return;}
        // offered makes the prompt appear at most once per check, even if resume() runs on every
        // return to the activity.
        if(offered||pending==null||busy||dialog!=null)return;
        offered=true;Meta meta=pending;
        AlertDialog.Builder installPrompt=new AlertDialog.Builder(activity).setIcon(R.drawable.sela)
                .setTitle(activity.getString(R.string.app_name)+" "+meta.version)
                .setMessage(meta.changes+"\n\n"+((meta.size+999)/1000)+" kB \u00b7 Android best\u00e4tigt die Installation.")
                .setPositiveButton("Jetzt aktualisieren",(d,w)->download()).setNegativeButton("Sp\u00e4ter",null);
        // Pressing the positive button starts download(), which replaces dialog with the progress
        // dialog before this prompt's dismissal fires. The identity test keeps that progress
        // dialog reference.
        dialog=installPrompt.create();dialog.setOnDismissListener(d->{if(dialog==d)dialog=null;});dialog.show();
    }

    void validate(File file,Meta meta)throws Exception{
        PackageManager packages=activity.getPackageManager();
        PackageInfo update=packages.getPackageArchiveInfo(file.getPath(),PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current=packages.getPackageInfo(activity.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive's minSdk must equal the manifest's, the device must meet it, the versionName
        // must match, and the manifest code must exceed the installed one.
        Integrity.require(update!=null&&update.applicationInfo!=null&&update.applicationInfo.minSdkVersion==meta.min&&meta.min<=Build.VERSION.SDK_INT
                &&meta.version.equals(update.versionName)&&meta.code>current.getLongVersionCode());
        android.content.pm.Signature[]trusted=current.signingInfo.getApkContentsSigners();
        android.content.pm.Signature[]candidate=update.signingInfo.getApkContentsSigners();
        // Exactly one signer on each side; rotated or multi-signer certificate sets are rejected
        // here.
        Integrity.require(trusted.length==1&&candidate.length==1);
        Integrity.match(activity.getPackageName(),meta.code,update.packageName,update.getLongVersionCode(),trusted[0].toByteArray(),candidate[0].toByteArray());
    }

    void download(){if(busy||pending==null)return;
        // The manifest is captured so the background copy keeps using it even if pending changes
        // later.
        busy=true;cancelled=false;Meta meta=pending;
        ProgressBar progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);activity.pad(progress,20,12);progress.setMax(100);
        dialog=new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)+" wird geladen").setView(progress)
                .setNegativeButton("Abbrechen",(d,w)->cancelled=true).setOnCancelListener(d->cancelled=true).show();
        serial.execute(()->{
            File file=ApkProvider.file(activity);
            try{HttpsURLConnection c=connect("Patient-Meds-"+meta.version+".apk");
                try(InputStream input=c.getInputStream();FileOutputStream output=new FileOutputStream(file)){
                    // The callback runs on the worker thread and posts progress to the UI. Its
                    // cancellation check makes Abbrechen or destroy() end the copy through the
                    // failure path below.
                    Integrity.copy(input,output,meta.size,meta.hash,p->{Integrity.require(!cancelled&&!dead);progress.post(()->progress.setProgress(p));});
                }finally{c.disconnect();}
            }catch(Exception failure){
                // The partial file is deleted on every failure. A cancelled, hidden or destroyed
                // activity gets no error dialog.
                file.delete();activity.runOnUiThread(()->{endProgress();if(dead||!activity.visible||cancelled)return;
                    new AlertDialog.Builder(activity).setTitle("Update nicht m\u00f6glich")
                            .setMessage("Download oder Pr\u00fcfung fehlgeschlagen. Es wurde nichts installiert.")
                            .setPositiveButton("Erneut versuchen",(d,w)->download()).setNegativeButton("Schlie\u00dfen",null).show();});
                return;}
            // Validation reads the completed, closed file, still on the worker thread.
            try{validate(file,meta);Integrity.require(!cancelled&&!dead);
                activity.runOnUiThread(()->{endProgress();if(dead||!activity.visible||cancelled){file.delete();return;}
                    if(!activity.getPackageManager().canRequestPackageInstalls()){
                        new AlertDialog.Builder(activity).setTitle("Installation erlauben")
                                .setMessage("Erlaube "+activity.getString(R.string.app_name)+" in Android, dieses Update zu installieren. Du kannst die Freigabe danach zur\u00fccknehmen.")
                                .setNegativeButton("Abbrechen",null)
                                .setPositiveButton("Einstellungen",(d,w)->{
                                    // The signed envelope is stored, not the parsed Meta, so
                                    // restore() verifies the signature again. commit() writes
                                    // synchronously, before Settings opens.
                                    if(!state.edit().putString("permission",signedEnvelope)
                                            .putLong("requested",System.currentTimeMillis()).commit()){
                                        activity.issue("Update kann nicht gesichert werden.");return;}
                                    waiting=true;
                                    // Request code 81 is recognised by result() when the user
                                    // comes back from Settings.
                                    try{activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",Uri.parse("package:"+activity.getPackageName())),81);
                                    }catch(Exception e){waiting=false;state.edit().remove("permission").remove("requested").apply();activity.issue("Installationsfreigabe nicht verf\u00fcgbar.");}
                                }).show();return;
                    }
                    install();});
            }catch(Exception rejected){file.delete();activity.runOnUiThread(()->{endProgress();
                if(dead||!activity.visible||cancelled)return;
                new AlertDialog.Builder(activity).setTitle("Update nicht m\u00f6glich")
                        .setMessage("Download oder Pr\u00fcfung fehlgeschlagen. Es wurde nichts installiert.")
                        .setPositiveButton("Erneut versuchen",(d,w)->download()).setNegativeButton("Schlie\u00dfen",null).show();});}
        });}

    /**
     * Clears busy and closes whichever dialog is current, so a new check or download may start.
     */
    void endProgress(){busy=false;if(dialog!=null)dialog.dismiss();dialog=null;}

    void install(){File file=ApkProvider.file(activity);
        // Size, hash and signer are checked again because the file may have waited in storage
        // during the permission round trip.
        try{validate(file,pending);
            // Re-checks size and hash of the downloaded file without writing anything.
            try(FileInputStream input=new FileInputStream(file)){
                Integrity.copy(input,new OutputStream(){public void write(int b){}public void write(byte[]b,int o,int l){}},pending.size,pending.hash,p->{});}
            // The expected code is recorded before launching, so result() or the next check() can
            // detect an install that did not happen.
            Integrity.require(state.edit().putInt("installer",pending.code).commit());
            Intent install=new Intent(Intent.ACTION_INSTALL_PACKAGE,ApkProvider.uri(activity)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT,true);
            activity.startActivityForResult(install,82);
        }catch(Exception e){file.delete();activity.issue("Installation gestoppt. Bitte pr\u00fcfe unter Info erneut.");}
    }

    void result(int request,int result){
        // Coming back from Settings without the permission drops the persisted envelope, so
        // restore() will not try again.
        if(request==81&&waiting&&!activity.getPackageManager().canRequestPackageInstalls()){
            waiting=false;state.edit().remove("permission").remove("requested").apply();activity.hint("Installation nicht erlaubt.");}
        // A lower installed code after the installer returns means the update was declined or
        // failed.
        if(request==82){try{if(installed()<state.getInt("installer",0))activity.hint("Update nicht installiert.");
            state.edit().remove("installer").apply();
        }catch(Exception e){activity.hint("Installationsstand unbekannt.");}}}

    /**
     * Sets both flags so UI callbacks quietly stop and a running download stops at its next
     * progress report.
     */
    void destroy(){dead=true;cancelled=true;if(dialog!=null)dialog.dismiss();}
}
