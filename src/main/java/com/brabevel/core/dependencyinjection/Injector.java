package com.brabevel.core.dependencyinjection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out objects: the one mapped in ObjectFactory, else a new one built through a constructor
 * accepting the arguments. A @Singleton is mapped before its @Dependency fields are filled (so
 * cycles and re-entry meet it), then the @Initializer methods run. Building runs under one
 * re-entrant lock; handing out a finished mapped object takes none.
 */
public final class Injector {

    /** Classes whose constructor is running, to report a constructor cycle instead of recursing. */
    private static final Set<Class<?>> underConstruction = new HashSet<>();

    /** Singleton classes mapped whose dependencies or initializers have not yet completed. */
    private static final Set<Class<?>> unfinished = ConcurrentHashMap.newKeySet();

    /** Singleton classes whose dependencies and initializers are running now; guarded by the lock. */
    private static final Set<Class<?>> initializing = new HashSet<>();

    private Injector() {
    }

    /**
     * The object for clazz. Arguments are used only when a new object is built.
     *
     * @throws InjectionException when there is nothing mapped and nothing can be built.
     */
    public static <T> T objectForClass(Class<T> clazz, Object... args) {
        Object found = ObjectFactory.mappedObject(clazz);
        if (found != null && !unfinished.contains(clazz)) {
            return clazz.cast(found);
        }
        synchronized (ObjectFactory.LOCK) {
            Object mapped = ObjectFactory.mappedObject(clazz);
            if (mapped != null && usable(clazz)) {
                return clazz.cast(mapped);
            }
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) || clazz.isPrimitive()) {
                throw new InjectionException("Nothing is mapped to " + clazz.getName() + " and it cannot be built");
            }
            if (!underConstruction.add(clazz)) {
                throw new InjectionException("Constructor cycle while building " + clazz.getName());
            }
            T object;
            try {
                object = ObjectFactory.newObject(clazz, args);
            } finally {
                underConstruction.remove(clazz);
            }
            boolean singleton = clazz.isAnnotationPresent(Singleton.class);
            if (singleton) {
                Object existing = ObjectFactory.mappedObject(clazz);
                if (existing != null && existing != object && usable(clazz)) {
                    // The constructor itself led to another instance being mapped: keep that one.
                    return clazz.cast(existing);
                }
                unfinished.add(clazz);
                initializing.add(clazz);
                ObjectFactory.mapClassToObject(clazz, object);
            }
            try {
                satisfyDependencies(object);
                runInitializers(object);
                if (singleton) {
                    unfinished.remove(clazz);
                }
            } finally {
                if (singleton) {
                    initializing.remove(clazz);
                }
            }
            return object;
        }
    }

    /** Whether the mapped object may be handed out: finished, or being filled by this lock holder. */
    private static boolean usable(Class<?> clazz) {
        return !unfinished.contains(clazz) || initializing.contains(clazz);
    }

    /** The mapped object for clazz, or null; never builds one. */
    public static <T> T findObjectForClass(Class<T> clazz) {
        return clazz.cast(ObjectFactory.mappedObject(clazz));
    }

    /** Fills the object's null @Dependency fields, static and inherited ones included. */
    public static void satisfyDependencies(Object object) {
        synchronized (ObjectFactory.LOCK) {
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(Dependency.class)) {
                        continue;
                    }
                    Object target = Modifier.isStatic(field.getModifiers()) ? null : object;
                    try {
                        field.setAccessible(true);
                        if (field.get(target) == null) {
                            field.set(target, objectForClass(field.getType()));
                        }
                    } catch (IllegalAccessException e) {
                        throw new InjectionException("Cannot set " + c.getName() + "." + field.getName(), e);
                    }
                }
            }
        }
    }

    private static void runInitializers(Object object) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(Initializer.class)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(object);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw new InjectionException("Initializer " + method.getName() + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new InjectionException("Cannot run " + method.getName(), e);
                }
            }
        }
    }
}
