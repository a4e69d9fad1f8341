package com.brabevel.core.dependencyinjection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out objects: the one mapped in ObjectFactory, else a new one built through a constructor
 * accepting the arguments. A @Singleton is mapped before its @Dependency fields are filled (so
 * cycles and re-entry meet it), then the @Initializer methods run. Building runs under one
 * re-entrant lock; handing out a mapped object takes none.
 */
public final class Injector {

    /** Classes whose constructor is running, to report a constructor cycle instead of recursing. */
    private static final Set<Class<?>> underConstruction = new HashSet<>();

    private Injector() {
    }

    /**
     * The object for clazz. Arguments are used only when a new object is built.
     *
     * @throws InjectionException when there is nothing mapped and nothing can be built.
     */
    public static <T> T objectForClass(Class<T> clazz, Object... args) {
        Object found = ObjectFactory.mappedObject(clazz);
        if (found != null) {
            return clazz.cast(found);
        }
        synchronized (ObjectFactory.LOCK) {
            Object mapped = ObjectFactory.mappedObject(clazz);
            if (mapped != null) {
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
            if (clazz.isAnnotationPresent(Singleton.class)) {
                Object existing = ObjectFactory.mappedObject(clazz);
                if (existing != null && existing != object) {
                    // The constructor itself led to another instance being mapped: keep that one.
                    return clazz.cast(existing);
                }
                ObjectFactory.mapClassToObject(clazz, object);
            }
            satisfyDependencies(object);
            runInitializers(object);
            return object;
        }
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
