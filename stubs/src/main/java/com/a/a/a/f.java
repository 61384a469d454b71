package com.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image-chooser library that the note editor calls under these short names (no
 * registry serves it). Type 291 picks an image from the gallery, type 294 takes one with the
 * camera; the result is copied into a folder of external storage, with a thumbnail when asked,
 * and both paths go to the listener.
 */
public class f {
    private static final int THUMBNAIL_SIZE = 160;

    private final Activity activity;
    private final int type;
    private final File folder;
    private final boolean thumbnails;
    private e listener;
    private String mediaPath;

    public f(Activity activity, int type, String folderName, boolean thumbnails) {
        this.activity = activity;
        this.type = type;
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
        this.thumbnails = thumbnails;
    }

    /** Sets the listener that gets the chosen image. */
    public void a(e listener) {
        this.listener = listener;
    }

    /** Restores the camera picture's path after the activity was recreated. */
    public void a(String path) {
        mediaPath = path;
    }

    /** Starts the gallery or the camera; returns the path that a camera picture is saved to. */
    public String b() {
        Intent intent;
        if (type == 291) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            mediaPath = null;
        } else if (type == 294) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mediaPath = newFile(".jpg").getPath();
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        activity.startActivityForResult(intent, type);
        return mediaPath;
    }

    /** Takes the gallery's or camera's result: copies the image and hands on its paths. */
    public void a(int requestCode, Intent data) {
        try {
            File image;
            if (data != null && data.getData() != null) {
                image = requestCode == 294 && mediaPath != null ? new File(mediaPath) : newFile(".jpg");
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                if (in == null) {
                    throw new IOException("Cannot read " + data.getData());
                }
                try {
                    copy(in, image);
                } finally {
                    in.close();
                }
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                image = mediaPath != null ? new File(mediaPath) : newFile(".jpg");
                write((Bitmap) data.getExtras().get("data"), image);
            } else {
                listener.a("No image was chosen");
                return;
            }
            listener.a(new b_2(image.getPath(), thumbnails ? thumbnail(image) : image.getPath()));
        } catch (IOException ex) {
            listener.a(ex.getMessage());
        }
    }

    private File newFile(String suffix) {
        folder.mkdirs();
        return new File(folder, System.currentTimeMillis() + suffix);
    }

    /** A copy scaled down to at most THUMBNAIL_SIZE pixels a side, or the image itself if it can't be read. */
    private String thumbnail(File image) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
        if (bitmap == null) {
            return image.getPath();
        }
        String name = image.getName();
        int dot = name.lastIndexOf('.');
        File thumb = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + "_thumb.jpg");
        write(bitmap, thumb);
        return thumb.getPath();
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
