package com.brabevel.core.dependencyinjection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of objects handed out for a class, shared with the Injector (which keeps its
 * singletons here), and a constructor helper.
 */
public final class ObjectFactory {

    /** The Injector's re-entrant lock for building objects. Reading and changing the registry
     *  takes no lock, so a lookup never waits for a constructor running on another thread. */
    static final Object LOCK = ObjectFactory.class;

    private static final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    private ObjectFactory() {
    }

    /** The Injector hands out object for clazz from now on. */
    public static void mapClassToObject(Class<?> clazz, Object object) {
        objects.put(clazz, object);
    }

    public static boolean isClassMappedToObject(Class<?> clazz) {
        return objects.containsKey(clazz);
    }

    /** Forgets the mapping, so the Injector builds a new object next time. */
    public static void unMapObject(Class<?> clazz) {
        objects.remove(clazz);
    }

    static Object mappedObject(Class<?> clazz) {
        return objects.get(clazz);
    }

    /**
     * Builds a clazz through a constructor (of any access) accepting args, else through the
     * no-argument constructor.
     */
    public static <T> T newObject(Class<T> clazz, Object... args) {
        Constructor<?> constructor = findConstructor(clazz, args);
        if (constructor == null && args.length > 0) {
            args = new Object[0];
            constructor = findConstructor(clazz, args);
        }
        if (constructor == null) {
            throw new InjectionException("No constructor of " + clazz.getName() + " accepts the given arguments");
        }
        try {
            constructor.setAccessible(true);
            return clazz.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new InjectionException("Constructor of " + clazz.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new InjectionException("Cannot build " + clazz.getName(), e);
        }
    }

    private static Constructor<?> findConstructor(Class<?> clazz, Object[] args) {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return constructor;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
