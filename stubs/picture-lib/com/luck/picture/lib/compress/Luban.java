/*
 * Stand-in for PictureSelector's Luban compressor, a library that no registry reached here serves.
 * Only the builder calls that ReleaseService makes. launch() writes each picture over ignoreBy KB
 * as a JPEG at the set quality and sets its compress path; smaller ones are left as they are.
 */
package com.luck.picture.lib.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Luban {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<LocalMedia> mediaList;
    private int ignoreBy;
    private int quality;
    private String targetDir = "";
    private String newFileName = "";
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban loadMediaData(List<LocalMedia> mediaList) {
        this.mediaList = mediaList;
        return this;
    }

    /** Pictures of at most this many KB are not compressed. */
    public Luban ignoreBy(int kb) {
        this.ignoreBy = kb;
        return this;
    }

    /** Taken for the caller's chain; it changes nothing in this stand-in. */
    public Luban isCamera(boolean camera) {
        return this;
    }

    public Luban setCompressQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** "" writes into the app's cache folder. */
    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    /** Taken for the caller's chain; this stand-in always writes JPEG. */
    public Luban setFocusAlpha(boolean focusAlpha) {
        return this;
    }

    /** "" gives each compressed file a new name. */
    public Luban setNewCompressFileName(String newFileName) {
        this.newFileName = newFileName;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        mainHandler.post(listener::onStart);
        new Thread(() -> {
            try {
                for (LocalMedia media : mediaList) {
                    compress(media);
                }
                mainHandler.post(() -> listener.onSuccess(mediaList));
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> listener.onError(e));
            }
        }).start();
    }

    private void compress(LocalMedia media) throws IOException {
        String path = media.getPath();
        byte[] bytes;
        try (InputStream in = path.startsWith("content:")
                ? context.getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path)) {
            bytes = in.readAllBytes();
        }
        if (bytes.length <= ignoreBy * 1024L) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not a picture: " + path);
        }
        File dir = targetDir.isEmpty() ? context.getCacheDir() : new File(targetDir);
        File out = newFileName.isEmpty() ? File.createTempFile("luban", ".jpg", dir) : new File(dir, newFileName);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        media.setCompressPath(out.getPath());
    }
}
