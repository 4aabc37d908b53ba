/*
 * Binds a property accessor to a store chosen from an app context. Each get, set or clear first
 * applies storeProvider to the given context and then delegates to the accessor on the store it
 * returns. Because the store is looked up on every call, one property object can serve different
 * contexts. AppProperty takes a type and a default value, while AppBoolProperty handles plain
 * booleans.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.util.function.Function;

/**
 * Properties kept in a store of the app context, e.g. the runtime store.
 */
public class AppPropertyStoreHelper {

    public static class AppProperty<T> {
        /**
         * Applied to the given app context on every call, never cached.
         */
        final Function<IAppContext, IPropertyStore> storeProvider;
        final PropertyStoreHelper.PropertyAccessor<T> accessor;

        public AppProperty(Function<IAppContext, IPropertyStore> storeProvider, String name, Class<T> type, T defValue, Object logTag) {
            this.storeProvider = storeProvider;
            // Name, type, default value and log tag are fixed here for the property's lifetime.
            this.accessor = new PropertyStoreHelper.PropertyAccessor<>(name, type, defValue, logTag);
        }

        public T get(IAppContext appContext) {
            return accessor.get(storeProvider.apply(appContext));
        }

        /**
         * @return previous value
         */
        public T set(IAppContext appContext, T value) {
            return accessor.set(storeProvider.apply(appContext), value);
        }

        /**
         * @return previous value
         */
        public T clear(IAppContext appContext) {
            return accessor.clear(storeProvider.apply(appContext));
        }
    }

    public static class AppBoolProperty {
        final Function<IAppContext, IPropertyStore> storeProvider;
        final PropertyStoreHelper.BoolPropertyAccessor accessor;

        public AppBoolProperty(Function<IAppContext, IPropertyStore> storeProvider, String name, Object logTag) {
            this.storeProvider = storeProvider;
            this.accessor = new PropertyStoreHelper.BoolPropertyAccessor(name, logTag);
        }

        public boolean get(IAppContext appContext) {
            return accessor.get(storeProvider.apply(appContext));
        }

        /**
         * @return previous value
         */
        public boolean set(IAppContext appContext, boolean value) {
            return accessor.set(storeProvider.apply(appContext), value);
        }

        /**
         * @return previous value
         */
        public boolean clear(IAppContext appContext) {
            return accessor.clear(storeProvider.apply(appContext));
        }
    }
}
