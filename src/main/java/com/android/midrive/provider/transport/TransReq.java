/*
 * Translates between content URIs and SQL filters for transfer rows. The static generate methods
 * write a destination path, a depth window, type, file type, account, source path and int lists
 * into a URI; ParamEncoder joins the lists with ";". A TransReq built from such a URI reads them
 * back. getSelection then builds a WHERE clause with two "?" marks, and getSelectionArgs fills
 * them. The two must be used together, with the arguments in the order minimum depth, then maximum
 * depth. Quotes in string filters are doubled, and int lists become IN clauses.
 */
package com.android.midrive.provider.transport;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.provider.data.ITransDef;

public class TransReq implements ITransDef{
    private static final String LOG_TAG = "TransReq";
    private static final String PATH_PREFIX = "/trans/to_path/";
    private static final Uri BASE_URI = TransProvider.getContentUri();
    private String mAccount;
    private String mFrom;
    private String mTo;
    private Uri mUri;
    private static final String PARAM_NET_TYPE   = "param_net_type";
    private static final String PARAM_STATE      = "param_state";
    private static final String PARAM_PRIORITY   = "param_priority";
    private static final String PARAM_DEPTH_FROM = "param_depth_from";
    private static final String PARAM_DEPTH_TO   = "param_depth_to";
    private static final String PARAM_TYPE       = "param_type";
    private static final String PARAM_FROM_PATH  = "param_from_path";
    private static final String PARAM_FILE_TYPE  = "param_file_type";
    private static final String PARAM_ACCOUNT    = "param_account";
    
    /**
     * Account, source and destination are parsed once here; every other filter is read again from
     * mUri on each call.
     */
    public TransReq(Uri uri){
        mUri = uri;
        mAccount = parserAccount(uri);
        mFrom = parserFrom(uri);
        mTo = parserTo(uri);
    }
    
    public String getSelection(){
        // A depth_from that is 0, missing or not plain digits (a negative value included) reads as
        // 0, which makes the path itself match as well as its descendants.
        boolean containsRoot = getIntQueryParameter(mUri,PARAM_DEPTH_FROM,0) == 0;
        
        StringBuilder sb = new StringBuilder();
        sb.append(buildPathSql("_to",mTo,containsRoot));
        // These two placeholders take getSelectionArgs()[0] and [1], so their order here must
        // match that array.
        sb.append(" and ").append("depth_to").append(">=?");
        sb.append(" and ").append("depth_to").append("<=?");
        if(!TextUtils.isEmpty(mAccount)){
            // Doubling quotes keeps the literal intact, e.g. account o'k becomes 'o''k'.
            sb.append(" and ").append("account").append("='").append(mAccount.replace("'", "''")).append("'");
        }
        if(!TextUtils.isEmpty(mFrom)){
            sb.append(" and ").append("_from").append("='").append(mFrom.replace("'", "''")).append("'");
        }
        
        int type = parserType(mUri);
        if(type != -1){
            sb.append(" and ").append("type").append("=").append(type);
        }
        
        // Reads the same parameter as parserFileType; -1 means no file type filter.
        type = getIntQueryParameter(mUri,PARAM_FILE_TYPE,-1);
        if(type != -1){
            sb.append(" and ").append("file_type").append("=").append(type);
        }
        
        // An absent or empty list parameter decodes to null, so no IN clause is added.
        int[] nettypes = parserNetType(mUri);
        if(nettypes != null && nettypes.length > 0){
            sb.append(" and ").append("net_type").append(buildSqlIn(nettypes));
        }
        
        int[] priorities = parserPriority(mUri);
        if(priorities != null && priorities.length > 0){
            sb.append(" and ").append("priority").append(buildSqlIn(priorities));
        }
        
        int[] states = parserState(mUri);
        if(states != null && states.length > 0){
            sb.append(" and ").append("state").append(buildSqlIn(states));
        }
        
        return sb.toString();
    }
    
    // Matches descendants of path by range: '0' is the character right after '/'.
    private static String buildPathSql(String column,String path,boolean containsRoot){
        if(TextUtils.isEmpty(path) || "/".equals(path)){
            return "1=1";
        }
        path = path.replace("'", "''");
        
        StringBuilder sb = new StringBuilder();
        // For path "/a" this gives (_to='/a' or (_to>'/a/' and _to<'/a0')) under byte-wise
        // comparison. It matches "/a" and "/a/x", but not "/ab", since 'b' sorts after '0', and
        // not "/a.b", since '.' sorts before '/'.
        if(containsRoot){
            sb.append("(").append(column).append("='").append(path).append("'");
            sb.append(" or (").append(column).append(">'").append(path).append('/').append("'");
            sb.append(" and ").append(column).append("<'").append(path).append('0').append("'");
            sb.append("))");
        }
        else{
            // Without the equality branch only strict descendants match; the path row itself is
            // left out.
            sb.append(column).append(">'").append(path).append('/').append("'");
            sb.append(" and ").append(column).append("<'").append(path).append('0').append("'");
        }
        return sb.toString();
    }
    
    /**
     * The window is relative to the destination's depth. If getDepth returns 2, depth_from is 1
     * and depth_to is 3, the args are "3" and "5"; the maximum is capped at MAX_DEPTH and the
     * minimum is floored at 0.
     */
    public String[] getSelectionArgs(){
        final String[] result = new String[2];
        final int depth = getDepth();
        final int from = getIntQueryParameter(mUri,PARAM_DEPTH_FROM,0);
        final int to = getIntQueryParameter(mUri,PARAM_DEPTH_TO,0);
        int min = depth + from;
        min = min < 0 ? 0 : min;
        int max = depth + to;
        max = max > MAX_DEPTH ? MAX_DEPTH : max;
        result[0] = String.valueOf(min);
        result[1] = String.valueOf(max);
        return result;
    }
    
    public int getDepth(){
        // Depth of the parsed destination, which is null when the URI had no path after the
        // prefix.
        return TransItem.getDepth(mTo);
    }
    
    public Uri getNotifyUri(){
        return mUri;
    }
    
    public static String parserAccount(Uri uri){
        return uri == null ? null : uri.getQueryParameter(PARAM_ACCOUNT);
    }
    
    /**
     * Returns everything after "/trans/to_path/", so "/trans/to_path//a/b" gives "/a/b"; the bare
     * prefix or any other path gives null.
     */
    public static String parserTo(Uri uri){
        String to_path = null;
        if(uri != null){
            String path = uri.getPath();
            if(path != null && path.startsWith(PATH_PREFIX)){
                if(!path.equals(PATH_PREFIX)){
                    to_path = path.substring(PATH_PREFIX.length());
                }
            }
        }
        return to_path;
    }
    
    public static String parserFrom(Uri uri){
        return uri == null ? null : uri.getQueryParameter(PARAM_FROM_PATH);
    }
    
    /**
     * The trailing slash is trimmed first, so "/trans/12/" gives 12, while "/trans/to_path/x"
     * fails parsing and stays -1.
     */
    public static int parserId(Uri uri){
        int id = -1;
        if(uri != null){
            String path = collatePath(uri.getPath());
            String prefix = "/trans/";
            if(path != null && path.startsWith(prefix)){
                if(!path.equals(prefix)){
                    path = path.substring(prefix.length());
                    try{
                       id = Integer.parseInt(path);
                    }
                    catch(NumberFormatException e){
                        // not a numeric id, keep -1
                    }
                }
            }
        }
        return id;
    }
    
    public static int parserType(Uri uri){
        return uri == null ? -1 : getIntQueryParameter(uri,PARAM_TYPE,-1);
    }
    
    public static int parserFileType(Uri uri){
        return uri == null ? -1 :getIntQueryParameter(uri, PARAM_FILE_TYPE, -1);
    }
    
    public static int[] parserState(Uri uri){
        return uri == null ? null : ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_STATE));
    }
    
    public static int[] parserNetType(Uri uri){
        return uri == null ? null : ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_NET_TYPE));
    }
    
    public static int[] parserPriority(Uri uri){
        return uri == null ? null : ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_PRIORITY));
    }
    
    public static Uri generateDownloadUri(String account,String local,int depthStart,int depthEnd,int fileType,int[] states){
        // The local path is used as the destination path filter.
        return generateUri(account,TYPE_DOWNLOAD,null,local,depthStart,depthEnd,fileType,states,null,null);
    }
    
    public static Uri generateUploadUri(String account,String remote,int depthStart,int depthEnd,int fileType,int[] states){
        // The remote path is used as the destination path filter.
        return generateUri(account,TYPE_UPLOAD,null,remote,depthStart,depthEnd,fileType,states,null,null);
    }
    
    public static Uri generateUri(String account,int type,String from,String to,int depthStart,int depthEnd,
            int fileType, int[] states, int[] nettypes, int[] priorities){
        // depth_from, file_type and depth_to are always written, while type is written only when
        // non-negative. An empty array writes an empty parameter, which decodes to null and so
        // filters nothing.
        Uri uri = generateBaseUri(to);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(PARAM_DEPTH_FROM, String.valueOf(depthStart));
        builder.appendQueryParameter(PARAM_FILE_TYPE,String.valueOf(fileType));
        builder.appendQueryParameter(PARAM_DEPTH_TO, String.valueOf(depthEnd));
        if(type >= 0){
            builder.appendQueryParameter(PARAM_TYPE, String.valueOf(type));
        }
        if(states != null){
            builder.appendQueryParameter(PARAM_STATE, ParamEncoder.encodeIntArray(states));
        }
        if(nettypes != null){
            builder.appendQueryParameter(PARAM_NET_TYPE, ParamEncoder.encodeIntArray(nettypes));
        }
        if(priorities != null){
            builder.appendQueryParameter(PARAM_PRIORITY, ParamEncoder.encodeIntArray(priorities));
        }
        if(!TextUtils.isEmpty(from)){
            builder.appendQueryParameter(PARAM_FROM_PATH, from);
        }
        if(!TextUtils.isEmpty(account)){
            builder.appendQueryParameter(PARAM_ACCOUNT, account);
        }
        return builder.build();
    }
    
    public static Uri generateNoPathUri(String account,int type,int fileType, int[] states, int[] nettypes, int[] priorities){
        // A null destination collates to "/", so buildPathSql yields "1=1" and only the other
        // filters apply.
        return generateUri(account,type,null,null,0,MAX_DEPTH,
                fileType,states,nettypes,priorities);
    }
    
    public static Uri generateAccountUri(String account){
        // fileType -1 is written as "-1", and getIntQueryParameter rejects the minus sign, so it
        // reads back as its -1 default.
        return generateUri(account,-1,null,null,0,MAX_DEPTH,-1,null,null,null);
    }
    
    public static Uri generateBaseUri(String path){
        String path_collated = collatePath(path);
        // Uri.encode leaves '/' unescaped, so path segments stay separate. The collated path's
        // leading slash survives in what parserTo extracts.
        return Uri.withAppendedPath(BASE_URI, "to_path/" + Uri.encode(path_collated, "/"));
    }
    
    /**
     * Gives every path a leading slash and drops one trailing slash: null becomes "/", "a/b/"
     * becomes "/a/b", and "/" stays "/".
     */
    public static String collatePath(String path){
        if(path == null){
            path = "/";
        }
        else{
            if(!path.startsWith("/")){
                path = "/" + path;
            }
            if(path.length() > 1 && path.endsWith("/")){
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }
    
    private static int getIntQueryParameter(Uri uri,String key,int def){
        String value = uri.getQueryParameter(key);
        // isDigitsOnly turns away signs, so negative values fall back to def.
        if(TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)){
            return def;
        }
        else{
            int result = def;
            try{
                result = Integer.parseInt(value);
            }
            catch(NumberFormatException e){
                // Only reachable for digit strings too large for int, such as "99999999999"; def
                // is returned after logging.
                Log.w(LOG_TAG,"The value of " + key + " is not a int number. Uri=" + uri,e);
            }
            return result;
        }
    }
    
    /**
     * Turns {1,2} into " in(1,2) ", with padding spaces so it can follow a column name directly.
     */
    private static String buildSqlIn(int[] values){
        StringBuilder sb = new StringBuilder();
        sb.append(" in(");
        for(int index = 0;index < values.length;index++){
            sb.append(values[index]);
            if(index != values.length - 1){
                sb.append(",");
            }
        }
        sb.append(") ");
        return sb.toString();
    }
    
    public static class ParamEncoder{
        private static final String SPLIT = ";";
        public static String encodeIntArray(int[] values){
            StringBuilder sb = new StringBuilder();
            // {1,2,3} becomes "1;2;3", and an empty array becomes "".
            for(int index = 0;index < values.length;index++){
                sb.append(values[index]);
                if(index != values.length - 1){
                    sb.append(SPLIT);
                }
            }
            return sb.toString();
        }
        
        public static int[] decodeIntArray(String value){
            // A missing or empty parameter gives null, which getSelection treats as no filter.
            if(TextUtils.isEmpty(value)){
                return null;
            }
            
            // String.split drops trailing empty pieces, so "1;2;" gives {1,2}. A non-numeric piece
            // makes Integer.parseInt throw NumberFormatException, which is not caught here.
            String[] temps = value.split(SPLIT);
            int[] result = new int[temps.length];
            for(int index = 0;index < temps.length;index++){
                result[index] = Integer.parseInt(temps[index]);
            }
            return result;
            
        }
    }

}
