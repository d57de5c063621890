/*
 * Builds a list of storage volumes and maps file paths onto them as a mount point plus a relative
 * path. The volume list comes from a reflective call to StorageManager.getVolumeList when that
 * works, and otherwise from scanning the children of /storage, or /mnt when /storage does not
 * exist. The reflected Method handles are looked up once in static initializers and shared by
 * every call. Relative paths can then be anchored either on the primary volume or on each mounted
 * volume.
 */
package com.android.midrive.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.util.LangUtils;

public class VolumeUtils extends ReflectionUtils {

    /**
     * Pairs a volume (or null) with a path. absPath is computed once in the constructor, so both
     * fields must be final and set before genAbsolutePath runs.
     */
    public static class VolumePath {
        public final String path;  // 文件路径，不带挂载点。
        public final VolumeInfo volume; // mountpoint or null.
        public final String absPath;  // 文件绝对路径。

        private VolumePath(VolumeInfo volume, String path) {
            this.volume = volume;
            this.path = path;

            this.absPath = genAbsolutePath();
        }

        /**
         * Two VolumePaths are equal only when their path strings match and their volumes are equal
         * by VolumeInfo.equals; a null volume equals only another null volume.
         */
        @Override
        public boolean equals(Object o) {
            boolean isEq = false;
            if (o instanceof VolumePath) {
                VolumePath other = (VolumePath)o;
                isEq = TextUtils.equals(this.path, other.path);
                isEq &= LangUtils.equals(volume, other.volume);
            }
            return isEq;
        }

        @Override
        public int hashCode() {
            return LangUtils.hashCode(LangUtils.hashCode(LangUtils.HASH_SEED, path), volume);
        }

        /**
         * Returns only the relative path, so two VolumePaths on different volumes can print the
         * same text.
         */
        @Override
        public String toString() {
            return path;
        }

        /**
         * A null volume or a path starting with the separator is taken as already absolute;
         * otherwise the path is joined under the volume's mount point, e.g. volume
         * "/storage/sdcard1" with path "DCIM" gives "/storage/sdcard1/DCIM".
         */
        private String genAbsolutePath() {
            String absPath;
            if (volume == null || path.startsWith(File.separator)) {
                absPath = path;
            } else {
                absPath = new File(volume.mPath, path).getAbsolutePath();
            }
            return absPath;
        }
    }

    /**
     * Describes one storage volume. Fields are public and filled field by field by the two list
     * builders below, so defaults (removable true, fat id -1) remain whenever a builder does not
     * set them.
     */
    public static class VolumeInfo {
        public int mStorageId;
        private String mDescription;
        public boolean mPrimary = false;
        public boolean mRemovable = true;
        public String mPath;

        public String mState;
        public int mFatId = -1;

        /**
         * When no description was set (always the case for the directory-scan builder), falls back
         * to the last path component, e.g. "/storage/usbdisk" gives "usbdisk".
         */
        public String getDescription(Context context) {
            return TextUtils.isEmpty(mDescription) ? new File(mPath).getName() : mDescription;
        }

        public String getPath() {
            return mPath == null ? "" : mPath;
        }

        /**
         * Decides by label only: an empty label or one containing "usb" in any letter case counts
         * as USB.
         */
        public boolean isUsb(Context context) {
            String label = getDescription(context);
            return TextUtils.isEmpty(label) || label.toLowerCase().contains("usb");
        }

        public boolean isVolumeMounted() {
            return TextUtils.equals(Environment.MEDIA_MOUNTED, mState);
        }

        /**
         * Compares every field except mPrimary, so a primary and non-primary entry with otherwise
         * equal fields are equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean isEq = false;
            if (o instanceof VolumeInfo) {
                VolumeInfo other = (VolumeInfo)o;
                isEq = true;
                isEq &= mStorageId == other.mStorageId;
                isEq &= TextUtils.equals(mPath, other.mPath);
                isEq &= TextUtils.equals(mDescription, other.mDescription);
                isEq &= mRemovable == other.mRemovable;
                isEq &= TextUtils.equals(mState, other.mState);
                isEq &= mFatId == other.mFatId;
            }
            return isEq;
        }

        /**
         * Hashes only mPath; this stays consistent with equals because equal objects always share
         * the same mPath.
         */
        @Override
        public int hashCode() {
            return LangUtils.hashCode(LangUtils.HASH_SEED, mPath);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("VolumeInfo [");
            sb.append("mStorageId=").append(mStorageId);
            sb.append(", mPath=").append(mPath);
            sb.append(", mDescription=").append(mDescription);
            sb.append(", mState=").append(mState);
            sb.append(", mRemovable=").append(mRemovable);
            sb.append(", mFatId=").append(mFatId);
            sb.append("]");

            return sb.toString();
        }
    }

    private static final String LOG_TAG = "VolumeUtils";

    private static final String VOLUME_FILENAME = ".volume";

    private static final File FILE_MNT = new File("/mnt");
    private static final File FILE_STORAGE = new File("/storage");
    /**
     * Read once when the class loads; every primary-volume check below compares against this
     * cached value.
     */
    private static final File FILE_PRIMARY_ROOT = Environment.getExternalStorageDirectory();

    /**
     * Sorts the primary root before everything else, then orders the rest by directory name
     * ignoring case.
     */
    private static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return TextUtils.equals(FILE_PRIMARY_ROOT.getAbsolutePath(), f1.getAbsolutePath())
                   ? -1
                   : TextUtils.equals(FILE_PRIMARY_ROOT.getAbsolutePath(), f2.getAbsolutePath())
                       ? 1
                       : f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * A null handle here is treated as unavailable: the scan path simply leaves mRemovable at its
     * default.
     */
    private static final Method METHOD_isExternalStorageRemovable;
    static {
        METHOD_isExternalStorageRemovable = getMethod(Environment.class, "isExternalStorageRemovable");
    }

    private static final Method METHOD_getVolumeList;
    private static final Method METHOD_getVolumeState;
    static {
        // These handles are used only by the reflective builder; if either lookup fails, that
        // builder throws and the directory scan is used instead.
        Class<?> storageManager = getClass("android.os.storage.StorageManager");
        METHOD_getVolumeList = getMethod(storageManager, "getVolumeList");
        METHOD_getVolumeState = getMethod(storageManager, "getVolumeState", String.class);
    }

    /**
     * Never returns null; an empty or missing list becomes a zero-length array.
     */
    public static VolumeInfo[] getVolumeList(Context context) {
        ArrayList<VolumeInfo> volumes = _getVolumeList(context);

        return volumes == null || volumes.size() <= 0
               ? new VolumeInfo[0]
               : volumes.toArray(new VolumeInfo[volumes.size()]);
    }

    /**
     * Keeps only volumes whose state is MEDIA_MOUNTED, removing the rest through the iterator so
     * the list can be filtered in place.
     */
    public static VolumeInfo[] getAvailableVolumeList(Context context) {
        ArrayList<VolumeInfo> volumes = _getVolumeList(context);
        Iterator<VolumeInfo> iter = volumes.iterator();
        while (iter.hasNext()) {
            VolumeInfo info = iter.next();
            if (!TextUtils.equals(info.mState, Environment.MEDIA_MOUNTED)) {
                iter.remove();
            }
        }
        return volumes == null || volumes.size() <= 0
               ? new VolumeInfo[0]
               : volumes.toArray(new VolumeInfo[volumes.size()]);
    }

    /**
     * Array variant used by getAvailableVolumePath: null in gives null out, otherwise a new array
     * holding only the mounted entries in their original order.
     */
    private static VolumeInfo[] getAvailableVolumeList(VolumeInfo[] volumes) {
        VolumeInfo[] result;

        if (volumes == null) {
            result = null;
        } else {
            ArrayList<VolumeInfo> availList = new ArrayList<VolumeInfo>();
            for (VolumeInfo info : volumes) {
                if (TextUtils.equals(info.mState, Environment.MEDIA_MOUNTED)) {
                    availList.add(info);
                }
            }
            result = availList.toArray(new VolumeInfo[availList.size()]);
        }

        return result;
    }

    /**
     * Picks the first volume flagged primary; if none is flagged, the first volume in the list
     * stands in, and null is returned only when the list is empty.
     */
    public static VolumeInfo getPrimaryVolume(Context context) {
        VolumeInfo result = null;

        ArrayList<VolumeInfo> volumes = _getVolumeList(context);
        Iterator<VolumeInfo> iter = volumes.iterator();
        while (iter.hasNext()) {
            VolumeInfo volume = iter.next();
            if (volume.mPrimary) {
                result = volume;
                break;
            }
        }

        result = result == null && volumes.size() > 0 ? volumes.get(0) : result;

        return result;
    }

    /**
     * Same rule as the Context variant but over a caller-supplied array, returning null for a null
     * or empty array.
     */
    private static VolumeInfo getPrimaryVolume(VolumeInfo []volumes) {
        VolumeInfo result = null;

        if (volumes != null) {
            for (VolumeInfo v : volumes) {
                if (v.mPrimary) {
                    result = v;
                    break;
                }
            }
            result = result == null && volumes.length > 0 ? volumes[0] : result;
        }

        return result;
    }

    /**
     * Any exception from the reflective path falls back to the directory scan. That scan returns
     * null when the directory is empty or unreadable; null is returned as an empty list.
     */
    private static ArrayList<VolumeInfo> _getVolumeList(Context context) {
        ArrayList<VolumeInfo> volumes;
        try {
            volumes = _getVolumeListNew(context);
        } catch (Exception e) {
            volumes = _getVolumeListOld(context);
        }

        return volumes == null ? new ArrayList<VolumeInfo>() : volumes;
    }

    /**
     * Each direct child of the chosen root directory becomes one volume, whether or not anything
     * is mounted there.
     */
    private static ArrayList<VolumeInfo> _getVolumeListOld(Context context) {
        ArrayList<VolumeInfo> result = null;

        File[] subVolumes = (FILE_STORAGE.exists() ? FILE_STORAGE : FILE_MNT).listFiles();
        if (subVolumes != null && subVolumes.length > 0) {
            result = new ArrayList<VolumeInfo>();

            // Sorting first makes the storage ids below depend on sorted position, so the same
            // directory set always gets the same ids.
            Arrays.sort(subVolumes, FILE_NAME_COMPARATOR);

            // j starts at 65537 and grows by 65536 per entry: the first sorted entry gets 65537,
            // the second 131073, the third 196609.
            for (int i=0, j=65537; i<subVolumes.length; i++,j=j+65536) {
                File f = subVolumes[i];

                VolumeInfo info = new VolumeInfo();
                info.mStorageId = j;
                info.mPath = f.getAbsolutePath();
                info.mFatId = FileUtils.getFatVolumeId(info.mPath);
                info.mPrimary = LangUtils.equals(f, FILE_PRIMARY_ROOT);
                // Only the primary entry takes removability and state from Environment; a failed
                // reflective call is logged and keeps the default removable value of true.
                if (info.mPrimary) {
                    if (METHOD_isExternalStorageRemovable != null) {
                        try {
                            info.mRemovable = (Boolean)METHOD_isExternalStorageRemovable.invoke(null);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Failed to call isExternalStorageRemovable.", e);
                        }
                    }
                    info.mState = Environment.getExternalStorageState();
                } else {
                    // A fat id of -1 marks the entry removed; otherwise it is mounted when
                    // writable and mounted read-only when not.
                    info.mState = info.mFatId == -1
                                  ? Environment.MEDIA_REMOVED
                                  : FileUtils.isWriteable(f) ? Environment.MEDIA_MOUNTED : Environment.MEDIA_MOUNTED_READ_ONLY;
                }

                result.add(info);
            }
        }

        return result;
    }

    /**
     * Any failure here propagates to _getVolumeList, which then falls back to the directory scan;
     * a null result from getVolumeList instead yields an empty list with no fallback.
     */
    private static ArrayList<VolumeInfo> _getVolumeListNew(Context context)
        throws NoSuchMethodException,
        IllegalArgumentException,
        IllegalAccessException,
        InvocationTargetException,
        ClassNotFoundException {
        ArrayList<VolumeInfo> volumeList = null;

        Object mgr = context.getSystemService(Context.STORAGE_SERVICE);
        // Throwing rather than returning null is what sends the caller to the directory-scan
        // fallback.
        if (mgr == null || METHOD_getVolumeList == null) {
            throw new IllegalAccessException("Failed call android.os.storage.StorageManager.getVolumeList()");
        }
        Object[] volumes = (Object[])METHOD_getVolumeList.invoke(mgr);
        if (volumes != null) {
            volumeList = new ArrayList<VolumeInfo>();
            String primaryRoot = FILE_PRIMARY_ROOT.getAbsolutePath();
            for (Object v : volumes) {
                VolumeInfo info = new VolumeInfo();
                info.mStorageId = StorageVolumeCompat.getStorageId(v);
                info.mPath = StorageVolumeCompat.getPath(v);
                // Primary is decided by exact path match with the external storage directory, not
                // by any flag from the platform volume.
                info.mPrimary = TextUtils.equals(primaryRoot, info.mPath);
                info.mDescription = StorageVolumeCompat.getDescription(v, context);
                info.mRemovable = StorageVolumeCompat.isRemovable(v);
                info.mState = (String)METHOD_getVolumeState.invoke(mgr, info.mPath);
                info.mFatId = StorageVolumeCompat.getFatVolumeId(v);

                volumeList.add(info);
            }
        }

        return volumeList;
    }

    public static VolumePath getVolumePath(Context context, File file) {
        return getVolumePath(file, getVolumeList(context));
    }

    /**
     * With no volumes the whole absolute path is kept and the volume is null. Otherwise volumes
     * are tried in array order and the first match wins.
     */
    public static VolumePath getVolumePath(File file, VolumeInfo[]volumes) {
        if (volumes == null || volumes.length <= 0) {
            return new VolumePath(null, file.getAbsolutePath());
        }

        VolumeInfo volume = null;

        String absPath = file.getAbsolutePath();
        String path = absPath;
        for (VolumeInfo v : volumes) {
            // Requires either an exact match or the mount point followed by "/", so
            // "/storage/sdcard10/a" does not match a volume at "/storage/sdcard1".
            if (TextUtils.equals(absPath, v.mPath) || absPath.startsWith(v.mPath + "/")) {
                volume = v;

                // Strips the mount point and its slash: "/storage/sdcard1/DCIM/a.jpg" on
                // "/storage/sdcard1" gives "DCIM/a.jpg", while the mount point itself gives an
                // empty path.
                int len = v.mPath.length();
                if (absPath.length() > len) {
                    path = absPath.substring(len + 1);
                } else {
                    path = absPath.substring(len);
                }
                break;
            }
        }

        return new VolumePath(volume, path);
    }

    /**
     * An absolute path is resolved against the volume list; a relative one is placed on the
     * primary volume, and null results when there is no volume to use.
     */
    public static VolumePath getPrimaryVolumePath(String path, VolumeInfo []volumes) {
        VolumePath vp;

        if (path.startsWith(File.separator)) {
            vp = getVolumePath(new File(path), volumes);
        } else {
            VolumeInfo primaryVolume = getPrimaryVolume(volumes);
            vp = primaryVolume == null ? null : new VolumePath(primaryVolume, path);
        }

        return vp;
    }

    /**
     * An absolute path yields exactly one element. A relative path yields one VolumePath per
     * mounted volume, e.g. "Download" with two mounted volumes gives two entries sharing that
     * relative path.
     */
    public static VolumePath[] getAvailableVolumePath(String path, VolumeInfo []volumes) {
        VolumePath[] vps;

        if (path.startsWith(File.separator)) {
            vps = new VolumePath[1];
            vps[0] = getVolumePath(new File(path), volumes);
        } else {
            VolumeInfo[] availVolumes = getAvailableVolumeList(volumes);
            vps = new VolumePath[availVolumes.length];
            for (int i = 0; i < availVolumes.length; ++i) {
                vps[i] = new VolumePath(availVolumes[i], path);
            }
        }

        return vps;
    }
}
