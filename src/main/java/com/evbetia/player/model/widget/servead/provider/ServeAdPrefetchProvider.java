package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

/**
 * Asks an ad server for the media its ads will use, so they can be downloaded ahead
 * (prefetchProtocol of the provider configuration).
 */
public interface ServeAdPrefetchProvider {

    HttpSource getPrefetchSource(ServeAdProviderData data, Rect adWindow) throws Exception;

    List<ServeAdPrefetchEntry> parsePrefetchResult(String result, ServeAdProviderData data) throws Exception;
}
