package com.lenovo.android.calendar.birthday;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoFileUtils {
    
    /**
     * Crop extras: a square 1:1 crop scaled to dimension by dimension pixels, written to uri.
     */
    public static void putCropExtras(Intent intent, Uri uri, int dimension) {
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", dimension);
        intent.putExtra("outputY", dimension);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    }

    /*
     * Returns a path for the file in the "tmp" folder of the external cache dir,
     * creating the folder if needed.
     */
    public static String getCachePath(Context context, String fileName) {
        
        File dir = new File(context.getExternalCacheDir() + "/tmp");
        // The mkdirs result is not checked; the path is returned either way.
        dir.mkdirs();
       
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }
    
    /**
     * Resolved once, when the class loads.
     */
    private final static String PHOTO_DIR = Environment.getExternalStorageDirectory() 
            + "/DCIM/Camera";
    public static String getPhotoPath(String fileName) {
        
        File dir = new File(PHOTO_DIR);
        dir.mkdirs();
        
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }
    
    /**
     * Create a photo file name
     * with Format : "CalendarBirthdayPhoto-IMG_" + yyyyMMddHHmmssSSS + ".jpg"
     * @return the file name
     */
    public static String createPhotoFileName() {
        //Get current time and date
        Date date = new Date(System.currentTimeMillis());
        // IMG in quotes is literal text. The name is CalendarBirthdayPhoto-IMG_ followed by 17
        // digits at millisecond resolution, so calls in the same millisecond give the same name.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMddHHmmssSSS");
        String filename = "CalendarBirthdayPhoto-" + format.format(date);
        filename += ".jpg";
        return filename;
    }
}
