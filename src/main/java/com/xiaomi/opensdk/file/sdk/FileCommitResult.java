/*
 * Wraps a parsed response map as a result that holds only its "stat" string. The static PARSER is
 * how instances are made: it turns each map it is given into a new result.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.utils.ApiDataHelper;

import java.util.Map;
import java.util.zip.DataFormatException;

public class FileCommitResult implements ApiDataHelper.IKscData {

    public final String stat;

    private FileCommitResult(Map<String, Object> data) {
        this.stat = ApiDataHelper.asString(data, "stat");
    }

    public static final ApiDataHelper.IKscData.Parser<FileCommitResult> PARSER= new ApiDataHelper.IKscData.Parser<FileCommitResult>() {
        @Override
        public FileCommitResult parserMap(Map<String, Object> data, String... names) throws DataFormatException, KscException {
            // The names varargs is not read, so every map becomes a result whatever keys it holds.
            return new FileCommitResult(data);
        }
    };
}
