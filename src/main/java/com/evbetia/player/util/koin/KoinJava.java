package com.evbetia.player.util.koin;

import com.evbetia.player.app.log.Log;

import java.util.function.Supplier;

import org.koin.java.KoinJavaComponent;

/**
 * Utility class to help work with koin dependency injection in Java.
 */
public class KoinJava {

    /**
     * Get dependency using koin injector
     *
     * @param type dependency type defined in main koin module
     * @return dependency cast to required return type
     */
    public static <T> T get(Class<T> type) {
        // Koin throws if the type has no definition. Use getOrFallback when a default is
        // acceptable.
        return type.cast(KoinJavaComponent.get(type));
    }

    /**
     * Tries to retrieve dependency and uses the default from the supplier if the dependency is
     * not found. A missing dependency is logged as an error, or printed to standard error output
     * if the log is also missing.
     *
     * @param type           element type requested
     * @param defaultFactory function to create dependency if it is missing
     * @param <T>            generic parameter
     * @return dependency as required or default value
     */
    public static <T> T getOrFallback(Class<T> type, Supplier<T> defaultFactory) {
        T object = KoinJavaComponent.getOrNull(type);

        if (object != null) {
            return object;
        }

        // This exception is never thrown. It only carries a stack trace for the log.
        IllegalAccessException exc = new IllegalAccessException("Koin dependency is missing for type "
                + type + " , using provided default. Fix the dependency!");

        Log log = KoinJavaComponent.getOrNull(Log.class);

        if (log != null) {
            log.create(KoinJava.class, null).error(exc.getMessage(), exc);
        } else {
            exc.printStackTrace(System.err);
        }

        // While the dependency is missing, every call logs again and creates a new default.
        return defaultFactory.get();
    }
}
