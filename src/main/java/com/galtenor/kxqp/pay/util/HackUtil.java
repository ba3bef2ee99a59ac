package com.galtenor.kxqp.pay.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Puts a jar on a class loader's search path at run time, by reflection on the platform's
 * DexPathList (BaseDexClassLoader.pathList). Returns false when the loader has no such list.
 */
public final class HackUtil {
    /**
     * first: the jar's classes are looked up before the loader's own; withLib: libDir is also
     * searched for the jar's native libraries.
     */
    public static boolean addJarToClassLoaderList(String jarPath, String optimizedDir, String libDir, ClassLoader loader, boolean first, boolean withLib) {
        try {
            Object pathList = field(Class.forName("dalvik.system.BaseDexClassLoader"), "pathList").get(loader);
            Field elementsField = field(pathList.getClass(), "dexElements");
            Object[] before = (Object[]) elementsField.get(pathList);
            Method addDexPath = pathList.getClass().getDeclaredMethod("addDexPath", String.class, File.class);
            addDexPath.setAccessible(true);
            addDexPath.invoke(pathList, jarPath, new File(optimizedDir));
            if (first) {
                Object[] all = (Object[]) elementsField.get(pathList);
                Object[] reordered = (Object[]) java.lang.reflect.Array.newInstance(all.getClass().getComponentType(), all.length);
                System.arraycopy(all, before.length, reordered, 0, all.length - before.length);
                System.arraycopy(all, 0, reordered, all.length - before.length, before.length);
                elementsField.set(pathList, reordered);
            }
            if (withLib) {
                Method addNativePath = pathList.getClass().getDeclaredMethod("addNativePath", java.util.Collection.class);
                addNativePath.setAccessible(true);
                addNativePath.invoke(pathList, Collections.singletonList(libDir));
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
