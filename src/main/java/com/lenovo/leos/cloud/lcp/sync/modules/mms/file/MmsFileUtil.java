/*
 * Manages the app's MMS storage tree under the Context files directory. Part files are written
 * into mms/<key>/, such a key directory can be zipped into mms/tmp, and the whole tree can be
 * deleted. setContext must be called before any method that reaches getMmsDir, because that method
 * dereferences the static Context. ensureDirectory and ensureFile create missing paths and throw
 * IOException when they can't; ZipUtil relies on them too.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.file;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class MmsFileUtil {
    private static Context context = null ;


    /**
     * Only the first non-null argument is stored; later calls are ignored.
     */
    public static void setContext(Context context) {
        if (MmsFileUtil.context == null) {
            MmsFileUtil.context = context;
        }
    }

    /**
     * Writes the stream to mms/<key>/<fullname>, creating the directory and file first. The
     * FileOutputStream truncates any existing content.
     */
    public static void saveStream(String key, String fullname, InputStream is) throws IOException {
        String storageDir = getMmsDir();
        File directory = new File(storageDir + key);
        ensureDirectory(directory);
        File partFile = new File(directory, fullname);
        ensureFile(partFile);
        FileOutputStream partFos = new FileOutputStream(partFile);
        try {
            IoUtil.copy(is, partFos, false);
        } finally {
            IoUtil.closeQuietly(partFos);
        }
    }

    public static void writeTextFile(String key, String fullname, String text, String extras) throws IOException {
        String storageDir = getMmsDir();
        File directory = new File(storageDir + key);
        ensureDirectory(directory);
        File partFile = new File(directory, fullname);
        ensureFile(partFile);
        Writer writer = null ;
        BufferedWriter bufferWriter = null;
        try {
            writer = WriterUtil.createWriter(new FileOutputStream(partFile));
            bufferWriter = new BufferedWriter(writer);
            // For any name containing "smil", extras goes first, then a line break, then text.
            // Other names get text alone.
            if (fullname.contains("smil")) {
                bufferWriter.write(extras);
                bufferWriter.newLine();
                bufferWriter.write(text);
            } else {
                bufferWriter.write(text);
            }
            bufferWriter.flush();
        } catch (Exception e) {
            Log.e("MmsFileUtil", " putTempFile Exception", e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }finally
        {
            IoUtil.closeQuietly(bufferWriter,writer);
        }
    }

    public static String getMmsDir() {
        // The trailing slash lets callers append a key directly, e.g. key "42" gives
        // ".../files/mms/42".
        return context.getFilesDir().getAbsolutePath()+"/mms/";
    }

    public static String zipPduDirectory(int pduId, String zipname) throws IOException {
        // A pduId of 42 zips the directory mms/42.
        return zipDirectory("" + pduId, zipname);
    }

    public static String zipDirectory(String key, String zipname) throws IOException {
        String storageDir = getMmsDir();
        File pduIdNamedDirectory = new File(storageDir + key);
        // An IOException-type FileNotFoundException is thrown when the key directory is missing,
        // before any zip file is created.
        if (!pduIdNamedDirectory.exists()) {
            throw new FileNotFoundException();
        }
        String baseDir = pduIdNamedDirectory.getAbsolutePath();
        // The archive goes under mms/tmp, and its absolute path is returned to the caller.
        String zipFilePath = storageDir + File.separator + "tmp" + File.separator + zipname;
        File objFile = new File(zipFilePath);
        File objParentFile = objFile.getParentFile();
        ensureDirectory(objParentFile);
        ZipUtil manager = new ZipUtil();
        manager.zipDir(baseDir, zipFilePath);
        return zipFilePath;
    }


    /**
     * Returns false when the mms directory is absent or its final deletion fails.
     */
    public static boolean deleteMmsCacheDir() {
        boolean b = false;
        try {
            String storageDir = getMmsDir();
            File directory = new File(storageDir);
            if (directory.exists()) {
                b = deleteRecursively(directory);
            }
        } catch (FileNotFoundException e) {
            Log.e("MmsFileUtil", " deleteMmsCacheDir FileNotFoundException", e);
        }
        return b;
    }

    /**
     * Child deletion results are ignored; only deleting dir itself decides the result, and that
     * fails if any child survived. listFiles gives null for a plain file, so a file passed here is
     * simply deleted.
     */
    public static boolean deleteRecursively(File dir) throws FileNotFoundException {
        File[] children = dir.listFiles();
        boolean success;
        if (children == null || children.length == 0) {
            success = dir.delete();
        } else {
            for (File aChildren : children) {
                if (aChildren.isFile()) {
                    aChildren.delete();
                } else if (aChildren.isDirectory()) {
                    deleteRecursively(aChildren);
                }
            }
            success = dir.delete();
        }
        return success;
    }

    public static String getTmpDir() throws FileNotFoundException {
        // No trailing separator is added, so getTmpFile with address "123" and date "456" yields
        // ".../mms/tmp123/456".
        return getMmsDir() + "tmp";
    }

    /**
     * The file and its parents are created when missing; an existing file is returned unchanged.
     */
    public static File getTmpFile(RequestMmsEntity result) throws IOException {
        File tmpFile;
        tmpFile = new File(getTmpDir() + result.getAddress()+File.separator + result.getDate());
        if (!tmpFile.exists()) {
            ensureFile(tmpFile);
        }
        return tmpFile;
    }

    public static void ensureDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            boolean success = directory.mkdirs();
            if (!success) {
                throw new IOException("Create directory failed");
            }
        }
    }

    public static void ensureFile(File file) throws IOException {
        // Parents are created before the file, because createNewFile fails when the parent is
        // missing.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("Create file failed");
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Create file failed");
        }
    }
}
