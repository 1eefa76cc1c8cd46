package com.torderio.android.core.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
    /** Registers a receiver for this app's own broadcasts only, where the platform (API 33+) can say so. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TORDERIO_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The game id when the server gives none: the host's package name. */
    public static String getDefaultGameId(Context context) {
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
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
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

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int MAX_IMAGE_SIZE = 1024;

    /** A background that shows this colour while pressed. */
    public static Drawable createPressedBackground(int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        return drawable;
    }

    public static void setupButton(View view) {
        view.setFocusable(false);
        view.setSoundEffectsEnabled(true);
    }

    /** The soft input mode of the activity's window (2: always hidden at start). */
    public static int getSoftInputMode(Context context) {
        return ((Activity) context).getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
    }

    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date(millis));
    }

    /** The time of a timestamp in formatTimestamp's form, 0 when it is not one. */
    public static long parseTimestamp(String timestamp) {
        try {
            return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String generateFileName() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The power of two to divide an image's size by so that neither side exceeds 1024 pixels. */
    public static int calculateSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_IMAGE_SIZE || options.outHeight / sampleSize > MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** The bitmap turned upright as the image's EXIF orientation says. */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int degrees;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        }
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Saves a JPEG copy of the bitmap in the SDK's image folder under this name. */
    public static void saveBitmap(String packageName, Bitmap bitmap, String fileName) throws IOException {
        File file = new File(String.format(StorageUtils.IMAGE_PATH, packageName) + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }

    /** The name under which saveBitmap keeps the copy of a media-store image. */
    public static String getFileName(Context context, Uri uri) {
        return "image_" + uri.getLastPathSegment() + ".jpg";
    }

    /** The path of the saved copy of a media-store image, the file that is uploaded. */
    public static String getRealPath(Context context, Uri uri) {
        return String.format(StorageUtils.IMAGE_PATH, context.getPackageName()) + getFileName(context, uri);
    }
}
