/*
 * Packs a directory tree into a zip whose entry names are paths relative to that directory, and
 * extracts a zip's file entries under a target directory. zipDir collects files with
 * listFilesRecursively and names each entry with getRelativePath. unzip maps each entry name to a
 * file through createFileInDir, which refuses names that resolve outside the target and creates
 * parent directories with MmsFileUtil.ensureDirectory. Instances hold no state.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.file;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * 压缩文件,同一目录下的某个压缩包内的文件之间的关系既要保留目录关系
     *
     * @param baseDir       要压缩的目录
     * @param zipFilePath   zip文件的存放地址
     * @throws IOException IO异常
     */
    public void zipDir(String baseDir, String zipFilePath) throws IOException {
        File directoryToSaveZip = new File(baseDir);
        if (!directoryToSaveZip.exists()) {
            throw new FileNotFoundException("this folder isnot exist!");
        }
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            // Only files are added as entries, so empty directories are not kept in the archive.
            List<File> fileList = listFilesRecursively(directoryToSaveZip);
            for (File file : fileList) {
                // With baseDir "/x/mms/42", the file "/x/mms/42/sub/a.jpg" becomes entry
                // "sub/a.jpg".
                ZipEntry ze = new ZipEntry(getRelativePath(baseDir, file));
                ze.setSize(file.length());
                ze.setTime(file.lastModified());
                zos.putNextEntry(ze);
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                try {
                    IoUtil.copy(is, zos, false);
                } finally {
                    IoUtil.closeQuietly(new Closeable[]{is});
                }
            }
            // Closing inside the try lets a failure while finishing the archive reach the caller
            // as an IOException.
            zos.close();
        } finally {
            IoUtil.closeQuietly(zos);
        }
    }

    /**
       * 解压zip文件到指定的目录
       *
       * @param sourceZip     源文件
       * @param storageDirectory   解压到文件夹
       * @throws IOException IO异常
       */
      public void unzip(String sourceZip, String storageDirectory) throws IOException {
          ZipFile zfile = null;
          try {
              zfile = new ZipFile(sourceZip);
              Enumeration<?> zList = zfile.entries();
              while (zList.hasMoreElements()) {
                  ZipEntry ze = (ZipEntry) zList.nextElement();
                  // Directory entries need no work, because createFileInDir creates the parents of
                  // each file entry.
                  if (ze.isDirectory()) {
                      //如果是一个空目录，不需要操作
                  } else {
                      OutputStream os = null;
                      InputStream is = null;
                      try {
                          // The target path is resolved and checked before any output stream
                          // opens, so a rejected entry stops the extraction without writing a
                          // file.
                          os = new BufferedOutputStream(new FileOutputStream(createFileInDir(storageDirectory, ze.getName())));
                          is = new BufferedInputStream(zfile.getInputStream(ze));
                          IoUtil.copy(is, os, false);
                      } finally {
                          // 关闭IO
                          IoUtil.closeQuietly(new Closeable[]{is, os});
                      }
                  }
              }
          } finally {
              // 关闭压缩文件
              if (zfile != null) {
                  zfile.close();
              }
          }
      }

    /**
     * 递归枚举目录中的所有文件
     *
     * @param baseDir 需要枚举的目录
     * @return 枚举出来的所有文件
     */
    private List<File> listFilesRecursively(File baseDir) {
        // Walks depth-first in whatever order listFiles returns. An unreadable or empty directory
        // contributes nothing.
        List<File> ret = new ArrayList<File>();
        File[] tmp = baseDir.listFiles();
        if (tmp != null && tmp.length > 0) {
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i].isFile()) {
                    ret.add(tmp[i]);
                }
                if (tmp[i].isDirectory()) {
                    ret.addAll(listFilesRecursively(tmp[i]));
                }
            }
        }
        return ret;
    }

    /**
     * 得到根目录下的文件,同时新建所有的不存在的父目录
     *
     * @param baseDir 根目录
     * @param relatedFilePath 相对路径
     * @return 指向新文件的File
     * @throws IOException IO异常
     */
    private File createFileInDir(String baseDir, String relatedFilePath) throws IOException {
        StringBuilder realFilePath = new StringBuilder(baseDir);
        if (!baseDir.endsWith(File.separator)) {
            realFilePath.append(File.separatorChar);
        }
        // At most one leading separator is dropped: base "/data/out" with name "/a/b.txt" gives
        // "/data/out/a/b.txt".
        realFilePath.append(relatedFilePath, relatedFilePath.startsWith(File.separator) ? 1 : 0, relatedFilePath.length());
        File ret = new File(realFilePath.toString());
        // 防止条目路径跳出目标目录
        String basePath = new File(baseDir).getCanonicalPath() + File.separator;
        if (!ret.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + relatedFilePath);
        }
        MmsFileUtil.ensureDirectory(ret.getParentFile());
        return ret;
    }

    /**
     * 获得文件相对目录的相对路径
     *
     * @param baseDir 根目录
     * @param file    某个文件
     * @return 相对于根目录的相对路径
     */
    private String getRelativePath(String baseDir, File file) {
        String relatedFilePath = file.getAbsolutePath();
        File baseFile = new File(baseDir);
        String baseFilePath = baseFile.getAbsolutePath();
        // A file outside baseDir keeps its full absolute path, minus the leading separator removed
        // below.
        if (relatedFilePath.startsWith(baseFilePath)) {
            relatedFilePath = relatedFilePath.substring(baseFilePath.length());
        }
        if (relatedFilePath.startsWith(File.separator)) {
            relatedFilePath = relatedFilePath.substring(1);
        }
        return relatedFilePath;
    }
}
