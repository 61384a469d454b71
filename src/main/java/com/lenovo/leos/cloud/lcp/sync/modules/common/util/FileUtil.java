/*
 * Checks whether a path exists and deletes a file or a whole directory tree. deleteIfExists checks
 * the path with exists2, then hands it to deleteRecursively, which deletes children depth-first
 * before their parent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import java.io.File;

/**
 * 文件操作工具类
 */
public final class FileUtil {
    /**
     * 若文件存在，返回true,否则返回false
     */
    public static boolean exists2(String fileName) {
        // A null name counts as absent and never reaches the File constructor.
        if (fileName != null) {
            return new File(fileName).exists();
        } else {
            return false;
        }
    }
    
    /**
     * 若文件存在，删除该文件
     */
    public static boolean deleteIfExists(String fileName) {
        if (exists2(fileName)) {
            return deleteRecursively(new File(fileName));
        } else {
            return false;
        }
    }
    
    public static boolean deleteRecursively(File deleteFile){
        boolean done=true;
        if(deleteFile!=null){
            if(deleteFile.isDirectory()){
                // listFiles returns null when a directory cannot be listed; that case skips the
                // loop and goes straight to the delete.
                File[] child=deleteFile.listFiles();
                if(child != null && child.length >0){
                    for(int i=0;i<child.length;i++){
                        done=deleteRecursively(child[i]);
                        // The first failing child ends the walk, so later siblings and this
                        // directory stay in place.
                        if(!done){ //delete fail
                            return false;
                        }
                    }
                }
            }
            deleteFile.delete();
        }
        return done;
    }
}
