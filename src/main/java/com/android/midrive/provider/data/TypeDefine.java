/*
 * Classifies file extensions into four media types (photo, audio, video and document), numbered 0
 * to 3. A static initializer splits each comma-separated extension list and fills two lookup maps:
 * one from lowercase extension to type indexes, and one from type index to that same group array.
 * The stateless singleton then answers every lookup from these maps. The name, extension and
 * size-limit arrays are all indexed by the same type numbers.
 */
package com.android.midrive.provider.data;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;

public class TypeDefine {

    public static final String TYPE_NAME_PHOTO = "type_photo";

    public static final String TYPE_NAME_AUDIO = "type_audio";

    public static final String TYPE_NAME_VIDEO = "type_video";

    public static final String TYPE_NAME_DOCUMENT = "type_doc";

    public static final int TYPE_PHOTO = 0;

    public static final int TYPE_AUDIO = 1;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_DOCUMENT = 3;

    public static final String TYPE_PHOTO_EXT = "png,jpg,bmp,jpeg,gif,jpe";

    public static final String TYPE_AUDIO_EXT = "mp3,wma,aac,ape,flac,lpcm,ac3,wav,ra,m4a";

    public static final String TYPE_VIDEO_EXT = "wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv";

    public static final String TYPE_DOCUMENT_EXT = "pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf,docx,xlsx,pptx";

    private static TypeDefine sInstance = null;

    private static final String[] TYPE_NAMES = {
        TYPE_NAME_PHOTO,
        TYPE_NAME_AUDIO,
        TYPE_NAME_VIDEO,
        TYPE_NAME_DOCUMENT,
    };

    /**
     * Parallel to TYPE_NAMES by type index, and every entry is currently 0.
     */
    private static final int[] TYPE_SIZE_LIMIT = {
        0,  // photo
        0,  // audio
        0,  // video
        0,  // document
    };

    private static final String[] TYPE_EXTS = {
        TYPE_PHOTO_EXT,
        TYPE_AUDIO_EXT,
        TYPE_VIDEO_EXT,
        TYPE_DOCUMENT_EXT,
    };

    /**
     * Both maps must be declared above the static block, because static initializers run in
     * textual order and insertTypes writes into them.
     */
    private static final HashMap<String,int[]> TYPE_INDEX = new HashMap<String,int[]>();

    private static final SparseArray<int[]> TYPE_INDEX_GROUP = new SparseArray<int[]>();

    static {
        insertTypes(TYPE_PHOTO_EXT, new int[] {TYPE_PHOTO});
        insertTypes(TYPE_AUDIO_EXT, new int[] {TYPE_AUDIO});
        insertTypes(TYPE_VIDEO_EXT, new int[] {TYPE_VIDEO});
        insertTypes(TYPE_DOCUMENT_EXT, new int[] {TYPE_DOCUMENT});
    }

    /**
     * Every extension in the list maps to the same typeIndexes array instance. If an extension
     * appeared in two lists, the later call would overwrite the earlier entry.
     */
    private static void insertTypes(String exts, int[] typeIndexes) {
        String[] exts2 = exts.toLowerCase().split(",");

        for (String ext : exts2) {
            TYPE_INDEX.put(ext, typeIndexes);
        }

        for (int typeIndex : typeIndexes) {
            TYPE_INDEX_GROUP.put(typeIndex, typeIndexes);
        }
    }

    private TypeDefine() {
    }

    public static TypeDefine getDefine() {
        if (sInstance == null) {
            sInstance = new TypeDefine();
        }
        return sInstance;
    }

    public String[] getTypeNames() {
        return TYPE_NAMES;
    }

    public int[] getTypeSizeLimit() {
        return TYPE_SIZE_LIMIT;
    }

    public int getTypeCount() {
        return TYPE_NAMES.length;
    }

    /**
     * Matching ignores case, so "JPG" returns {TYPE_PHOTO}. A null, empty or unknown extension
     * gives an empty array rather than null.
     */
    public int[] getType(String ext) {
        int[] result;
        if (TextUtils.isEmpty(ext)) {
            result = new int[0];
        } else {
            result = TYPE_INDEX.get(ext.toLowerCase());
            if (result == null) {
                result = new int[0];
            }
        }
        return result;
    }

    /**
     * SparseArray.get yields null for a tag with no group, such as 4.
     */
    public int[] getTypes(int tag) {
        return TYPE_INDEX_GROUP.get(tag);
    }

    /**
     * Commas and slashes both separate extensions: "JPG/mp3,xyz" becomes {"JPG","mp3","xyz"} and
     * yields types 0 and 1, with xyz ignored. Spaces are not trimmed, so " mp3" does not match,
     * and result order follows HashSet iteration.
     */
    public int[] getTypes(String filters) {
        if (TextUtils.isEmpty(filters)) {
            return null;
        }

        String[] exts = filters.replaceAll(",", "/").split("/");
        HashSet<Integer> types = new HashSet<Integer>();
        for (String ext : exts) {
            for (int type : getType(ext)) {
                types.add(type);
            }
        }

        int[] result = new int[types.size()];
        int i = 0;
        for (Integer type : types) {
            result[i++] = type.intValue();
        }

        // When nothing matches the result is null, not an empty array, unlike getType.
        if (types.size() <= 0) {
            result = null;
        }
        return result;
    }

    public String getExts(int typeIndex) {
        if (typeIndex < 0 || typeIndex >= TYPE_EXTS.length) {
            return null;
        }
        return TYPE_EXTS[typeIndex];
    }

    /**
     * Only photos report true; the other three types and any unknown index give false.
     */
    public boolean isThumbable(int typeIndex) {
        boolean result = false;
        switch (typeIndex) {
        case TYPE_PHOTO:
            result = true;
            break;
        case TYPE_AUDIO:
            break;
        case TYPE_VIDEO:
            break;
        case TYPE_DOCUMENT:
            break;
        }
        return result;
    }

}
