package com.torderio.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AppUtils {
    static final String TORDERIO_PACKAGE = "com.appota.torderio";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the TordeRio app's page in the store. */
    public static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TORDERIO_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The game id that the host declares in its manifest's meta-data, else its package name. */
    public static String getDefaultGameId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("com.torderio.android.GameId") != null) {
                return String.valueOf(info.metaData.get("com.torderio.android.GameId"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName();
    }

    public static void writeFile(String packageName, String content, String fileName) {
        writeToFile(content, String.format(StorageUtils.DATA_PATH, packageName) + fileName);
    }

    public static String readFile(String packageName, String fileName) {
        File file = new File(String.format(StorageUtils.DATA_PATH, packageName) + fileName);
        if (!file.exists()) {
            return "";
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void deleteFile(String packageName, String fileName) {
        new File(String.format(StorageUtils.DATA_PATH, packageName) + fileName).delete();
    }

    public static void writeToFile(String content, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Decodes an image value of the SDK's database (a base64-encoded PNG). */
    public static Bitmap toBitmap(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Draws a drawable at its intrinsic size into a new bitmap. */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The player's TordeRio access token, for handing to the TordeRio app; throws when that app is not installed. */
    public static String getAccessToken(Context context) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(TORDERIO_PACKAGE, 0);
        return Session.getInstance().init(context).getAccessToken();
    }
}
