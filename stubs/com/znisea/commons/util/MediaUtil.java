// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture files in a folder of the external storage, and the camera, gallery and crop intents.
 */
public class MediaUtil {
    private final Context context;
    private final File folder;

    private MediaUtil(Context context, String folderName) {
        this.context = context.getApplicationContext();
        folder = new File(Environment.getExternalStorageDirectory(), folderName);
        folder.mkdirs();
    }

    public static MediaUtil getInstance(Context context, String folderName) {
        return new MediaUtil(context, folderName);
    }

    public String createJpgFilePath(String name) {
        return new File(folder, name + ".jpg").getPath();
    }

    public void takePic(Activity activity, int requestCode, String filePath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        activity.startActivityForResult(intent, requestCode);
    }

    public void takeLocalPic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public String getFilePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The crop result is written back into the same Uri.
     */
    public void cropPhoto(Activity activity, int requestCode, Uri uri, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the bitmap as JPEG, at quality 80 when compress is true, else 100.
     */
    public void saveToSd(Bitmap bitmap, File file, boolean compress) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress ? 80 : 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
