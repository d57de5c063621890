/*
 * Holds the contract for turning a server answer map into data objects, plus a lookup that reads
 * any value as text.
 */
package cn.raldemex.android.utils;

import cn.raldemex.android.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * Reads values out of an answer of the storage server that was parsed into a map.
 */
public class ApiDataHelper {

    /**
     * Data object built from one server answer.
     */
    public interface IKscData {

        /**
         * Builds a data object from the answer's map; names lists the keys of interest, if any.
         */
        public interface Parser<T> {
            T parserMap(Map<String, Object> data, String... names) throws DataFormatException, KscException;
        }
    }

    /**
     * The value under key as text, or null when the map has no such value.
     */
    public static String asString(Map<String, Object> data, String key) {
        Object value = (data == null) ? null : data.get(key);
        // Any non-null value goes through toString, so a number 5 comes back as "5"; a null map
        // and a missing key both give null.
        return (value == null) ? null : value.toString();
    }
}
