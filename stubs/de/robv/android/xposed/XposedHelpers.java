// Stand-in for the LSPosed/Xposed framework API, a host program that no registry here serves:
// only what SafeWalk calls. The helpers are plain reflection. A plain JVM cannot patch a method,
// so findAndHookMethod only keeps the hook in HOOKS, for the host to call.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedHelpers {
    public static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedHelpers() {}

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The last argument is the hook; the ones before it are the parameter types. */
    public static Object findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndHook) {
        Class<?>[] classes = new Class<?>[typesAndHook.length - 1];
        // Types must be Class objects here, whereas the real method also accepts class-name
        // strings.
        for (int i = 0; i < classes.length; i++) classes[i] = (Class<?>) typesAndHook[i];
        Method m;
        try {
            m = clazz.getDeclaredMethod(methodName, classes);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
        XC_MethodHook hook = (XC_MethodHook) typesAndHook[typesAndHook.length - 1];
        HOOKS.computeIfAbsent(m, k -> new ArrayList<>()).add(hook);
        // Returns the hook itself; the real method returns an XC_MethodHook.Unhook.
        return hook;
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(obj.getClass(), obj, methodName, args);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    private static Object invoke(Class<?> clazz, Object obj, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        // The real helpers throw XposedHelpers.InvocationTargetError, not
                        // RuntimeException, and choose methods by argument types, not just by
                        // count.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    }
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }
}
