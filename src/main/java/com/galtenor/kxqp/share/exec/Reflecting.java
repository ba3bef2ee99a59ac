package com.galtenor.kxqp.share.exec;

import java.lang.reflect.Method;

/** Reaches classes and methods by name through one class loader; a failed lookup gives null. */
public class Reflecting {
    public static ClassLoader mClassLoader;

    public static Class getClass(String name) {
        try {
            return Class.forName(name, true, mClassLoader != null ? mClassLoader : Reflecting.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Calls the static no-argument method [name] of [cls]. */
    public static Object invokeMethod(String name, Class cls) {
        try {
            Method method = cls.getMethod(name);
            return method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Calls [name] on [target] with the one argument [arg] of type [argType]. */
    public static Object invokeMethod(Class argType, Object arg, String name, Object target) {
        try {
            Method method = target.getClass().getMethod(name, argType);
            return method.invoke(target, arg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
