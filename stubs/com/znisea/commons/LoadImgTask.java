// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.znisea.commons.util.BitmapUtil;
import com.znisea.commons.util.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads an image URL into an ImageView off the main thread, cached as a file in MediaUtil's
 * folder, scaled to size and rounded when asked.
 */
public class LoadImgTask {
    private final MediaUtil mediaUtil;

    private LoadImgTask(MediaUtil mediaUtil) {
        this.mediaUtil = mediaUtil;
    }

    public static LoadImgTask getInstance(MediaUtil mediaUtil) {
        return new LoadImgTask(mediaUtil);
    }

    public void setImage(final String url, final ImageView view, final int size, final boolean round) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(mediaUtil.createJpgFilePath("img" + url.hashCode()));
                    if (!file.exists()) {
                        download(url, file);
                    }
                    Bitmap bitmap = BitmapUtil.getCompressedBitmap(size, size, file.getPath());
                    if (bitmap == null) {
                        return;
                    }
                    final Bitmap shown = round ? BitmapUtil.toRoundConner(bitmap, size) : bitmap;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(shown);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void download(String url, File file) throws IOException {
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
