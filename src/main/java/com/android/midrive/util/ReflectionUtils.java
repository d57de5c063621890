/*
 * Looks up classes, public methods and public fields by name, returning null and logging a warning
 * when the lookup fails, so callers test for null instead of catching.
 */
package com.android.midrive.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private static final String LOG_TAG = "ReflectionUtils";
	
	public static Class<?> getClass(String name){
		Class<?> result = null;
		try{
			result = Class.forName(name);
		}catch(Exception t){
			Log.w(LOG_TAG, t);
		}
		
		return result;
	}
	
	public static Method getMethod(Class<?> clazz, String name, 
			Class<?>... parameterTypes){
		Method result = null;
		// A null class gives null without any log entry, so a failed getClass can feed straight
		// into these lookups.
		if(clazz != null){
			try{
				result = clazz.getMethod(name, parameterTypes);
			}catch(Exception t){
				Log.w(LOG_TAG, t);
			}
		}
		
		return result;
	}
	
	public static Field getField(Class<?> clazz, String name){
		Field result = null;
		if(clazz != null){
			try{
				result = clazz.getField(name);
			}catch(Exception t){
				Log.w(LOG_TAG, t);
			}
		}
		
		return result;
	}
}
