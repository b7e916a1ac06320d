package com.minenor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = "FUCK";

    /** Folder where the camera captures of ProfileActivity and SignUpFirstFragment go. */
    private static final String TEMP_FOLDER = "/tmp_lollipop/";

    /**
     * Flag emoji for a country given by its ISO code ("ES") or its name ("Spain"); a globe for
     * "world"; "" when the country is not known.
     */
    public static String getEmojiFlag(String country) {
        if (country == null) {
            return "";
        }
        if ("world".equalsIgnoreCase(country)) {
            return new String(Character.toChars(0x1F30D));
        }
        String code = country.trim().toUpperCase(Locale.US);
        if (!code.matches("[A-Z]{2}")) {
            code = null;
            for (String iso : Locale.getISOCountries()) {
                Locale locale = new Locale("", iso);
                if (country.equalsIgnoreCase(locale.getDisplayCountry(Locale.ENGLISH))
                        || country.equalsIgnoreCase(locale.getDisplayCountry())) {
                    code = iso;
                    break;
                }
            }
            if (code == null) {
                return "";
            }
        }
        // Each letter maps to its regional indicator symbol
        return new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
    }

    /**
     * Path of a local file holding the picked image: the file itself for file and media store
     * Uris, else a copy in the cache folder. Null when the Uri cannot be read.
     */
    public static String getLocalPathGivenUriAndContext(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, TAG, "--->getLocalPathGivenUriAndContext query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File copy = new File(context.getCacheDir(), "picked_image.jpg");
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "--->getLocalPathGivenUriAndContext copy: " + e);
            return null;
        }
    }

    /** Deletes the camera captures left in the temporary folder. */
    public static void clearTempImages() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_FOLDER);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    Crashlytics.log(Log.WARN, TAG, "--->clearTempImages could not delete " + file);
                }
            }
        }
    }
}
