/*
 * Carries a call's outcome as one Bundle with three keys: an account, an error and a result. Every
 * setResult overload and setResults write the same result key, so the last call wins; for example,
 * setResult(5) then setResult("done") leaves "done". Parcelling writes only the Bundle, and
 * reading it back sets this class's loader so parcelable values can be rebuilt.
 */
package com.android.midrive.service.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 回馈给客户端的结构
 */
public class Result implements Parcelable {

    private static final String KEY_ACCOUNT = "account";

    private static final String KEY_ERROR = "error";

    private static final String KEY_RESULT = "result";

    /**
     * Used by ICallback.Stub to rebuild a Result from a transaction parcel.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    private Bundle mBundle;

    public Result() {
        mBundle = new Bundle();
    }

    public Result(String account) {
        mBundle = new Bundle();
        mBundle.putString(KEY_ACCOUNT, account);
    }

    public void setError(Throwable t) {
        // Stored as Serializable, so the Throwable is serialized when the Result is parcelled.
        mBundle.putSerializable(KEY_ERROR, t);
    }

    public void setResult(Parcelable data) {
        mBundle.putParcelable(KEY_RESULT, data);
    }

    public void setResult(int data) {
        mBundle.putInt(KEY_RESULT, data);
    }

    public void setResult(long data) {
        mBundle.putLong(KEY_RESULT, data);
    }

    public void setResults(ArrayList<String> data) {
        mBundle.putStringArrayList(KEY_RESULT, data);
    }

    public void setResult(ArrayList<? extends Parcelable> data) {
        mBundle.putParcelableArrayList(KEY_RESULT, data);
    }

    public void setResult(HashMap<String, String> map) {
        mBundle.putSerializable(KEY_RESULT, map);
    }

    public void setResult(String data) {
        mBundle.putString(KEY_RESULT, data);
    }

    public String getAccount() {
        return mBundle.getString(KEY_ACCOUNT, null);
    }

    public Throwable getError() {
        // Null when no error was set.
        return (Throwable) mBundle.getSerializable(KEY_ERROR);
    }

    /**
     * 调用此方法前请调用{@link #getError()}判断是否有错。
     */
    @SuppressWarnings("unchecked")
    public <T> T getResult() {
        // The cast is unchecked, so a wrong T fails at the caller's assignment; for example, a
        // stored Integer read into a String variable throws ClassCastException there.
        Object obj = null;
        try {
            obj = mBundle.get(KEY_RESULT);
        } catch (ClassCastException e) {
        }
        return (T) obj;
    }

    public Bundle getBundle() {
        // Returns the live Bundle, so changes to it change this Result.
        return mBundle;
    }

    private Result(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mBundle = in.readBundle();
        // Set before any value is read, so classes from this app's loader can be found when the
        // bundle contents are unparcelled.
        mBundle.setClassLoader(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }
}
