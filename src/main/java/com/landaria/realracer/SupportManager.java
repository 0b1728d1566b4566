/*
 * Collects diagnostic text about the last connected device, the app and the phone, writes it to a
 * cache file, packs it into a password-protected zip and hands that zip to an installed mail app.
 * contactTechnicalSupport builds the report and archive, then passes the zip path to sendEmail.
 * sendEmail finds a mail handler and asks buildEmailIntent for a send intent aimed at it. Any
 * failure along this path ends in the same no-mail-client dialog and a false result.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.ArraySet;

import androidx.core.content.FileProvider;

import com.landaria.kbvandroid.KbvManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class SupportManager {
    private static final String TAG = "SupportManager";

    // Rate limiting of support requests; currently disabled
    private static final boolean LIMIT_SUPPORT_CALLS = false;
    private static final int CONTACT_SUPPORT_LIMIT_CALLS = 5;
    /**
     * Evaluates to 3,600,000 ms, which is one hour.
     */
    private static final int CONTACT_SUPPORT_LIMIT_DURATION_MS = 1 * 60 * 60 * 1000;
    private static final String CONTACT_SUPPORT_TIMESTAMPS_KEY = "CONTACT_SUPPORT_TIMESTAMPS_KEY";

    /**
     * Address support requests are sent to
     */
    private static final String SUPPORT_TARGET_EMAIL_ADDRESS = "support@support-desk.example";


    /**
     * Method used to contact the support email.
     *
     * @param context The calling activity context.
     * @return true if contact was successful, false otherwise.
     */
    static boolean contactTechnicalSupport(Activity context) {
        // The stored timestamps are read but unused while rate limiting is disabled
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> savedTimestamps = sharedPrefs.getStringSet(CONTACT_SUPPORT_TIMESTAMPS_KEY, new ArraySet<String>());
        Set<String> recentTimestamps = new ArraySet<>();
        long currentTimestamp = System.currentTimeMillis();

        // Every report line ends in \r\n, so the text file reads line by line in common mail and
        // text viewers.
        String attachments = "";
        ArrayList<String> attachmentFiles;

        try {
            String lastDeviceInfo = KbvManager.getInstance().getLastDeviceInfoString();
            // A missing or empty info string still yields a labelled line, so the field is always
            // present in the report.
            if (lastDeviceInfo == null || lastDeviceInfo.length() == 0) {
                attachments += "Last device info: No previous device info\r\n";
            } else {
                attachments += "Last device info: " + String.format("%s\r\n", lastDeviceInfo);
            }
            attachments += String.format("Last devices found: %d\r\n", KbvManager.getInstance().getLastKbvDevicesFound());
            attachments += String.format("Last error code: %d\r\n", KbvManager.getInstance().getLastKbvError());
            attachments += String.format("App package: %s\r\n", context.getPackageName());

            int versionCode;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // -1 marks a failed package lookup in the report, where a real version code would
                // be positive.
                versionCode = -1;
            }

            attachments += String.format("App version: %d\r\n", versionCode);
            attachments += String.format("Android version: API=%d, release=%s, ABI=%s\r\n", Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.CPU_ABI);
            attachments += String.format("Device: %s\r\n", Tools.getDeviceName());

            // Both the text file and the zip have fixed names in the cache directory, so each call
            // overwrites the previous report.
            File attachmentFile = new File(context.getCacheDir().getPath() + "/debug-info.txt");
            try (FileWriter fw = new FileWriter(attachmentFile)) {
                fw.write(attachments);
            }

            String zipPath = context.getCacheDir().getPath() + "/debug-info.zip";
            // The old archive is removed first so the new entry goes into a fresh zip instead of
            // being added to an earlier one.
            new File(zipPath).delete();

            ZipFile sourceZip = new ZipFile(zipPath);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // Standard zip encryption with the password set below, so whoever reads the report
            // needs that password to open it.
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);

            zipParameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            // Sets the entry name inside the archive to the plain file name instead of the full
            // cache path.
            zipParameters.setFileNameInZip("debug-info.txt");

            sourceZip.addFile(attachmentFile, zipParameters);

            attachmentFiles = new ArrayList<>();
            attachmentFiles.add(zipPath);
        } catch (Exception e) {
            doNoMailClientError(context);
            return false;
        }

        // The subject and body are fixed; the user types the query into the mail app.
        return sendEmail(context, "Real Racer Android Support", "Please type your support query here.", attachmentFiles);
    }


    private static boolean sendEmail(final Activity context, final String subjectText, final String bodyText, final ArrayList<String> optAttachmentPaths) {
        try {
            PackageManager pm = context.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            // SENDTO with a mailto URI is used only to find apps that handle email; the real
            // recipient is set in buildEmailIntent.
            intent.setData(Uri.parse("mailto:someone@mail.example"));
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            if ((resolveInfos != null) && (resolveInfos.size() > 0)) {
                // The first resolved handler is used directly, so no chooser appears even when
                // several mail apps are installed.
                Intent emailIntent = buildEmailIntent(context, resolveInfos.get(0), subjectText, bodyText, optAttachmentPaths);
                context.startActivity(emailIntent);
                return true;
            } else {
                doNoMailClientError(context);
                return false;
            }
        } catch (Exception e) {
            doNoMailClientError(context);
            return false;
        }
    }

    private static void doNoMailClientError(Activity context) {
        // A null action means tapping OK only closes the dialog.
        Tools.drawOkButtonDialog(context, null, context.getString(R.string.support_no_mail_client), null);
    }

    /**
     * Method builds a standard email intent to use to send an email from the device.
     *
     * @return The configured intent, or null if it could not be built.
     */
    private static Intent buildEmailIntent(Activity activity, ResolveInfo resolveInfo, final String subjectText, final String bodyText, final ArrayList<String> optAttachmentPaths) {
        // ACTION_SEND_MULTIPLE is used so the attachment file URIs can be passed to the mail app
        Intent emailIntent = null;

        try {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // EXTRA_EMAIL takes a String array of recipients, even for a single address.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {SUPPORT_TARGET_EMAIL_ADDRESS});
            // Null subject or body become empty strings, so the extras are never null.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, (subjectText == null)?"":subjectText);
            emailIntent.putExtra(Intent.EXTRA_TEXT, (bodyText == null)?"":bodyText);
            if ((optAttachmentPaths != null) && (optAttachmentPaths.size() > 0)) {
                ArrayList<Uri> attachmentUris = new ArrayList<>();
                for (String path : optAttachmentPaths) {
                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie in one of its configured paths; otherwise getUriForFile throws and
                    // this method returns null.
                    Uri uri = FileProvider.getUriForFile(activity, "com.landaria.realracer.fileProvider", new File(path));
                    attachmentUris.add(uri);
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
            }
            // Pins the intent to the activity found by the SENDTO query, so the multi-attachment
            // send goes straight to that mail app.
            emailIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            return emailIntent;
        } catch (Exception ignore) {
            return null;
        }
    }
}
