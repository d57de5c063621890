package com.android.midrive.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls static methods by class and method name through reflection.
 */
public class JavaCalls {
    private static final String LOG_TAG = "JavaCalls";

    /**
     * Calls the static method of className named methodName whose parameters accept args, where
     * an argument may be of a subtype of its parameter (a BinderProxy for an IBinder). Returns the
     * method's result, or null when the class or method is not found or the call throws.
     */
    public static Object callStaticMethod(String className, String methodName, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findMethod(clazz, methodName, args);
            if (method == null) {
                Log.w(LOG_TAG, "No static method " + className + "." + methodName);
                return null;
            }
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to call " + className + "." + methodName, e);
            return null;
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && Modifier.isStatic(method.getModifiers())
                        && accepts(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        int count = args == null ? 0 : args.length;
        if (types.length != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // A null fits any object parameter; boxed values are not matched to primitives.
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
