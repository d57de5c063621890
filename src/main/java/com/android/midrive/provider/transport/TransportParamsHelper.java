/*
 * Prepares ContentValues for inserting and updating transfer rows. makeInsertParams checks the
 * required keys, applies defaults and adds derived columns, such as order, file type, both depths
 * and a waiting state, into a fresh object. filterUpdateParams strips the columns a caller in
 * another process may not change. The static getters read a key and either throw or return a
 * default when it is absent.
 */
package com.android.midrive.provider.transport;

import android.content.ContentValues;
import android.os.Binder;

import com.android.midrive.provider.data.ITransDef;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TransportParamsHelper implements ITransDef{
    /**
     * Supplies the _order value per priority on each insert.
     */
    private SequenceManager mSeqs;
    
    /**
     * Columns a caller in another process may update; any other key is dropped.
     */
    private static final Set<String> COMMON_UPDATE_COLUMNS = new HashSet<>();
    static{
        COMMON_UPDATE_COLUMNS.add("net_type");
        COMMON_UPDATE_COLUMNS.add("dest_state");
        COMMON_UPDATE_COLUMNS.add("extras");
        COMMON_UPDATE_COLUMNS.add("priority");
        COMMON_UPDATE_COLUMNS.add("_order");
    }
    
    /**
     * The only dest_state values accepted from another process.
     */
    private static final Set<Integer> COMMON_DEST_STATE = new HashSet<>();
    static{
        COMMON_DEST_STATE.add(STATE_WAITING);
        COMMON_DEST_STATE.add(STATE_PAUSED);
        COMMON_DEST_STATE.add(STATE_DELETED);
    }
    
    public TransportParamsHelper(SequenceManager seqs){
        mSeqs = seqs;
    }
    
    public ContentValues makeInsertParams(ContentValues values){
        // These four keys are required and throw IllegalArgumentException when absent; the rest
        // fall back to defaults.
        String account = getStringOrThrow("account", values);
        String from = getStringOrThrow("_from", values);
        String to = getStringOrThrow("_to", values);
        int type = getIntOrThrow("type",values);
        
        int nettype = getAsInt("net_type", values, NET_TYPE_WIFI);
        int priority = getAsInt("priority", values, PRIORITY_NORMAL);
        String extras = getAsString("extras", values, "");
        
        // Order is drawn from the sequence for this row's priority, so each insert advances it.
        int order = getOrder(priority);
        
        // For uploads, file type is taken from the source path on the local file system.
        int file_type = getFileType(type,from);
        int depth_from = TransItem.getDepth(from);
        int depth_to = TransItem.getDepth(to);
        // A new row always starts waiting, whatever state the caller passed.
        int state = STATE_WAITING;
        
        // Only the listed columns are copied, so unknown keys in the input never reach the insert.
        ContentValues newValues = new ContentValues();
        newValues.put("account", account);
        newValues.put("_from", from);
        newValues.put("_to",to);
        newValues.put("type",type);
        newValues.put("net_type", nettype);
        newValues.put("priority", priority);
        newValues.put("extras", extras);
        newValues.put("_order", order);
        
        newValues.put("file_type", file_type);
        newValues.put("depth_from", depth_from);
        newValues.put("depth_to", depth_to);
        newValues.put("state", state);
        return newValues;
    }
    
    /**
     * 过滤下发来的参数，去除传输管理器不允许修改的字段
     */
    public static void filterUpdateParams(ContentValues values){
        Iterator<Map.Entry<String, Object>> iterator = values.valueSet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            // Outside a binder call this is the local pid, so in-process updates and pid 0 skip
            // filtering.
            int pid = Binder.getCallingPid();
            if(pid != android.os.Process.myPid() && pid != 0){ //当进程不是传输进程本身，需要过滤下发的参数
                final String key = entry.getKey();
                boolean good = false;
                // dest_state is checked by value rather than by name, so a disallowed state is
                // removed.
                if("dest_state".equals(key)){
                    int dest_state = values.getAsInteger(key);
                    good = COMMON_DEST_STATE.contains(dest_state);
                }
                else{
                    good = COMMON_UPDATE_COLUMNS.contains(key);
                }
                
                if(!good){
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Only an upload whose path is an existing directory counts as a folder; a missing path or any
     * download counts as a file.
     */
    private int getFileType(int type,String pathname){
        int file_type = FILE_TYPE_FILE;
        if(type == TYPE_UPLOAD){
            File file = new File(pathname);
            if(!file.isFile() && file.isDirectory()){
                file_type = FILE_TYPE_FOLDER;
            }
        }
        return file_type;
    }
    
    private int getOrder(int priority){
        return mSeqs.next(priority);
    }
    
    public static boolean hasKey(String key,ContentValues values){
        // A null ContentValues counts as lacking every key, so the OrThrow getters throw for it.
        return values == null ? false : values.containsKey(key);
    }
    
    public static String getStringOrThrow(String key,ContentValues values){
        if(!hasKey(key, values)){
            throw new IllegalArgumentException("values contains no key:" + key);
        }
        else{
            return values.getAsString(key);
        }
    }
    
    public static String getAsString(String key,ContentValues values,String def){
        return hasKey(key,values) ? values.getAsString(key) : def;
    }
    
    public static int getIntOrThrow(String key,ContentValues values){
        if(!hasKey(key, values)){
            throw new IllegalArgumentException("values contains no key:" + key);
        }
        else{
            return values.getAsInteger(key);
        }
    }
    
    public static int getAsInt(String key,ContentValues values,int def){
        return hasKey(key,values) ? values.getAsInteger(key) : def;
    }

}
