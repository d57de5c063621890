/*
 * Calls StorageVolume methods by reflection, so volumes are passed as plain Object and the class
 * is found by name. All five methods are looked up once when the class loads, and any of them can
 * be null on a platform that lacks it. Only getDescription and getFatVolumeId check for null: the
 * first returns null, and the second computes the id from the volume's path through FileUtils
 * instead. The other getters cast the boxed result and unbox it.
 */
package com.android.midrive.util;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeCompat extends ReflectionUtils{
	
	private static final Method METHOD_getStorageId;
	private static final Method METHOD_getPath;
	private static final Method METHOD_getDescription;
	private static final Method METHOD_isRemovable;
	private static final Method METHOD_getFatVolumeId;
	
	static {
		Class<?> clazz = getClass("android.os.storage.StorageVolume");
		METHOD_getStorageId = getMethod(clazz, "getStorageId");
		METHOD_getPath = getMethod(clazz, "getPath");
		METHOD_getDescription = getMethod(clazz, "getDescription", Context.class);
		METHOD_isRemovable = getMethod(clazz, "isRemovable");
		METHOD_getFatVolumeId = getMethod(clazz, "getFatVolumeId");
	}
	
	public static int getStorageId(Object storageVolume) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		return (Integer)METHOD_getStorageId.invoke(storageVolume);
	}
	
	public static String getPath(Object storageVolume) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		return (String)METHOD_getPath.invoke(storageVolume);
	}
	
	public static String getDescription(Object storageVolume, Context context) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		return METHOD_getDescription == null ? null : (String)METHOD_getDescription.invoke(storageVolume, context);
	}
	
	public static boolean isRemovable(Object storageVolume) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		return (Boolean)METHOD_isRemovable.invoke(storageVolume);
	}
	
	public static int getFatVolumeId(Object storageVolume)
			throws IllegalArgumentException, IllegalAccessException, 
				InvocationTargetException{
		return METHOD_getFatVolumeId == null ? FileUtils.getFatVolumeId(getPath(storageVolume)) :
			(Integer)METHOD_getFatVolumeId.invoke(storageVolume);
	}
	
}
