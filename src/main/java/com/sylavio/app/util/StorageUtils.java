/*
 * Lists the device's storage volumes with their mount state, removable and emulated flags and
 * sizes, and answers simple questions about them. getStorageVolumes first queries StorageManager's
 * volume list through reflection and keeps only writable, mounted directories. If that yields
 * nothing, it falls back to two volumes built from Environment, primary and external.
 * isStorageAvailable and getWritableMountedVolume scan that list for a volume that is mounted and
 * removable. The last two methods return the external storage directory path, and the first of
 * them also shows a toast when it is not mounted.
 */
package com.sylavio.app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.sylavio.util.ToastUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StorageUtils {

    /**
     * A plain holder filled in by this class's static methods, which write its private fields
     * directly; every field except path keeps its default until one of them sets it.
     */
    public static class StorageVolume {
        private boolean removable;
        private boolean emulated;
        private long totalSize;
        private long availableSize;
        private String state;
        private String path;

        public StorageVolume(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public boolean isRemovable() {
            return removable;
        }

        public boolean isEmulated() {
            return emulated;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getAvailableSize() {
            return availableSize;
        }

        public boolean isMounted() {
            // Compares against the literal value of Environment.MEDIA_MOUNTED. A null state, as
            // left by a failed reflective state lookup, counts as not mounted.
            return "mounted".equals(state);
        }
    }

    /**
     * Returns a raw List whose elements are StorageVolume objects, so callers cast each one.
     */
    public static List getStorageVolumes(Context context) {
        ArrayList volumes = new ArrayList();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method getVolumeList = null;
        try {
            // Hidden StorageManager API, reached through reflection
            getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            // Each element is a platform volume object, and its getPath, isRemovable and
            // isEmulated are looked up on its own class.
            Object[] volumeList = (Object[]) getVolumeList.invoke(sm);
            if (volumeList != null) {
                for (int i = 0; i < volumeList.length; i++) {
                    Object obj = volumeList[i];
                    Method getPath = obj.getClass().getMethod("getPath");
                    String path = (String) getPath.invoke(obj);

                    StorageVolume storageVolume = new StorageVolume(path);
                    File file = new File(storageVolume.path);
                    // Only existing, writable directories are considered, so read-only or
                    // inaccessible volumes are dropped before any state lookup.
                    if (file.exists() && file.isDirectory() && file.canWrite()) {
                        try {
                            // If this lookup throws, state stays null, isMounted returns false and
                            // the volume is left out.
                            Method getState = StorageManager.class.getMethod("getVolumeState", String.class);
                            storageVolume.state = (String) getState.invoke(sm, storageVolume.path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (storageVolume.isMounted()) {
                            try {
                                // A failure here or in the isEmulated lookup leaves that flag
                                // false but keeps the volume.
                                Method isRemovable = obj.getClass().getMethod("isRemovable");
                                storageVolume.removable = (Boolean) isRemovable.invoke(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Method isEmulated = obj.getClass().getMethod("isEmulated");
                                storageVolume.emulated = (Boolean) isEmulated.invoke(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            StatFs stat = new StatFs(path);
                            long blockSize = stat.getBlockSize();
                            // Size is block size times block count. With blockSize a long the
                            // product is computed in long arithmetic, so 4096-byte blocks times
                            // 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
                            storageVolume.totalSize = blockSize * stat.getBlockCount();
                            storageVolume.availableSize = blockSize * stat.getAvailableBlocks();

                            volumes.add(storageVolume);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // A reflective failure ends the whole loop. Volumes already added are kept, and if
            // none were added the fallback below runs.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Builds the fallback list from the primary volume and, when external storage is mounted,
        // the external one. Both name the same directory when mounted external storage is
        // non-removable.
        if (volumes.size() == 0) {
            StorageVolume primaryStorageVolume = getPrimaryStorageVolume(context);
            if (primaryStorageVolume != null) {
                volumes.add(primaryStorageVolume);
            }
            StorageVolume externalStorageVolume = getExternalStorageVolume(context);
            if (externalStorageVolume != null) {
                volumes.add(externalStorageVolume);
            }
        }
        volumes.trimToSize();
        return volumes;
    }

    /**
     * True only when some listed volume is both mounted and removable, so the primary fallback
     * volume, which is never removable, cannot satisfy it.
     */
    public static boolean isStorageAvailable(Context context) {
        List volumes = getStorageVolumes(context);
        if (volumes != null && volumes.size() > 0) {
            Iterator iterator = volumes.iterator();
            while (iterator.hasNext()) {
                StorageVolume volume = (StorageVolume) iterator.next();
                if (volume.isMounted()
                        && volume.isRemovable()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the same scan as isStorageAvailable but returns the first matching volume, or null when
     * none matches.
     */
    public static StorageVolume getWritableMountedVolume(Context context) {
        List volumes = getStorageVolumes(context);
        if (volumes != null && volumes.size() > 0) {
            Iterator iterator = volumes.iterator();
            while (iterator.hasNext()) {
                StorageVolume volume = (StorageVolume) iterator.next();
                if (volume.isMounted()
                        && volume.isRemovable()) {
                    return volume;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Describes the Environment external storage directory only when its state is mounted and
     * returns null otherwise. emulated is never set here, so it stays false.
     */
    public static StorageVolume getExternalStorageVolume(Context context) {
        String externalStoragePath;
        StorageVolume volume = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            volume = new StorageVolume(externalStoragePath);
            volume.state = Environment.MEDIA_MOUNTED;
            volume.removable = Environment.isExternalStorageRemovable();
            StatFs stat = new StatFs(externalStoragePath);
            long blockSize = stat.getBlockSize();
            volume.totalSize = blockSize * stat.getBlockCount();
            volume.availableSize = blockSize * stat.getAvailableBlocks();
        }
        return volume;
    }

    public static StorageVolume getPrimaryStorageVolume(Context context) {
        String externalStoragePath;
        boolean emulated = false;
        String externalStorageState = Environment.getExternalStorageState();
        // Mounted, non-removable external storage is used and marked emulated. Otherwise the data
        // directory is used and emulated stays false.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)
                && Environment.isExternalStorageRemovable() == false) {
            // External storage exists and can be used as primary storage.
            externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            emulated = true;
        } else {
            // External storage either doesn't exists, or it doesn't qualify as
            // primary storage.
            // Use internal storage directory as primary storage instead.
            externalStoragePath = Environment.getDataDirectory().getPath();
        }
        StorageVolume volume = null;
        // Whichever directory was chosen, the volume is reported as mounted and non-removable.
        if (externalStoragePath != null) {
            volume = new StorageVolume(externalStoragePath);
            volume.state = Environment.MEDIA_MOUNTED;
            volume.removable = false;
            volume.emulated = emulated;
            StatFs stat = new StatFs(externalStoragePath);
            long blockSize = stat.getBlockSize();
            volume.totalSize = blockSize * stat.getBlockCount();
            volume.availableSize = blockSize * stat.getAvailableBlocks();
        }
        return volume;
    }

    /**
     * Returns the external storage directory when its state is mounted. Otherwise it returns null
     * and, when context is non-null, shows a fixed toast message.
     */
    public static String getExternalStoragePathOrNotify(Context context) {
        String sdCardPath = null;
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            // 有SD卡
            sdCardPath = Environment.getExternalStorageDirectory().toString();
        } else {
            if (context != null) {
                ToastUtil.showSingleToast(context, "未发现SD卡，请插入SD卡后再试");
            }
        }
        return sdCardPath;
    }

    public static String getExternalStoragePath() {
        // Passing a null context means no toast is shown when external storage is not mounted.
        return getExternalStoragePathOrNotify(null);
    }

}
