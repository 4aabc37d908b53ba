/*
 * Builds the Broadsign ad request URL for a fetch and reuses the inherited VAST handling from
 * ServeAdFetchVast20 for everything else. Config values from the provider data become query
 * parameters, and each optional one is dropped when it is blank or the text "null". Width, height
 * and max_duration fall back to defaults, so they are always sent. The query is appended to the
 * validated base URL, the raw values and a copy of the URL with the api key masked are logged, and
 * the returned source carries an HttpAuthConnectionHandler built from the same data.
 */
package com.evbetia.player.model.widget.servead.provider.broadsign;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.hivestack.HttpAuthConnectionHandler;
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BroadsignServeAdFetchProvider extends ServeAdFetchVast20 {

    /**
     * Used when config params have no "supportedMedia" entry that is a list or a string. Joined
     * with commas, it becomes the supported_media value.
     */
    private static final List<String> DEFAULT_SUPPORTED_MEDIA = Arrays.asList(
            "image/jpeg",
            "image/jpg",
            "image/png",
            "video/mp4");

    private static final int DEFAULT_MAX_DURATION = 30;

    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_MAX_DURATION = "max_duration";
    private static final String PARAM_SUPPORTED_MEDIA = "supported_media";
    private static final String PARAM_DEAL_ID = "deal_id";
    private static final String PARAM_API_KEY = "api_key";

    @Override
    public HttpSource getFetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {

        String url = ServeAdFetchProvider.Util.validateUrl(data.getFetchParamsUrl(), "broadsign vast");

        // Insertion order fixes the query order: device_id, width, height, max_duration,
        // supported_media, api_key, deal_id.
        Map<String, String> params = new LinkedHashMap<>();
        String deviceId = data.getConfigParamsDeviceId();
        if (isUsable(deviceId)) {
            params.put(PARAM_DEVICE_ID, deviceId);
        }

        Integer width = getWidth(data, adWindow);
        Integer height = getHeight(data, adWindow);
        params.put(PARAM_WIDTH, String.valueOf(width));
        params.put(PARAM_HEIGHT, String.valueOf(height));

        // A missing config value falls back to 30. A configured value is sent as it is, with no
        // range check.
        Integer maxDuration = data.getConfigParamsMaxDuration();
        if (maxDuration == null) {
            maxDuration = DEFAULT_MAX_DURATION;
        }
        params.put(PARAM_MAX_DURATION, String.valueOf(maxDuration));

        String supportedMedia = getSupportedMedia(data);
        if (isUsable(supportedMedia)) {
            params.put(PARAM_SUPPORTED_MEDIA, supportedMedia);
        }

        String apiKey = data.getConfigParamsApiKey();
        if (isUsable(apiKey)) {
            params.put(PARAM_API_KEY, apiKey);
        }

        String dealId = data.getConfigParamsDealId();
        if (isUsable(dealId)) {
            params.put(PARAM_DEAL_ID, dealId);
        }

        // The log line shows only whether the api key is set, never its value.
        AppContext.logger().info(
                "TESTING-AD",
                "Broadsign fetch params: deviceId=" + deviceId
                        + ", configWidth=" + data.getConfigParamsWidth()
                        + ", configHeight=" + data.getConfigParamsHeight()
                        + ", adRect=" + adWindow
                        + ", width=" + width
                        + ", height=" + height
                        + ", maxDuration=" + maxDuration
                        + ", supportedMedia=" + supportedMedia
                        + ", dealId=" + dealId
                        + ", apiKey=" + (isUsable(apiKey) ? "set" : "missing")
                        + ", baseUrl=" + url
        );

        String query = Strings.buildQueryString(params).toString();
        String fetchUrl = appendQuery(url, query);

        // the api key is masked in the logged url
        Map<String, String> paramsForLog = new LinkedHashMap<>(params);
        if (paramsForLog.containsKey(PARAM_API_KEY)) {
            paramsForLog.put(PARAM_API_KEY, "***");
        }
        String queryForLog = Strings.buildQueryString(paramsForLog).toString();
        String urlForLog = appendQuery(url, queryForLog);
        AppContext.logger().info("TESTING-AD", "Broadsign fetch url: " + urlForLog);

        return new HttpSource(fetchUrl, new HttpAuthConnectionHandler(data));
    }

    /**
     * Picks the separator from the base URL. A base that already holds "?" gets "&", so "x?a=1"
     * plus "b=2" becomes "x?a=1&b=2". A blank query leaves the URL untouched.
     */
    private static String appendQuery(String url, String query) {
        if (StringUtils.isBlank(query)) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + query;
    }

    /**
     * Rejects blank text and the literal "null" in any letter case, so a stored "null" string
     * counts as missing.
     */
    private static boolean isUsable(String value) {
        return StringUtils.isNotBlank(value) && !"null".equalsIgnoreCase(value);
    }

    /**
     * Config width wins, then a nonzero ad window width, then 1280. With no config and a 0-wide
     * window, the result is 1280.
     */
    private static Integer getWidth(ServeAdProviderData data, Rect adWindow) {
        Integer width = data.getConfigParamsWidth();
        if (width != null) {
            return width;
        }

        if (adWindow.width() != 0) {
            return adWindow.width();
        }

        return 1280;
    }

    /**
     * Follows the same order as getWidth, with a last fallback of 720. A config width of 800 with
     * no config height and a 1920x1080 window yields 800x1080.
     */
    private static Integer getHeight(ServeAdProviderData data, Rect adWindow) {
        Integer height = data.getConfigParamsHeight();
        if (height != null) {
            return height;
        }

        if (adWindow.height() != 0) {
            return adWindow.height();
        }

        return 720;
    }

    /**
     * A list is joined with commas, so [video/mp4, image/png] gives "video/mp4,image/png". A
     * string is used unchanged, even when blank, and the caller then skips it. Anything else,
     * including a missing map, gives the defaults.
     */
    private static String getSupportedMedia(ServeAdProviderData data) {
        Map<String, Object> configParams = data.getConfigParams();
        Object supportedMedia = configParams == null ? null : configParams.get("supportedMedia");
        if (supportedMedia instanceof java.util.List<?>) {
            return StringUtils.join((java.util.List<?>) supportedMedia, ",");
        }
        if (supportedMedia instanceof String) {
            return (String) supportedMedia;
        }
        return StringUtils.join(DEFAULT_SUPPORTED_MEDIA, ",");
    }
}
