/*
 * Splits slash-separated paths into a name or a parent, and picks a download file name that does
 * not clash with existing files.
 */
package com.android.midrive.util;

import android.text.TextUtils;

import java.io.File;

public class PathUtil {

	/**
	 * Trailing slashes are stripped by recursion, so "/a/b/" gives "b". A bare "/" gives "", and a
	 * path with no slash (end is -1) is returned whole.
	 */
	public static String parseName(String path) {
		String name = "";
		if(TextUtils.isEmpty(path)) {
			return name;
		}
		
		int len = path.length();
		int end = path.lastIndexOf("/");
		if (len == end + 1){
			if(len > 1){
				path = path.substring(0, len - 1);
				name = PathUtil.parseName(path);
			}
		} else {
			name = path.substring(end + 1);
		}
		
		return name;
	}
	
	public static String parseParent(String absolutePath) {
		if(TextUtils.isEmpty(absolutePath)) {
			return null;
		}
		File file = new File(absolutePath);
		return file.getParent();
	}
	
	/**
	 * For example, if "report.pdf" exists it tries "report(1).pdf", then "report(2).pdf", and so
	 * on. A name with no dot gets no extension, while ".cfg" counts wholly as extension and gives
	 * "(1).cfg". Only existence is checked; no file is created.
	 */
	public static String getDownloadPath(String path, String name){
		String baseName = name, ext = "";
		final int lastDot = baseName.lastIndexOf(".");
		if(lastDot >= 0){
			ext = baseName.substring(lastDot);
			baseName = baseName.substring(0, lastDot);
		}
		
		//find same name file
		File downFile;
		int index = 0;
		do{
			if(index == 0)
				downFile = new File(path, baseName + ext);
			else 
				downFile = new File(path, baseName + "(" + index + ")" + ext);
			
			++index;
		}while(downFile.exists());
		
		return downFile.getAbsolutePath();
	}
	
}
