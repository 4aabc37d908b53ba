/*
 * Maps protocol names from provider data to shared fetch and prefetch provider instances. The
 * instances are registered once in a static block and handed out by the two getters. Both lookups
 * go through getProvider, which rejects null names and names with no registered instance. Prefetch
 * is optional: the name "none" yields null instead of an error.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.broadsign.BroadsignServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.broadsign.BroadsignServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.taiv.ServeAdTAIV;
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20;
import com.evbetia.player.model.widget.servead.provider.vistar.VistarServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.vistar.VistarServeAdPrefetchProvider;

import java.util.HashMap;
import java.util.Map;

public class ServeAdProvider {

    private static final Map<String, ServeAdFetchProvider> fetchProviders = new HashMap<>();

    private static final Map<String, ServeAdPrefetchProvider> prefetchProviders;

    static {
        fetchProviders.put("vast20", new ServeAdFetchVast20());
        fetchProviders.put("vistarFetchJson", new VistarServeAdFetchProvider());
        fetchProviders.put("vast30", new ServeAdTAIV());
        fetchProviders.put("broadsignVast", new BroadsignServeAdFetchProvider());
        // Two protocol names use the Broadsign fetch class, each with its own instance.
        fetchProviders.put("vast40", new BroadsignServeAdFetchProvider());
        prefetchProviders = new HashMap<>();
        // "none" is registered with a null value as a known name only. getPrefetch returns before
        // looking it up, and getProvider would reject it as unmapped.
        prefetchProviders.put("none", null);
        prefetchProviders.put("jsonUrlList", new ServeAdPrefetchJsonList());
        prefetchProviders.put("vistarPrefetchJson", new VistarServeAdPrefetchProvider());
        prefetchProviders.put("broadsignPrefetchJson", new BroadsignServeAdPrefetchProvider());
    }

    /**
     * A null value counts the same as an absent key, so both cases throw IllegalArgumentException.
     */
    private <T> T getProvider(Map<String, T> providers, String type) {
        if (type == null) {
            throw new IllegalArgumentException("protocol cannot be null");
        }
        T provider = providers.get(type);
        if (provider == null) {
            throw new IllegalArgumentException("no fetch provider for " + type);
        }
        return provider;
    }

    public ServeAdFetchProvider getFetch(ServeAdProviderData data) {
        return getProvider(fetchProviders, data.fetchProtocol);
    }

    public ServeAdPrefetchProvider getPrefetch(ServeAdProviderData data) {
        // A null prefetchProtocol is not equal to "none", so it reaches getProvider and throws.
        if (!"none".equals(data.prefetchProtocol)) {
            return getProvider(prefetchProviders, data.prefetchProtocol);
        }
        return null;
    }

}
