package com.lenovo.leos.cloud.lcp.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExternalStorage {
	/**
	 * Stays null until initRealSdCardMethods runs; true only when both vendor Environment methods
	 * were found, false when either lookup threw.
	 */
	private static Boolean realSdStateReady = null;
	/**
	 * Set by initRealSdCardMethods and invoked by isMountedByGetExternalStorageState; it may be
	 * set even when realSdStateReady ends up false.
	 */
	private static Method getRealSDCardStateMethod = null;
	private static Method getRealSDCardDirectoryMethod = null;
    private static final String TAG_LESYNC_DOWNLOAD = "LesyncDownload";
    private static final String DEBUG_TAG = "ExternalStorage";
    /**
     * Maps a volume path to its removable flag; cleared and refilled by every loadStorages call.
     * ConcurrentHashMap rejects null keys and values, which is why entries are only put when both
     * path and flag are known.
     */
    private static Map<String, Boolean> removableCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * Chooses the internal sdcard path in three stages: the OTG-aware volume-path rules below,
     * then a scan for two known nested mount points, then the first non-removable storage with its
     * emulated prefix rewritten.
     */
    public static String getSdCardPath() {
        Context context = ContextUtil.getContext();
    	StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String sdcardPath = null;
        int OTGType = 0;
        // initVolumePathsMethod remembers its outcome, so the reflective lookup of getVolumePaths
        // happens once per process.
        if(initVolumePathsMethod(storageManager)) {
        	Log.d(DEBUG_TAG, "GetVolumePaths");
            String[] paths = invokeGetVolumePaths(storageManager);
            // A null array or one with fewer than two entries gives type 0, which reaches the
            // default branch and leaves the choice to the fstab scan.
            OTGType = getOtgType(paths);
            switch (OTGType) {
            case 2:
            	Log.d(DEBUG_TAG, "OTGType: 2");
                String emmc = SystemPropertiesProxy.getSystemProperty(context, "persist.sys.emmc");
                Log.d(DEBUG_TAG, "EMMC: " + emmc);
                // Only an eMMC property under /storage/sdcard or /mnt/sdcard is accepted; anything
                // else, including a missing property, continues into the fuse check of case 1.
                if (emmc != null
                        && (emmc.startsWith("/storage/sdcard") || emmc
                                .startsWith("/mnt/sdcard"))) {
                    return emmc;
                }
                // no usable eMMC path: fall through to the fuse check
            case 1:
            	Log.d(DEBUG_TAG, "OTGType: 1");
                String fuse = SystemPropertiesProxy.getSystemProperty(context, "persist.sys.fuse");
                Log.d(DEBUG_TAG, "fuse: " + fuse);
                // "false" means there is no internal path to report; any value other than the two
                // literals breaks out to the fstab scan.
                if ("false".equals(fuse)) {
                	return null;
                } else if ("true".equals(fuse)) {
                    // Indexing is within range because OTG types 1 and 2 are only produced for
                    // arrays with at least two entries.
                    sdcardPath = paths[0];
                    return sdcardPath;
                }
                break;

            default:
                break;
            }
        }
        FstabReader reader = new FstabReader();
        List<StorageInfo> storages = reader.loadStorages();
        // sdcardPath is reassigned on every pass but only returned on a match; otherwise it is
        // overwritten by getInternalSdDirectory below.
        for (StorageInfo storageInfo : storages) {
          sdcardPath = storageInfo.path;
          File sdcardPathFile = new File(sdcardPath);
          // Both literal paths must exist as directories; here the nested path itself is returned,
          // whereas getExternalSdPath returns the parent /mnt/sdcard for the same match.
          if(sdcardPathFile.exists() && sdcardPathFile.isDirectory() && ("/mnt/sdcard/sdcard2".equals(sdcardPath)
          		|| "/mnt/sdcard/extra_sd".equals(sdcardPath))) {
        	  Log.d(DEBUG_TAG, "ODM");
        	  return sdcardPath;
          }
        }
        Log.d(DEBUG_TAG, "getInternalSDDirectory");
        sdcardPath = getInternalSdDirectory();
        return sdcardPath;
    }

    /**
     * Type 1 is the non-removable class assigned by loadStorages; the result then goes through
     * normalizeEmulatedPath, so "/storage/emulated/0" comes back as "/storage/sdcard0".
     */
    private static String getInternalSdDirectory() {
        String sdcardPath = ExternalStorage.getPathByType(1);
        sdcardPath = normalizeEmulatedPath(sdcardPath);
        return sdcardPath;
    }

    /**
     * Returns the first storage whose sdCardType equals type, without checking that it exists;
     * meanwhile it remembers the first existing directory as a fallback. With storages [A existing
     * type 2, B type 1], type 1 gives B and type 3 gives A; with no existing directory the primary
     * external storage directory is used.
     */
    private static String getPathByType(final int type) {
        FstabReader reader = new FstabReader();
        List<StorageInfo> storages = reader.loadStorages();
        String emulated = null;
        for (StorageInfo info : storages) {
            String path = info.path;
            File sdcardPathFile = new File(path);
            // The existence test runs before the type test, so a storage that matches on the same
            // pass may still have become the fallback.
            if (emulated == null && sdcardPathFile.exists() && sdcardPathFile.isDirectory()) {
                emulated = path;
            }
            if (info.sdCardType == type) {
                return path;
            }
        }
        if (emulated == null){
            emulated = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return emulated;
    }

    /**
     * Rewrites the emulated prefix only when it is followed by one or two digits:
     * "/storage/emulated/0" becomes "/storage/sdcard0", while "/storage/emulated/legacy" and empty
     * or null input are returned unchanged.
     */
    private static String normalizeEmulatedPath(String path) {
        if (!TextUtils.isEmpty(path)){
            Pattern p=Pattern.compile("/?storage/emulated/\\d{1,2}");
            Matcher m=p.matcher(path);
            if (m.find()) {
                path = path.replace("/storage/emulated/", "/storage/sdcard");
            }
        }
        return  path;
    }
    /**
     * @return download root
     */
    @Deprecated
    public static String getLegacyDownloadDirectory() {
        // The root is the first writable storage with more than 10 MB free, or the first listed
        // storage if none qualifies.
        String availableRootPath = getFirstUsableStoragePath();
        return availableRootPath + File.separator + TAG_LESYNC_DOWNLOAD;
    }

    /**
     * Places the LesyncDownload folder under the storage picked by getBiggestStoragePath.
     */
    public static String getDownloadDirectory() {
        String availableRootPath = getBiggestStoragePath();
        return availableRootPath + File.separator + TAG_LESYNC_DOWNLOAD;
    }

    /**
     * Starts from the first listed storage even if it is unwritable, and replaces it only with a
     * writable storage that has more than 10 MB free and strictly more free KB. For [A 5000 KB
     * unwritable, B 20000 KB writable, C 15000 KB writable] the result is B; ties keep the earlier
     * entry. With no storages the primary external storage directory is returned.
     */
    public static String getBiggestStoragePath() {
        FstabReader fsReader = new FstabReader();
        List<StorageInfo> storages = fsReader.loadStorages();
        String availableRootPath = null;

        if (storages != null && storages.size() != 0) {
            StorageInfo biggestStorage = storages.get(0);
            for (StorageInfo storage : storages) {
                // isStorageWritable runs first, so every listed storage gets a probe file created
                // and deleted before the size tests are applied.
                if (isStorageWritable(storage)
                        && (storage.availableKb / 1024 > 10) && (biggestStorage.availableKb < storage.availableKb)) {
                    biggestStorage = storage;
                }
            }
            availableRootPath = biggestStorage.path;
        } else {
            availableRootPath = Environment.getExternalStorageDirectory() == null ?
                    null : Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return availableRootPath;
    }

    public static String getFirstUsableStoragePath() {
        FstabReader fsReader = new FstabReader();
        List<StorageInfo> storages = fsReader.loadStorages();
        String availableRootPath = null;

        if (storages != null && storages.size() != 0) {
            // return the first path also when there is no thoroughly writable path.
            for (StorageInfo storage : storages) {
                // The first storage passing both the write probe and the more-than-10 MB test
                // wins; the loop stops there, so later storages are not probed.
                if (isStorageWritable(storage)
                        && storage.availableKb / 1024 > 10) {
                    availableRootPath = storage.path;
                    break;
                }
            }
            // When no storage passes, the first entry is used even though it failed the probe or
            // size test.
            availableRootPath = availableRootPath == null ? storages.get(0).path : availableRootPath;
        } else {
            availableRootPath = Environment.getExternalStorageDirectory() == null ?
                    null : Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return availableRootPath;
    }

    private static boolean isStorageWritable(StorageInfo storage) {
        return isWritablePath(storage.path);
    }

    /**
     * to detect whether the path is writable.
     * <p>available since version 14 (ICE_CREAM_SANDWICH)</p>
     * @return whether the path writable
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean isWritablePath(String path) {
        // Below API 14 no probe is made and the path is reported writable.
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // The probe writes a real file named touch.txt.tmp in the target directory, so a
                // call has a side effect on disk.
                File file = new File(path + "/touch.txt.tmp");
                if (file.exists()) {
                    // A leftover probe file is not created again; whether it can be deleted alone
                    // decides the answer.
                    ret = file.delete();
                } else if (!(file.createNewFile() && file.delete())) {
                    ret = false;
                }
            } catch (Exception e1) {
                LogUtil2.logMessage(e1.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns free space in KB, or 0 for a null path or when StatFs fails.
     */
    public static long getAvailableKb(File path) {
        if (path != null) {
            try {
                StatFs stats = new StatFs(path.getPath());
                // The long cast makes the multiplication 64-bit: 4096-byte blocks times 1,000,000
                // free blocks is 4,096,000,000 bytes, beyond the int range, giving 4,000,000 KB.
                long availableBytes = (stats.getBlockSize() * (long) stats.getAvailableBlocks());
                return availableBytes / 1024;
            } catch (Exception e) {
                LogUtil2.logWarning(e.getMessage());
            }
        }
        return 0;
    }
    
    /**
     * Set in the finally block, so the lookup of Environment.isExternalStorageRemovable is tried
     * once even when it fails, leaving the method field null.
     */
    private static boolean isExternalRemovableChecked = false;
	private static Method isExternalStorageRemovableMethod = null;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getExternalSdPath() {
	    Context context = ContextUtil.getContext();
		if (initRealSdCardMethods()) {
			if(!isMountedByGetExternalStorageState()) {
				return null;
			}
			if(getRealSDCardDirectoryMethod != null) {
				return getExternalSdByRealDirectory();
			}
		}
		
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		int OTGType = 0;
		boolean hasTry = false;
		String extraSdcardPath = null;
		if(initVolumePathsMethod(storageManager)) {
        	Log.d(DEBUG_TAG, "GetVolumePaths");
            String[] paths = invokeGetVolumePaths(storageManager);
            OTGType = getOtgType(paths);
            switch (OTGType) {
            case 0:
            	// Type 0 also covers arrays without any usbotg entry, so the null and empty checks
            	// guard the case where getVolumePaths failed.
            	if (paths != null && paths.length > 0) {
                    String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    	if (!isExternalRemovableChecked) {
							try {
								Method method = Environment.class.getMethod("isExternalStorageRemovable");
								if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
									isExternalStorageRemovableMethod = method;
								}
							} catch (Exception e) {
							} finally {
								isExternalRemovableChecked = true;
							}
						}
						if (isExternalStorageRemovableMethod != null) {
							try {
								// When the primary external storage reports itself removable and
								// also appears in the volume list, that primary path is the
								// external card; an exception here only skips this shortcut.
								if ((Boolean) isExternalStorageRemovableMethod.invoke(null)) {
									for (String otherPath : paths) {
										if (externalStoragePath.equals(otherPath)) {
											return otherPath;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
                    }
                }
                break;

            case 2:
            	Log.d(DEBUG_TAG, "OTGType: 2");
                String emmc = SystemPropertiesProxy.getSystemProperty(context, "persist.sys.emmc");
                Log.d(DEBUG_TAG, "EMMC: " + emmc);
                // The eMMC path names which slot is internal, so the other slot is taken as
                // external: sdcard1 or /mnt/sdcard2 gives sdcard0, sdcard0 or /mnt/sdcard gives
                // sdcard1. For /mnt/ values the /mnt/ name is tried first and /storage/ is used if
                // it does not exist.
                if("/storage/sdcard1".equals(emmc) || "/mnt/sdcard2".equals(emmc)) {
                	hasTry = true;
                	if(emmc.startsWith("/mnt/")) {
                		extraSdcardPath = "/mnt/sdcard0";
                		if(! new File(extraSdcardPath).exists()) {
                			extraSdcardPath = "/storage/sdcard0";
                		}
                	} else {
                		extraSdcardPath = "/storage/sdcard0";
                	}
                } else if("/storage/sdcard0".equals(emmc) || "/mnt/sdcard".equals(emmc)) {
                	hasTry = true;
                	if(emmc.startsWith("/mnt/")) {
                		extraSdcardPath = "/mnt/sdcard1";
                		if(! new File(extraSdcardPath).exists()) {
                			extraSdcardPath = "/storage/sdcard1";
                		}
                	} else {
                		extraSdcardPath = "/storage/sdcard1";
                	}
                }
                // the fuse check below applies to this layout as well
            case 1:
            	Log.d(DEBUG_TAG, "OTGType: 1");
                String fuse = SystemPropertiesProxy.getSystemProperty(context, "persist.sys.fuse");
                Log.d(DEBUG_TAG, "fuse: " + fuse);
                if ("false".equals(fuse)) {
                    hasTry = true;
                    // paths has at least two entries here because types 1 and 2 require them.
                    extraSdcardPath = paths[0];
                } else if ("true".equals(fuse)) {
                    return null;
                }
                break;

            default:
                break;
            }
        }
		
		// A tried candidate that fails isUsableStoragePath is dropped and hasTry is cleared, so
		// the fstab scan below runs instead of returning a bad path.
		if(! isUsableStoragePath(extraSdcardPath) && hasTry) {
			extraSdcardPath = null;
			hasTry = false;
		}
        if(!hasTry) {
        	FstabReader reader = new FstabReader();
            List<StorageInfo> storages = reader.loadStorages();
            for (StorageInfo storageInfo : storages) {
              extraSdcardPath = storageInfo.path;
              File sdcardPathFile = new File(extraSdcardPath);
              // When a nested ODM mount point exists, the parent /mnt/sdcard is reported as the
              // external path rather than the nested directory.
              if(sdcardPathFile.exists() && sdcardPathFile.isDirectory() && ("/mnt/sdcard/sdcard2".equals(extraSdcardPath)
              		|| "/mnt/sdcard/extra_sd".equals(extraSdcardPath))) {
            	  Log.d(DEBUG_TAG, "ODM");
            	  return "/mnt/sdcard";
              }
            }
            Log.d(DEBUG_TAG, "getExternalSDNullDirectory");
            // Last resort: the first existing directory classified as removable (type 2), or null
            // when none exists.
            extraSdcardPath = getFallbackSdPath(context);
        } else {
        	// A candidate that passed the usability test is kept only while it still exists on
        	// disk.
        	if(extraSdcardPath != null && !new File(extraSdcardPath).exists()) {
        		extraSdcardPath = null;
        	}
        }
        return extraSdcardPath;
	}
	
	 /**
	  * Unlike getPathByType there is no fallback: entries with a null path are skipped, and null
	  * is returned when no existing directory has the requested type.
	  */
	 private static String getStoragePathByType(int type) {
        FstabReader reader = new FstabReader();
        List<StorageInfo> storageInfoList = reader.loadStorages();
        for (StorageInfo info : storageInfoList) {
            if (info.path == null) {
                continue;
            }
            File rootPath = new File(info.path);
            if (rootPath.exists() && rootPath.isDirectory() && info.sdCardType == type) {
                return info.path;
            }
        }
        return null;
    }
	 
	 private static String getFallbackSdPath(Context context) {
        String externalSDCardPath = getStoragePathByType(2);
        return externalSDCardPath;
    }
	
	/**
	 * Requires a non-empty path naming a readable, writable directory whose total size is above 0
	 * KB. The check uses total blocks, not free blocks, so a completely full card still counts as
	 * usable; a StatFs failure leaves it unusable.
	 */
	private static boolean isUsableStoragePath(String path) {
        boolean usable = false;
        if (!TextUtils.isEmpty(path)) {
        	try {
        		File rootPath = new File(path);
                if (rootPath.exists() && rootPath.isDirectory() && rootPath.canRead() && rootPath.canWrite()) {
                    StatFs stat = new StatFs(path);
                    // The long factor makes the product 64-bit before dividing, so large cards do
                    // not overflow: 8,000,000 blocks of 4096 bytes gives 32,000,000 KB.
                    long availKb = (1l * stat.getBlockCount()) * stat.getBlockSize() / 1024;
                    if (availKb > 0) {
                        usable = true;
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return usable;
    }

	/**
	 * Builds a separate StorageManager through its non-public constructor, picking the
	 * (ContentResolver, Looper) signature from KitKat on and the (Looper) signature before it. On
	 * any of the caught reflection failures it returns the context's STORAGE_SERVICE instead.
	 */
	private static Object createStorageManagerInstance() {
    	try {
			Class<?> storageManagerClass = Class.forName("android.os.storage.StorageManager");
			Constructor<?> storageManagerSonsctructor = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

				storageManagerSonsctructor = storageManagerClass
						.getConstructor(new Class[]{ContentResolver.class, Looper.class});
				Object storageManager = storageManagerSonsctructor
						.newInstance(new Object[]{ContextUtil.getContext().getContentResolver(), Looper.getMainLooper()});
				return storageManager;
			} else {
				storageManagerSonsctructor = storageManagerClass
						.getConstructor(new Class[]{Looper.class});
				Object storageManager = storageManagerSonsctructor
						.newInstance(new Object[]{Looper.getMainLooper()});
				return storageManager;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ContextUtil.getContext().getSystemService(Context.STORAGE_SERVICE);
    }

	/**
	 *
	 * <p>查询手机当前设置的存储存储区</p>
	 */
	private static String getSwitchStorageSetting() {
		String result = null;
		Method method = null;
		try {
			method = android.os.Build.class.getDeclaredMethod("getString", String.class);
			if (method != null) {
				method.setAccessible(true);

				String characteristics = (String) method.invoke(null, "persist.sys.switch_storage");
				if (characteristics != null) {
					String[] sp = characteristics.split(",");
					if (sp.length == 2 && !"0".equals(sp[1])) {
						result = sp[0];
					}
				}
			}
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
		return result;
	}

    /**
     * One candidate storage root with its space figures in KB and blocks. sdCardType is written by
     * loadStorages: 0 when unclassified, 1 non-removable, 2 removable.
     */
    public static class StorageInfo {

        public String path;
        public long availableKb;
        public long totalKb;
        public int availableBlocks;
        public int sdCardType;
        /**
         * Treats two entries as the same volume seen under different mount points when their free
         * blocks, free KB and total KB all match, ignoring the path. A zero free block count never
         * matches, so empty volumes are not merged with each other.
         */
        public boolean isAlike(Object o) {
            if (o == null || ! (o instanceof StorageInfo)) {
                return false;
            }
            StorageInfo other = (StorageInfo) o;
            return (availableBlocks != 0 && availableKb == other.availableKb
                    && availableBlocks == other.availableBlocks && totalKb == other.totalKb);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof StorageInfo)) {
                return false;
            }
            StorageInfo other = (StorageInfo) o;
            return this.path == other.path || (this.path != null && this.path.equals(other.path));
        }

        @Override
        public int hashCode() {
            // Concatenating with an empty string turns a null path into "null", keeping hashCode
            // consistent with equals, where two null paths are equal.
            return ("" + path).hashCode();
        }

    }

    /**
     * The constructor performs the whole scan, so each new FstabReader re-reads the volumes and
     * space figures; loadStorages then adds the removable classification.
     */
    public static final class FstabReader {
        List<StorageInfo> storages;
        private String fstabDir = "/system/etc/";
        private String fstabSuffix = ".fstab";


        public FstabReader() {
            initStorages();
        }

        /**
         * Rebuilds the shared removable map on every call, then sets sdCardType on the scanned
         * StorageInfo objects in place and returns the same list instance. A path missing from the
         * map is type 0 when the map is empty and type 1 otherwise: with the map
         * {"/storage/sdcard1": true}, "/storage/sdcard0" becomes 1 and "/storage/sdcard1" becomes
         * 2.
         */
        public List<StorageInfo> loadStorages() {
            loadRemovableVolumes(ExternalStorage.removableCache);

            for (StorageInfo si: this.storages) {
                Boolean removable = ExternalStorage.removableCache.get(si.path);
                if (removable == null) {
                    si.sdCardType = ExternalStorage.removableCache.containsKey(si.path)
                            || ExternalStorage.removableCache.isEmpty() ? 0 : 1;
                } else if (removable) {
                    si.sdCardType = 2;
                } else {
                    si.sdCardType = 1;
                }
            }
            return this.storages;
        }

        private void initStorages() {
            this.storages = scanStorages();
        }

        /**
         * Adds every volume path that is non-empty, contains no "usb", exists, is readable and
         * writable and has non-zero block count and size; paths already listed are skipped. It
         * returns true only when getVolumePaths could be called and the list ends up non-empty.
         */
        protected boolean addMountedStorages(List<StorageInfo> storageList) {
            StorageManager storageManager = (StorageManager) ContextUtil.getContext().
                    getSystemService(Context.STORAGE_SERVICE);
            boolean addSucceed = initVolumePathsMethod(storageManager);
            if(addSucceed) {
            	String[] paths = invokeGetVolumePaths(storageManager);
            	if(paths != null) {
            		for (String path: paths) {
            			if (!TextUtils.isEmpty(path) && !path.contains("usb")) {
            	            try {
            	                File rootPath = new File(path);
            	                if (!rootPath.exists()) {
            	                    continue;
            	                }
            	                StatFs stat = new StatFs(path);
            	                if (rootPath.canRead() && rootPath.canWrite() && stat.getBlockCount() > 0 && stat.getBlockSize() > 0) {
            	                	StorageInfo storageInfo = new StorageInfo();
            	                    storageInfo.availableBlocks = (int) stat.getAvailableBlocks();
            	                    // Free KB is free blocks times block size over 1024, done in
            	                    // long arithmetic: 250,000 blocks of 4096 bytes gives
            	                    // 1,000,000 KB.
            	                    storageInfo.availableKb = (1l * stat.getAvailableBlocks() * stat.getBlockSize() / 1024);
            	                    storageInfo.totalKb = (1l * stat.getBlockCount() * stat.getBlockSize() / 1024);
            	                    storageInfo.path = path;
            	                    if (!storageList.contains(storageInfo)) {
            	                        storageList.add(storageInfo);
            	                    }
            	                }
            	            } catch (Exception e) {
            	                LogUtil2.logError(e);
            	            }
            			}
            		}
            		addSucceed = storageList.size() > 0;
            	} else {
            		addSucceed = false;
            	}
            }
            return addSucceed;
        }

        /**
         * Mounted volumes take precedence: the fstab files are parsed only when addMountedStorages
         * found none, and then entries are skipped when their path or their space figures match an
         * entry already listed.
         */
        private List<StorageInfo> scanStorages() {
            final List<StorageInfo> storageList = new ArrayList<>();
            if (addMountedStorages(storageList)) {
            	return storageList;
            }
            parseFstabs(new StorageListener() {
                @Override
                public void onStorageFound(StorageInfo storageInfo) {
                    boolean alikes = hasAlike(storageList, storageInfo);
                    if (! storageList.contains(storageInfo)
                            && !alikes) {
                        storageList.add(storageInfo);
                    }
                }

                private boolean hasAlike(List<StorageInfo> storageList,
                                         StorageInfo target) {
                    boolean result = false;
                    for (StorageInfo info : storageList) {
                        if (info.isAlike(target)) {
                            result = true;
                            break;
                        }
                    }
                    return result;
                }
            });
            return storageList;
        }

        /**
         * Returns null when /system/etc/ is missing or is a plain file; otherwise only the names
         * ending in .fstab are kept.
         */
        private File[] listFstabFiles() {
            File fstabDirFile = new File(fstabDir);
            File[] fstabFiles = null;
            if (fstabDirFile.exists() && !fstabDirFile.isFile()) {
                fstabFiles = fstabDirFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename != null
                                && filename.endsWith(fstabSuffix);
                    }
                });
            }
            return fstabFiles;
        }

        /**
         * With no fstab files at all, the primary external storage directory is the only candidate
         * reported.
         */
        protected void parseFstabs(StorageListener Listener) {
            File[] fstabFiles = listFstabFiles();
            if (fstabFiles == null || fstabFiles.length == 0) {
                reportExternalStorage(Listener);
                return;
            }

            for (File fstabFile : fstabFiles) {
                parseFstabFile(Listener, fstabFile);
            }
        }

        /**
         * Reports the primary external storage directory when it exists, without the readability,
         * writability or size checks that the other sources apply.
         */
        public void reportExternalStorage(StorageListener Listener) {
            File externalStorageFile = Environment.getExternalStorageDirectory();
            if (externalStorageFile != null && externalStorageFile.exists()) {
                String path = externalStorageFile.getAbsolutePath();
                StatFs stat = new StatFs(path);
                StorageInfo storageInfo = new StorageInfo();
                storageInfo.availableBlocks = (int) stat.getAvailableBlocks();
                storageInfo.availableKb = 1l * stat.getAvailableBlocks() * stat.getBlockSize() / 1024;
                storageInfo.totalKb = (1l * stat.getBlockCount()) * stat.getBlockSize() / 1024;
                storageInfo.path = path;
                Listener.onStorageFound(storageInfo);
            }
        }

        /**
         * Reads each line beginning with dev_mount and takes the third column as the mount point,
         * for example "/mnt/sdcard" from "dev_mount sdcard /mnt/sdcard auto ...". The split is on
         * each single whitespace character, so the column holds the mount point only when fields
         * are separated by one space or tab.
         */
        private void parseFstabFile(StorageListener Listener, File fstabFile) {
            if (!fstabFile.exists()) return;
            String enc = "UTF-8";
            InputStreamReader reader = null;
            BufferedReader br = null;
            try {
                reader = new InputStreamReader(new FileInputStream(fstabFile), enc);
                if (reader != null) {
                    br = new BufferedReader(reader);

                    String tempString = null;
                    String[] columns = null;
                    while ((tempString = br.readLine()) != null) {
                        if (tempString.startsWith("dev_mount")) {
                            columns = tempString.split("\\s");
                            if (columns == null || columns.length < 3) {
                                continue;
                            }
                            String path = columns[2];
                            File rootPath = new File(path);
                            // Mount points the app cannot read and write are skipped before StatFs
                            // is queried.
                            if (!rootPath.canRead() || !rootPath.canWrite()) {
                                continue;
                            }
                            StatFs stat = new StatFs(path);
                            StorageInfo storageInfo = new StorageInfo();
                            storageInfo.availableBlocks = (int) stat.getAvailableBlocks();
                            storageInfo.availableKb = 1l * stat.getAvailableBlocks() * stat.getBlockSize() / 1024;
                            storageInfo.totalKb = 1l * stat.getBlockCount() * stat.getBlockSize() / 1024;
                            storageInfo.path = path;
                            // Entries with zero total size are not reported.
                            if (storageInfo.totalKb > 0){
                                Listener.onStorageFound(storageInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtil.closeQuietly(reader);
                IoUtil.closeQuietly(br);
            }
        }

        /**
         * Receives each candidate found while parsing, so the caller decides whether to keep it.
         */
        public interface StorageListener {
            public void onStorageFound(StorageInfo storageInfo);
        }
    }



    /**
     * Clears the map and refills it with path-to-removable flags. If the switch-storage setting is
     * "sdcard" in any case, only the primary external directory is marked removable. Otherwise it
     * calls getVolumeList on a StorageManager; each volume's path and flag come from its mPath and
     * mRemovable fields, or from getPath and isRemovable when a field is absent. Returning early
     * leaves the map empty, which makes loadStorages mark every storage type 0.
     */
    private static void loadRemovableVolumes(Map<String, Boolean> removableCache) {
        removableCache.clear();
        if ("sdcard".equalsIgnoreCase(getSwitchStorageSetting())) {
            removableCache.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
        } else {
            Object /*StorageManager*/mStorageManager = createStorageManagerInstance();
            Method getVolumeListMethod = null;
            if (mStorageManager != null) {
                Method[] methods = mStorageManager.getClass().getDeclaredMethods();
                for (Method method : methods) {
                    // The first declared method with this name is used; its parameters are not
                    // checked, and an invoke that fails is caught below.
                    if ("getVolumeList".equals(method.getName())) {
                        getVolumeListMethod = method;
                        break;
                    }
                }
            }

            if (getVolumeListMethod == null) {
                return;
            }

            try {
                getVolumeListMethod.setAccessible(true);
                Object[] volumes = (Object[]) getVolumeListMethod.invoke(mStorageManager);

                for (Object volume : volumes) {
                    String storagePath = null;
                    Boolean isRemoveable = null;
                    Field[] fields = volume.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        String filedName = field.getName();
                        if ("mPath".equals(filedName)) {
                            field.setAccessible(true);
                            // mPath may hold a String or a File, so both are turned into an
                            // absolute path string; other types are logged and leave the path
                            // unset.
                            Object path = field.get(volume);
                            if (path == null) {
                                continue;
                            } else if (path instanceof String) {
                                storagePath = (String) path;
                            } else if (path instanceof File) {
                                storagePath = ((File) path).getAbsolutePath();
                            } else {
                                Log.d("DEBUG", "Unsupport this type: " + path.getClass());
                            }
                        }

                        if ("mRemovable".equals(filedName)) {
                            field.setAccessible(true);
                            // Field.get boxes a primitive boolean field, so the cast to Boolean
                            // holds for a boolean mRemovable.
                            isRemoveable = (Boolean) field.get(volume);
                        }
                    }
                    if (storagePath == null) {
                        try {
                            Method getPathMethod = volume.getClass().getMethod("getPath");
                            Log.i("volume_probe", "getPath: " + getPathMethod);
                            if (getPathMethod != null) {
                                getPathMethod.setAccessible(true);
                                Object path = getPathMethod.invoke(volume);
                                if (path != null && path instanceof String) {
                                    storagePath = (String) path;
                                } else if (path != null && path instanceof File) {
                                    storagePath = ((File) path).getAbsolutePath();
                                } else {
                                    String clz = path == null ? "Object is null" : String.valueOf(path.getClass());
                                    Log.i("DEBUG", "Unsupport this type: " + clz);
                                }
                                Log.i("volume_probe", "path: " + storagePath);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (isRemoveable == null) {
                        try {
                            Method isRemovableMethod = volume.getClass().getMethod("isRemovable");
                            Log.i("volume_probe", "isRemovable: " + isRemovableMethod);
                            if (isRemovableMethod != null) {
                                isRemovableMethod.setAccessible(true);
                                isRemoveable = (Boolean) isRemovableMethod.invoke(volume);
                            }
                            Log.i("volume_probe", "mRemovable: " + isRemoveable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A volume is recorded only when both its path and its flag are known and the
                    // path has no "usb", matching the USB filter used in addMountedStorages.
                    if (storagePath != null && isRemoveable != null && !storagePath.contains("usb")) {
                        removableCache.put(storagePath, isRemoveable);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Set by initVolumePathsMethod and only invoked after it has returned true.
     */
    private static Method getVolumePathsMethod = null;
    /**
     * Three states: -1 not yet looked up, 1 method found, 0 method absent or not public; either
     * final state stops later lookups.
     */
    private static byte volumePathsState = -1;
    private static boolean initVolumePathsMethod(StorageManager storageManager) {
    	if(volumePathsState == 1) {
    		return true;
    	}
    	if(volumePathsState == 0) {
    		return false;
    	}
		try {
			Method method = storageManager.getClass().getMethod("getVolumePaths");
			if (Modifier.isPublic(method.getModifiers())) {
				getVolumePathsMethod = method;
                getVolumePathsMethod.setAccessible(true);
				volumePathsState = 1;
				return true;
			}
		} catch (NoSuchMethodException e) {
			android.util.Log.d("ExternalStorage", "checkGetVolumePathsMethod exception:", e);
		} 
		volumePathsState = 0;
		return false;
	}
    
	/**
	 * Callers run initVolumePathsMethod first; any failure during the call is logged and yields
	 * null, which getOtgType treats as type 0.
	 */
	private static String[] invokeGetVolumePaths(StorageManager storageManager) {
		String[] paths = null;
		try {
			paths = (String[]) getVolumePathsMethod.invoke(storageManager);
		} catch (Exception e) {
			android.util.Log.d("ExternalStorage", "getVolumePathsByInvoke exception:", e);
		}
		return paths;
	}
    
    /**
     * Classifies the USB OTG layout of the volume paths.
     * @param paths
     * @return 1 if paths[1] is a usbotg volume, 2 if only paths[2] is, otherwise 0
     */
    private static int getOtgType(String[] paths) {
    	// The second check overrides the first: ["/storage/sdcard0", "/storage/sdcard1",
    	// "/storage/usbotg"] gives 2, while ["/storage/sdcard0", "/storage/usbotg",
    	// "/storage/usbotg2"] gives 1 because paths[1] matches.
    	int OTGType  = 0;
    	if(paths != null) {
    		if(paths.length > 2) {
    			if(paths[2].contains("usbotg")) {
    				if(paths[1].contains("usbotg")) {
    					OTGType = 1;
    				} else {
    					OTGType = 2;
    				}
    			}
    		}
    		if(paths.length > 1) {
    			if(paths[1].contains("usbotg")) {
					OTGType = 1;
				}
    		}
    	}
    	return OTGType;
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static boolean initRealSdCardMethods() {
    	if (realSdStateReady == null) {
    		try {
    			Method getRealSDCardStateMethodTemp = Environment.class.getDeclaredMethod("getRealSDCardState");
				if (getRealSDCardStateMethodTemp != null) {
					getRealSDCardStateMethodTemp.setAccessible(true);
					getRealSDCardStateMethod = getRealSDCardStateMethodTemp;
	    			realSdStateReady = true;
					Log.d(DEBUG_TAG, "init getRealSDCardState yes");
				} else {
					Log.d(DEBUG_TAG, "init getRealSDCardState no");
				}
				// The temporary variable is reused for the second lookup; if this lookup throws,
				// the catch sets realSdStateReady to false even though the state method was
				// already stored.
				getRealSDCardStateMethodTemp = Environment.class.getDeclaredMethod("getRealSDCardDirectory");
				if (getRealSDCardStateMethodTemp != null) {
					getRealSDCardStateMethodTemp.setAccessible(true);
					getRealSDCardDirectoryMethod = getRealSDCardStateMethodTemp;
					Log.d(DEBUG_TAG, "init getRealSDCardDirectory yes");
				} else {
					Log.d(DEBUG_TAG, "init getRealSDCardDirectory no");
				}
			} catch (Exception e) {
				realSdStateReady = false;
				Log.d(DEBUG_TAG, "init getRealSDCardState|getRealSDCardDirectory exception", e);
			}
    	}
    	return realSdStateReady;
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static boolean isMountedByGetExternalStorageState() {
    	boolean mounted = false;
		try {
			String state = (String) getRealSDCardStateMethod.invoke(null);
			mounted = Environment.MEDIA_MOUNTED
					.equalsIgnoreCase(state);
		} catch (Exception e) {
			Log.d(DEBUG_TAG, "isMountedByGetExternalStorageStateExtraSd", e);
		}
		return mounted;
    }

    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String getExternalSdByRealDirectory() {
		String sdPath = null;
		try {
			File sdFile = (File) getRealSDCardDirectoryMethod.invoke(null);
			if (sdFile != null && sdFile.exists()) {
				sdPath = sdFile.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.d(DEBUG_TAG, "getExternalSDCardByGetRealSDCardDirectory", e);
		}
		return sdPath;
	}
    
    /**
     * Returns the primary external storage directory only when its state is exactly MEDIA_MOUNTED,
     * so read-only mounts give null, and the directory exists.
     */
    public static String getExternalStorageMountedPath() {
    	String mountedPath = null;
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCardDirectory = Environment.getExternalStorageDirectory();
            if (sdCardDirectory.exists()) {
                mountedPath = sdCardDirectory.getAbsolutePath();
            } 
        }
    	return mountedPath;
    }
    
/**
 * Returns free bytes, not KB; unlike getAvailableKb there is no null or exception handling, so a
 * failing StatFs call throws to the caller.
 */
public static long getAvailableSpace(String spacePath) {
        android.os.StatFs stat = new android.os.StatFs(spacePath);
        return ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
    }
}
