/*
 * Tests of Injector and ObjectFactory: a @Singleton class yields one shared instance built with
 * the first call's arguments, while other classes yield a new object per call. An interface is
 * built only while something is mapped to it. A singleton is mapped before its @Dependency fields
 * are filled, so the Left and Right cycle closes on one pair. Inherited and static fields are
 * filled before @Initializer methods run, using whatever object is mapped at that moment.
 */
package com.brabevel.core.dependencyinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The injector's singleton and mapping rules (plain JVM; each test uses its own classes). */
public class InjectorTest {

    interface Service {
    }

    @Singleton
    static class Config {
        String name;
    }

    static class Plain {
    }

    @Singleton
    static class Keyed {
        final String key;

        /**
         * Private and taking one argument: the first test builds it only through objectForClass's
         * extra argument, which ends up in key.
         */
        private Keyed(String key) {
            this.key = key;
        }
    }

    @Singleton
    static class Left {
        @Dependency Right right;
    }

    @Singleton
    static class Right {
        @Dependency Left left;
    }

    static class Base {
        @Dependency Config config;
    }

    static class Derived extends Base {
        @Dependency static Plain shared;
        boolean initialized;

        @Initializer
        void init() {
            initialized = config != null;
        }
    }

    @Test
    public void singletonsAreSharedAndKeepTheirFirstArguments() {
        Keyed first = Injector.objectForClass(Keyed.class, "first");
        // The second call's "second" is never used, because the stored instance is returned.
        assertSame(first, Injector.objectForClass(Keyed.class, "second"));
        assertEquals("first", first.key);
        assertTrue(ObjectFactory.isClassMappedToObject(Keyed.class));
        assertNotSame(Injector.objectForClass(Plain.class), Injector.objectForClass(Plain.class));
    }

    @Test
    public void whatCannotBeBuiltThrowsAndFindNeverBuilds() {
        assertNull(Injector.findObjectForClass(Service.class));
        try {
            Injector.objectForClass(Service.class);
            // Reached only when objectForClass returned instead of throwing.
            throw new AssertionError("expected InjectionException");
        } catch (InjectionException expected) {
            // nothing mapped to an interface
        }
        Service mapped = new Service() { };
        ObjectFactory.mapClassToObject(Service.class, mapped);
        assertSame(mapped, Injector.objectForClass(Service.class));
        // After unmapping, later lookups of Service again find nothing mapped.
        ObjectFactory.unMapObject(Service.class);
        assertFalse(ObjectFactory.isClassMappedToObject(Service.class));
    }

    @Test
    public void singletonsAreMappedBeforeTheirFieldsSoCyclesMeet() {
        Left left = Injector.objectForClass(Left.class);
        assertSame(left, left.right.left);
        assertSame(left.right, Injector.findObjectForClass(Right.class));
    }

    @Test
    public void inheritedAndStaticFieldsAreFilledThenInitializersRun() {
        Derived derived = Injector.objectForClass(Derived.class);
        assertTrue(derived.initialized);
        assertNotNull(Derived.shared);
        // the singleton created on injection is the one handed out later
        assertSame(derived.config, Injector.findObjectForClass(Config.class));
        Config replacement = new Config();
        // The old singleton is unmapped first, and the replacement is then what the next injection
        // uses.
        ObjectFactory.unMapObject(Config.class);
        ObjectFactory.mapClassToObject(Config.class, replacement);
        assertSame(replacement, Injector.objectForClass(Derived.class).config);
    }
}
