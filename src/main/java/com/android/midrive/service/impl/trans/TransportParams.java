/*
 * Collects options for transfer requests and turns them into ContentValues rows for the transport
 * provider. The constructors default the network type to NET_TYPE_WIFI and the priority to
 * PRIORITY_NORMAL. A value of -1 leaves that column out of the row. The extras string is built up
 * through TransItem's helpers.
 */
package com.android.midrive.service.impl.trans;

import android.content.ContentValues;
import android.text.TextUtils;

import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;

import java.io.File;

public class TransportParams implements ITransDef {
    private String mAccount;
    private String[] mFroms;
    private boolean isUpload;
    private int mNetType = -1;
	private int mPriority = -1;
    private String mExtras;
    
    public TransportParams(String account, boolean isUpload, String[] froms) {
        this.mAccount = account;
        this.isUpload = isUpload;
        this.mFroms = froms;
        this.setNetType(NET_TYPE_WIFI);
		this.setPriority(PRIORITY_NORMAL);
    }
    
    public TransportParams(String account, boolean isUpload, String from) {
        this(account, isUpload, new String[]{ from });
    }
    
	public void setNetType(int netType) {
		this.mNetType = netType;
	}
    
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
    
    /**
     * Replaces mExtras with the string returned by TransItem, so repeated calls build on earlier
     * extras.
     */
    public void addExtra(String key, String value) {
        mExtras = TransItem.appendExtra(mExtras, key, value);
    }
    
    public void removeExtra(String key) {
        mExtras = TransItem.removeExtra(mExtras, key);
    }
    
	/**
	 * Builds one row per source, with the destination set to toParent plus the source's file name.
	 * For example, "/sdcard/a/b.jpg" with "/photos" gives "_to" = "/photos/b.jpg".
	 */
	public ContentValues[] buildByParent(String toParent) {
		ContentValues[] values = new ContentValues[mFroms.length];
		for(int i =0; i < values.length; i++) {
			String from = mFroms[i];
			ContentValues c = new ContentValues();
			c.put("account", mAccount);
			c.put("type", (isUpload) ? TYPE_UPLOAD : TYPE_DOWNLOAD);
			c.put("_from", from);
			String name =new File(from).getName();
			c.put("_to", new File(toParent, name).getPath());
			if (mNetType != -1) {
				c.put("net_type", mNetType);
			}
			if (mPriority != -1) {
				c.put("priority", mPriority);
			}
			if (!TextUtils.isEmpty(mExtras)) {
				c.put("extras", mExtras);
			}
			values[i] = c;
		}
		return values;
	}
	
	/**
	 * Uses only the first source, and returns null when there are no sources.
	 */
	public ContentValues build(String toPath) {
		ContentValues c = null;
		if (mFroms.length == 0) {
			return c;
		}
		String from = mFroms[0];
		c = new ContentValues();
		c.put("account", mAccount);
		c.put("type", (isUpload) ? TYPE_UPLOAD : TYPE_DOWNLOAD);
		c.put("_from", from);
		c.put("_to", toPath);
		if (mNetType != -1) {
			c.put("net_type", mNetType);
		}
		if (mPriority != -1) {
			c.put("priority", mPriority);
		}
		if (!TextUtils.isEmpty(mExtras)) {
			c.put("extras", mExtras);
		}
		return c;
	}
	
	/**
	 * Returns null when there are no sources. An index outside mFroms throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ContentValues build(String toPath,int index) {
		ContentValues c = null;
		if (mFroms.length == 0) {
			return c;
		}
		String from = mFroms[index];
		c = new ContentValues();
		c.put("account", mAccount);
		c.put("type", (isUpload) ? TYPE_UPLOAD : TYPE_DOWNLOAD);
		c.put("_from", from);
		c.put("_to", toPath);
		if (mNetType != -1) {
			c.put("net_type", mNetType);
		}
		if (mPriority != -1) {
			c.put("priority", mPriority);
		}
		if (!TextUtils.isEmpty(mExtras)) {
			c.put("extras", mExtras);
		}
		return c;
	}
}
