/*
 * Builds a weather widget's display text from a weather service response that is downloaded into a
 * local cache file and always parsed back from that file. init creates the service and an HTTP
 * update handler. The handler's cache name encodes the service, the location query and the largest
 * forecast span that any widget for that location needs. Each successful download or cache load
 * reaches WeatherLoadHandler, which calls updateWeather; that runs loadWeather (parse, staleness
 * check, image downloads) and then setWeather (text building and change detection). The refresh
 * interval is normally 90 minutes and drops to 2 minutes after unknown-host errors. weatherContent
 * holds the rendered result and also serves as the lock for it and for the current image loader.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.weather.DisplayFormatData;
import com.evbetia.player.model.widget.weather.ForecastDataHelper;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.LocationData;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang3.StringUtils;

public class WeatherWidgetModel extends WidgetModel<WeatherWidgetModel> {
    
    /**
     * Normal refresh period of 90 minutes (5,400,000 ms); the handler returns to it after a
     * successful download or a non-network error.
     */
    private static final int REFRESH_PERIOD = 90 * 60 * 1000;

    /**
     * Retry period of 2 minutes, used after an UnknownHostException; it is also the lower bound
     * for the first delay computed in init.
     */
    private static final int OFFLINE_REFRESH_PERIOD = 2 * 60 * 1000;

    /**
     * loadWeather discards cached data older than 120 minutes (7,200,000 ms), and the widget then
     * shows N/A.
     */
    private static final int NA_PERIOD = 120 * 60 * 1000;
    
    // Widget type constants
    public static final String WIDGET_TYPE_HORIZONTAL_FULL = "horizontalFull";
    public static final String WIDGET_TYPE_HORIZONTAL_HALF = "horizontalHalf";
    public static final String WIDGET_TYPE_HORIZONTAL_QUARTER = "horizontalQuarter";
    public static final String WIDGET_TYPE_HORIZONTAL_EIGHTH = "horizontalEighth";
    public static final String WIDGET_TYPE_VERTICAL_FULL = "verticalFull";
    public static final String WIDGET_TYPE_VERTICAL_HALF = "verticalHalf";
    public static final String WIDGET_TYPE_VERTICAL_QUARTER = "verticalQuarter";
    public static final String WIDGET_TYPE_VERTICAL_EIGHTH = "verticalEighth";
    public static final String WIDGET_TYPE_HORIZONTAL_TICKER = "horizontalTicker";
    /**
     * isV2Widget compares against this object type; it selects the service implementation and the
     * .svg icon extension.
     */
    private static final String WEATHER_V2_OBJECT_TYPE = "::WeatherV2PlayerVO";

    @Expose
    boolean usePlayerLocation = false;

    @Expose
    boolean showForecast = false;

    /**
     * Number of forecast days, used only when showForecast is true; it feeds the location-wide
     * forecast span and the forecast parsing and formatting.
     */
    @Expose
    int forecast = 5;

    /**
     * Optional day offset such as "+2"; any other non-empty value makes getForecastDaysFromDate
     * throw.
     */
    @Expose
    private String date;

    @Expose
    boolean showCurrentDate = false;

    @Expose
    LocationData location;

    @Expose
    String temperatureType;

    @Expose
    boolean showClouds;

    @Expose
    boolean showHumidity;

    @Expose
    boolean showVisibility;

    @Expose
    private DisplayFormatData displayFormat;

    /**
     * Shared text format; when set, it overrides the separate title and content formats in the
     * getters below.
     */
    @Expose
    TextFormatData textFormat;

    @Expose
    TextFormatData textFormatForTitle;

    @Expose
    TextFormatData textFormatForContent;

    /**
     * Last rendered content; it is also the monitor for itself and for imageLoader, so
     * getWeatherContent always copies a consistent snapshot.
     */
    private WeatherEntry weatherContent = new WeatherEntry();
    
    private String imagesCacheDir;

    /**
     * Cache key of the weather response; it stays null until init assigns it, and every cache read
     * in this class depends on init having run.
     */
    private String cacheName = null;

    IWeatherService weatherService;

    /**
     * Image download in progress, or null; getLoadingElements and terminate can see it while
     * loadImage runs.
     */
    HttpBinaryUpdateHandler<InternalElement> imageLoader;

    /**
     * Set once in init before the cache name and URL are built, so both use the same value.
     */
    private int locationForecastDays = 0; // Centralized forecast days for cache name consistency

    public TextFormatData getTitleFormat(){
        // textFormat wins when present; otherwise the title-specific format is used, which setup
        // makes non-null.
        return textFormat==null?textFormatForTitle:textFormat;
    }

    public TextFormatData getTextFormat(){
        return textFormat==null?textFormatForContent:textFormat;
    }

    public boolean isUsePlayerLocation() {
        return usePlayerLocation;
    }

    public boolean isShowForecast() {
        return showForecast;
    }

    public String getWidgetFormatKey() {
        return displayFormat.getKey();
    }

    public int getForecastDays() {
        return forecast;
    }

    public boolean isShowCurrentDate() {
        return showCurrentDate;
    }

    public LocationData getLocation() {
        return location;
    }

    public String getTemperatureType() {
        return temperatureType;
    }

    public boolean isShowClouds() {
        return showClouds;
    }

    public boolean isShowHumidity() {
        return showHumidity;
    }

    public boolean isShowVisibility() {
        return showVisibility;
    }

    private boolean isV2Widget() {
        // Objects.equals accepts a null object type, which counts as not V2.
        return Objects.equals(getObjectType(), WEATHER_V2_OBJECT_TYPE);
    }
    
    /**
     * Gets the centralized number of forecast days for location-based weather service
     * considering forecast needs of all widgets using the same location
     * @return maximum forecast days needed for this location
     */
    private int getLocationForecastDays() {
        // Takes the larger of this widget's need and the need of every WeatherWidgetModel among
        // the root's children with the same location id, so all of them build the same cache name
        // and request the same span. Example: showForecast with forecast 5 gives 6; date "+3"
        // gives 4 from getForecastDaysFromDate, plus one makes 5; the result for this widget alone
        // is 6.
        String locationId = location.getId();
        // Calculate forecast days needed for this widget
        int maxForecastDays = this.showForecast ? this.forecast : 0;
        
        // If forecast is requested, one extra day is added
        if (maxForecastDays > 0) {
            maxForecastDays = maxForecastDays + 1;
        }
        
        // If date is specified, we need to account for that in forecast calculation
        if (this.date != null) {
            int dateForecastDays = getForecastDaysFromDate(this.date);
            if (dateForecastDays > 0) {
                dateForecastDays = dateForecastDays + 1;
            }
            maxForecastDays = Math.max(maxForecastDays, dateForecastDays);
        }
        
        // Find the maximum forecast days needed across all widgets using the same location
        for (WidgetModel child : getRoot().getChildren()) {
            if (child instanceof WeatherWidgetModel) {
                WeatherWidgetModel weatherWidget = (WeatherWidgetModel) child;
                // Only consider forecast days for widgets using the same location
                if (weatherWidget.location.getId().equals(locationId)) {
                    // Calculate forecast days needed for this widget
                    int widgetForecastDays = weatherWidget.showForecast ? weatherWidget.forecast : 0;
                    
                    // If forecast is requested, one extra day is added
                    if (widgetForecastDays > 0) {
                        widgetForecastDays = widgetForecastDays + 1;
                    }
                    
                    // If date is specified, we need to account for that in forecast calculation
                    if (weatherWidget.date != null) {
                        int dateForecastDays = getForecastDaysFromDate(weatherWidget.date);
                        if (dateForecastDays > 0) {
                            dateForecastDays = dateForecastDays + 1;
                        }
                        widgetForecastDays = Math.max(widgetForecastDays, dateForecastDays);
                    }
                    
                    maxForecastDays = Math.max(maxForecastDays, widgetForecastDays);
                }
            }
        }
        
        return maxForecastDays;
    }
    
    /**
     * Parse date string in format "+<number>" and return number of forecast days needed.
     * @param date Date string in format "+<number>"
     * @return the day offset plus one, or 0 if the date is empty or not a valid number
     */
    private static int getForecastDaysFromDate(String date) {
        // Null or empty means no specific day, which getSelectedWeatherDay passes on as day 0.
        if (date == null || date.isEmpty()) {
            return 0;
        }
        
        // Parse format: +<days>
        if (!date.matches("\\+[0-9]+")) {
            throw new IllegalArgumentException("date expected format: +<days>, actual date: " + date);
        }
        
        try {
            // Example: "+2" parses to 2 and returns 3. Digits beyond int range fail to parse and
            // return 0.
            int days = Integer.parseInt(date.substring(1));
            return days + 1;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    /**
     * Get the selected weather day from date string.
     * @return the value of getForecastDaysFromDate for the date, or 0 if no date is set
     */
    private int getSelectedWeatherDay() {
        if (date == null || date.isEmpty()) {
            return 0;
        }
        // Example: no date gives 0 and "+2" gives 3; loadWeather passes this value to the
        // service's parseData as the selected day.
        return getForecastDaysFromDate(date);
    }

    @Override
    public void init(int zIndex) {
        super.init(zIndex);
        // Setup runs only when no handler exists yet, so a later init call keeps the existing
        // handler, service and cache name.
        if (getUpdateHandler() == null) {
            // Calculate and store the forecast days needed for this location
            this.locationForecastDays = getLocationForecastDays();

            boolean isNew=isV2Widget();

            // The service must exist before the cache name and URL are built, because both use it.
            weatherService = new WeatherServiceFactory().createWeatherService(appContext,isNew);
            // The cache name combines the service id, a name derived from the location query, and
            // the forecast span, so a different span for a location leads to a different response
            // file.
            cacheName ="weather"
                    + File.separator
                    +  weatherService.getId()
                    + File.separator
                    + HttpBinaryUpdateHandler.createCacheName(location.getQuery())
                    + "_" + this.locationForecastDays;
            // Use centralized images cache directory
            imagesCacheDir = "weather/" + weatherService.getId() + "/images";

            // Downloads getUrl() into cacheName with caching on and a JSON response validator; the
            // URL is computed once, here.
            HttpBinaryUpdateHandler<WeatherWidgetModel> updateHandler = new HttpBinaryUpdateHandler<WeatherWidgetModel>(
                    this,
                    getUrl(),
                    cacheName,
                    true/*cache*/,
                    new JsonHttpResponseValidator(null)) {

                @Override
                public boolean onLoadError(Exception e) {

                    // Only an unknown host switches to the 2-minute retry; the restart is skipped
                    // when that interval is already active, so repeated failures do not reset the
                    // countdown.
                    if(e instanceof  UnknownHostException){
                        int currentUpdateInterval = getUpdateInterval();
                        if(currentUpdateInterval != OFFLINE_REFRESH_PERIOD) {
                            //offline weather update. will retry loading in 2 minutes
                            restartUpdateInterval(OFFLINE_REFRESH_PERIOD);
                        }
                    }else {
                        // Any other failure returns to the 90-minute period.
                        restoreUpdateInterval();
                    }

                    return super.onLoadError(e);
                }

                // Always allows the cache to be used, whatever its age; freshness is handled by
                // the interval logic below and by the NA_PERIOD check in loadWeather.
                @Override
                public boolean loadFromCache() {
                    //using our own cache policy
                    //loading always from cache no matter how old it is
                    return true;
                }

            };
            setUpdateHandler(updateHandler);

            // The first refresh is scheduled from the cache file's age. Example: a file written 30
            // minutes ago gives 90 − 30 = 60 minutes (3,600,000 ms); one written 89 minutes ago
            // gives 1 minute, raised to the 2-minute minimum; with no file the full 90 minutes is
            // used.
            File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
            long lastModified = cachedFile == null ? 0 : cachedFile.lastModified();
            if (lastModified > 0) {
                // calculate update delay for this widget
                int delay = (int) Math.max(OFFLINE_REFRESH_PERIOD, REFRESH_PERIOD
                        - (TimeProvider.DEFAULT_TIME_PROVIDER
                        .getCurrentTime() - lastModified));
                logDebug("setting weather update in " + delay
                        + "ms");
                setUpdateInterval(delay);
            } else {
                setUpdateInterval(REFRESH_PERIOD);
            }
            // Handler-level retries are off; retries come from the shortened interval that
            // onLoadError sets.
            updateHandler.setRetryDownloadsEnabled(false);
            // Successful loads, from a download or from the cache, go to WeatherLoadHandler, which
            // triggers parsing and rendering.
            updateHandler.setOnLoadSuccessHandler(new WeatherLoadHandler());
        }

    }

    @Override
    public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
        // Makes both the title and content formats non-null before the base setup: without a
        // shared textFormat they get fresh defaults; otherwise any missing one reuses textFormat.
        if(textFormat == null) {
            if(this.textFormatForTitle == null){
                this.textFormatForTitle = new TextFormatData();
            }
            if(this.textFormatForContent == null){
                this.textFormatForContent = new TextFormatData();
            }
        }else{
            if(this.textFormatForTitle == null){
                this.textFormatForTitle = textFormat;
            }
            if(this.textFormatForContent == null){
                this.textFormatForContent = textFormat;
            }
        }
        super.setup(root, parent);
        // Scaling uses getModelScale() and is applied after super.setup has run.
        if(textFormat != null){
            TextFormatData.setScale(getModelScale(),textFormat);
        }
        TextFormatData.setScale(getModelScale(),this.textFormatForTitle,this.textFormatForContent);

    }

    /**
     * Restarts at 90 minutes only when another interval is active, so a regular download does not
     * restart a schedule that is already normal.
     */
    private void restoreUpdateInterval() {
        int currentUpdateInterval = getUpdateInterval();
        if(currentUpdateInterval != REFRESH_PERIOD) {
            restartUpdateInterval(REFRESH_PERIOD);
        }
    }

    /**
     * The URL comes from the service, using the configured location, the root's key and
     * locationForecastDays.
     */
    private String getUrl() {
        String url;
        if (usePlayerLocation
                && getRoot() != null
                && getRoot().getPlayer() != null) {
            url = weatherService.getUrl(location,getRoot().getKey(),this.locationForecastDays);
        } else {
            url = weatherService.getUrl(location,getRoot().getKey(),this.locationForecastDays);
        }
        logDebug("Weather service URL: " + url);
        return url;
    }

    public WeatherEntry getWeatherContent() {
        // Returns a shallow copy taken under the lock; its CharSequence fields refer to builders
        // that setWeather replaces rather than mutates, so the copy stays consistent.
        synchronized (weatherContent) {
            return new WeatherEntry(weatherContent);
        }
    }
    
    public String getCachedWeatherResponse() {
        // A missing cache file gives null from getCachedFileIfExists; readCachedWeatherResponse
        // then fails on the null file, logs an error and returns null.
        File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
        return readCachedWeatherResponse(cachedFile);
    }

    private boolean setWeather(WeatherData weather) {
        if (weather == null) {
            logWarning("Weather data is null");
            return false;
        }
        logDebug("Weather data received: conditionCode=" + weather.conditionCode + 
                ", condition=" + weather.condition + 
                ", temp_c=" + weather.temperature_c);

        StringBuilder title = new StringBuilder();
        StringBuilder text = new StringBuilder();
        StringBuilder forecastContent = new StringBuilder();

        // The date line uses the device's default locale and the current clock, not the time of
        // the weather data.
        if (showCurrentDate) {
            SimpleDateFormat df =  new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());
            title.append(df.format(new java.util.Date()));
            title.append('\n');
        }

        // Condition code 0 is the N/A marker that loadWeather also uses for missing or stale data.
        if (weather.conditionCode != 0) {
            title.append(weather.title);
            title.append('\n');

            // Both "celcius" and "celsius" select Celsius; any other or null value shows no
            // temperature. Example: "celciusAndFahrenheit" with 20 and 68 renders "20°C (68°F)".
            boolean showCelcius = "celciusAndFahrenheit".equals(temperatureType)
                    || "celcius".equals(temperatureType)
                    || "celsius".equals(temperatureType);

            boolean showFahrenheit = "celciusAndFahrenheit".equals(temperatureType)
                    || "fahrenheit".equals(temperatureType);

            if (showCelcius) {
                title.append(Integer.toString(weather.temperature_c));
                title.append("\u00B0C");
            }

            if (showFahrenheit) {
                if (showCelcius) {
                    title.append(" (");
                }
                title.append(Integer.toString(weather.temperature_f));
                title.append("\u00B0F");
                if (showCelcius) {
                    title.append(")");
                }
            }

            //text
            if (showClouds) {
                // Detail lines are joined by newlines only between lines that are shown; for
                // example, clouds plus visibility give two lines with no blank line between them.
                text.append(weather.conditionsLabel + ": ");
                text.append(weather.condition);
            }
            if (showHumidity) {
                if (showClouds) {
                    text.append("\n");
                }
                text.append(weather.humidityLabel + ": ");
                text.append(Integer.toString(weather.humidity));
                text.append("%");
            }
            if (showVisibility) {
                if (showClouds || showHumidity) {
                    text.append("\n");
                }
                text.append(weather.visibilityLabel + ": ");
                // Visibility follows the temperature unit choice; for example, both units give "10
                // km (6 mi)".
                if (showCelcius) {
                    text.append(Integer.toString(weather.visibility_km));
                    text.append(" km");
                }
                if (showFahrenheit) {
                    if (showCelcius) {
                        text.append(" (");
                    }
                    text.append(Integer.toString(weather.visibility_mi));
                    text.append(" mi");
                    if (showCelcius) {
                        text.append(")");
                    }
                }
            }

            // Generate forecast content if forecast is enabled
            if (showForecast) {
                generateForecastContent(forecastContent, weather, showCelcius, showFahrenheit);
            }
        } else {
            logWarning("Weather condition code is 0, showing N/A. Full data: " + weather.toString());
            title.append("N/A");
        }

        // Content is replaced only when a visible field or display setting differs, and the
        // boolean result tells updateWeather whether to dispatch an update. displayFormat is
        // compared by reference.
        synchronized (weatherContent) {
            if (!StringUtils.equals(text.toString(), weatherContent.textContent)
                    || !StringUtils.equals(title.toString(), weatherContent.titleContent)
                    || !StringUtils.equals(weather.imagePath,weatherContent.titleImagePath)
                    || !StringUtils.equals(weather.locationIconPath,weatherContent.locationIconUrl)
                    || !StringUtils.equals(forecastContent.toString(), weatherContent.forecastContent)
                    || weatherContent.showCurrentDate != showCurrentDate
                    || weatherContent.showForecast != showForecast
                    || weatherContent.forecastDays != forecast
                    || weatherContent.displayFormat != displayFormat) {

                weatherContent.textContent = text;
                weatherContent.titleContent = title;
                weatherContent.titleImagePath = weather.imagePath;
                weatherContent.locationIconUrl = weather.locationIconPath;
                weatherContent.forecastContent = forecastContent;
                weatherContent.showCurrentDate = showCurrentDate;
                weatherContent.displayFormat = displayFormat;
                weatherContent.showForecast = showForecast;
                weatherContent.forecastDays = forecast;
                // condition is stored but is not part of the change test, so a different condition
                // string alone does not count as a change.
                weatherContent.condition = weather.condition;

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Generate forecast content for display
     */
    private void generateForecastContent(StringBuilder content, WeatherData weather, boolean showCelsius, boolean showFahrenheit) {
        try {
            // Get cached weather response to extract forecast data
            File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
            // Forecast text comes from the raw cached JSON; a missing file, unreadable content or
            // an empty day list falls through to the placeholder text.
            if (cachedFile != null && cachedFile.exists()) {
                String jsonResponse = readCachedWeatherResponse(cachedFile);
                if (jsonResponse != null) {
                    List<ForecastDataHelper.ForecastDay> forecastDays =
                        ForecastDataHelper.parseForecastFromJson(jsonResponse, forecast);

                    if (!forecastDays.isEmpty()) {
                        String forecastText = ForecastDataHelper.formatForecastContent(forecastDays, showCelsius, showFahrenheit, forecast);
                        content.append(forecastText);
                        return;
                    }
                }
            }

            // Fallback if we can't parse the forecast data
            content.append("Forecast (").append(forecast).append(" days):\n");
            content.append("Forecast data will be available when weather service provides it.");

        } catch (Exception e) {
            // Any exception appends a short unavailable message after whatever text was already
            // appended.
            logError("Error generating forecast content", e);
            content.append("Forecast unavailable");
        }
    }

    /**
     * Read cached weather response from file
     */
    private String readCachedWeatherResponse(File file) {
        // Reads the whole file with one read call sized by file.length(); a short read is logged,
        // and only the bytes read are decoded as UTF-8. A null file or any I/O error is logged and
        // gives null.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int bytesRead = fis.read(data);
            if (bytesRead != data.length) {
                logWarning("Expected to read " + data.length + " bytes, but read " + bytesRead);
            }
            return new String(data, 0, bytesRead, "UTF-8");
        } catch (Exception e) {
            logError("Error reading cached weather response", e);
            return null;
        }
    }

    @Override
    public boolean isLoadComplete() {
        return super.isLoadComplete();
    }

    private void updateWeather() {
        // Parses from the cache and rebuilds the text; listeners are notified with UPDATE_CONTENT
        // only when setWeather reports a change.
        WeatherData weather = loadWeather();
        if (setWeather(weather)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else {
            if (isLogDebug()) {
                logDebug("weather '" + getUrl() + "' not changed");
            }
        }
    }
    
    private String getWeatherIconExtension(){
        return isV2Widget()?".svg":".png";
    }

    private WeatherData loadWeather() {
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();

        // Default icon extension; below, it is replaced by the extension of the parsed image name
        // when that name has one.
        String extension = getWeatherIconExtension();

        logDebug("Loading weather data from cache: " + cacheName);
        // The read lock is held while the file is parsed, and the finally block always releases
        // it, even when parsing throws.
        cacheManager.lockRead(cacheName);
        WeatherData weather = null;
        try {
            BufferedInputStream bis = null;
            try {
                File cachedFile = cacheManager.getCachedFile(cacheName);
                logDebug("Weather cache file: " + cachedFile.getAbsolutePath() + ", exists: " + cachedFile.exists() + ", size: " + cachedFile.length());
                bis = new BufferedInputStream(new FileInputStream(cachedFile));
                // Use the selected weather day for proper forecast data
                int selectedDay = getSelectedWeatherDay();
                weather = weatherService.parseData(bis, location, selectedDay);
                weather.loadTime = cachedFile.lastModified();
                if (weather.image != null) {
                    int index = weather.image.lastIndexOf('.');
                    if(index >= 0){
                        extension = weather.image.substring(index);
                    }
                }
                logDebug("Weather data parsed successfully: day=" + selectedDay + 
                        ", conditionCode=" + weather.conditionCode + 
                        ", temperature_c=" + weather.temperature_c + 
                        ", condition=" + weather.condition);
            } catch (Exception e) {
                logError("error parsing weather", e);

                // A missing cache file is reported as a download failure; other parse errors are
                // reported as they are.
                if (e instanceof FileNotFoundException) {
                    dispatchWarning("error loading weather", new Exception("data download failed"));
                } else {
                    dispatchWarning("error loading weather", e);
                }
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Throwable th) {
                    }
                }
            }
        } finally {
            cacheManager.unlockRead(cacheName);
        }
        
        // Check if we have valid weather data
        if (weather != null) {
            // Example: data loaded 130 minutes ago exceeds the 120-minute limit and is dropped, so
            // the widget shows N/A.
            long currentTime = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            long dataAge = currentTime - weather.loadTime;
            logDebug("Weather data age: " + dataAge + "ms, NA_PERIOD: " + NA_PERIOD + "ms");
            if (dataAge > NA_PERIOD) {
                logDebug("data is old ("
                        + (dataAge / 1000 / 60) + " minutes), setting N/A");
                weather = null;
            }
        }
        
        // Substitute data: code 0 makes setWeather render "N/A", and the image becomes "0" plus
        // the extension, for example "0.svg" for V2 widgets.
        if (weather == null) {
            logDebug("Creating fallback N/A weather data");
            // No data so set it as N/A
            weather = new WeatherData();
            weather.condition = "N/A";
            weather.conditionCode = 0;
            weather.image = "0" + extension;
            weather.loadTime = TimeProvider.currentTimeMillis();
        }

        // Image URLs are replaced by local file paths after download; a failed download leaves
        // null.
        weather.imagePath = weather.image != null ? loadImage(weather.image, weather.condition) : null;
        if(weather.locationIconUrl != null && !weather.locationIconUrl.isEmpty()) {
            weather.locationIconPath = loadImage(weather.locationIconUrl, "location icon");
        }

        //try to load N/A image
        if (weather.image != null) {
            // Also fetches the N/A icon from the same folder, so it is already in the cache when
            // N/A is shown. Example: "a/b/113.png" gives "a/b/0.png".
            String fileName = new File(weather.image).getName();
            String parentFolder = weather.image.substring(0, weather.image.length() - fileName.length());
            String naPath = parentFolder + "0" + extension;
            loadImage(naPath, "N/A");
        }
        
        // Load forecast icons if forecast is enabled
        if (showForecast) {
            loadForecastIcons();
        }
        
        return weather;
    }
    
    /**
     * Load forecast icons for forecast days
     */
    private void loadForecastIcons() {
        try {
            // Downloads every forecast icon into the image cache so the files exist locally;
            // errors are logged and do not stop loadWeather.
            File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
            String jsonResponse = readCachedWeatherResponse(cachedFile);
            if (jsonResponse != null) {
                List<ForecastDataHelper.ForecastDay> forecastDays =
                    ForecastDataHelper.parseForecastFromJson(jsonResponse, forecast);

                for (ForecastDataHelper.ForecastDay day : forecastDays) {
                    if (day.iconUrl != null && !day.iconUrl.isEmpty()) {
                        day.iconUrl = loadImage(day.iconUrl, day.condition + " forecast");
                    }
                }
            }
        } catch (Exception e) {
            logError("Error loading forecast icons", e);
        }
    }

    public String loadImage(String imageUrl, String context) {
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        String cachePath = getImageCachePath(imageUrl);
        String cachedFile = null;
        // This placeholder model names the download in loading reports, for example the display
        // name followed by "N/A image".
        InternalElement model = new InternalElement(getDisplayName() + " " + context + " image");
        HttpBinaryUpdateHandler<InternalElement> loader;
        synchronized (weatherContent) {
            // The loader is published under the lock so getLoadingElements can report it and
            // terminate can stop it while the download runs.
            loader = imageLoader = new HttpBinaryUpdateHandler<InternalElement>(model, imageUrl,cachePath, false, null);
        }
        try {
            loader.load();
            // The result is the absolute path of the cached download, possibly replaced by the
            // image processor's output; the SVG flag comes from the URL suffix.
            String tmpCachedFile = cacheManager.getCachedFile(imageLoader.getCacheName()).getAbsolutePath();
            
            // Process the image with the centralized image processor
            IImageProcessor imageProcessor = AppContext.getInstance().getImageProcessor();
            if (imageProcessor != null) {
                boolean isSvg = imageUrl.toLowerCase().endsWith(".svg");
                tmpCachedFile = imageProcessor.processImageFile(tmpCachedFile, isSvg);
            }
            
            logDebug("weather condition image loaded to " + tmpCachedFile);
            cachedFile = tmpCachedFile;
        } catch (Exception e) {
            logError("error loading image " + imageUrl, e);
            dispatchWarning("error loading image " + imageUrl, e);
        }
        // Cleared after both success and failure, so nothing is reported as loading once the call
        // returns.
        synchronized (weatherContent) {
            imageLoader = null;
        }
        return cachedFile;
    }


    public String getImageCachePath(String imageUrl){
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            logWarning("Attempted to get cache path for null or empty image URL");
            return null;
        }
        
        // Example: "a/icons/day/113.png" gives the prefix "icons_day"; the key joins
        // imagesCacheDir, the MD5 hex of the full URL, the safe prefix and the safe "113.png", and
        // the hash keeps keys distinct when file names repeat. A missing parent folder becomes
        // "null" in the prefix.
        File iconFile = new File(imageUrl);
        File parent = iconFile.getParentFile();
        File top = parent != null ? parent.getParentFile() : null;
        String parentName = parent == null ? "null" : parent.getName();
        String topName = top != null ? top.getName() : "null";
        String prefix = topName + "_" + parentName;
        return imagesCacheDir + "/" + DigestUtils.md5Hex(imageUrl) + "_"
                + FileUtil.generateFileSafeName(prefix) + "_"
                + FileUtil.generateFileSafeName(iconFile.getName());
    }

    /**
     * Snapshot of the rendered content and the settings it was rendered with; setWeather writes it
     * under the weatherContent lock.
     */
    public static class WeatherEntry {
        public CharSequence titleContent;
        public CharSequence textContent;
        public String titleImagePath;
        public String locationIconUrl;
        public CharSequence forecastContent;
        public boolean showCurrentDate;
        public DisplayFormatData displayFormat;
        public boolean showForecast;
        public int forecastDays;
        public String condition;

        public WeatherEntry() {
        }

        /**
         * Field-by-field copy; references are shared, not cloned.
         */
        public WeatherEntry(WeatherEntry entry) {
            titleContent = entry.titleContent;
            textContent = entry.textContent;
            titleImagePath = entry.titleImagePath;
            locationIconUrl = entry.locationIconUrl;
            forecastContent = entry.forecastContent;
            showCurrentDate = entry.showCurrentDate;
            displayFormat = entry.displayFormat;
            showForecast = entry.showForecast;
            forecastDays = entry.forecastDays;
            condition = entry.condition;
        }
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        super.getLoadingElements(list);
        synchronized (weatherContent) {
            // Adds the in-flight image download, if any, so loading progress includes it.
            if (imageLoader != null) {
                list.add(new ModelLoadInfo(imageLoader.getModel()));
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        // Stops an image download still in progress and clears the reference under the same lock
        // that loadImage uses.
        synchronized (weatherContent) {
            if (imageLoader != null) {
                imageLoader.terminate();
                imageLoader = null;
            }
        }
    }
    
    @Override
    public void markAccessed() {
        super.markAccessed();
        // Update access time for associated images
        File imagesDir = AppContext.getInstance().getCacheManager().getCachedFile(imagesCacheDir);
        if (imagesDir.isDirectory()) {
            Iterator<File> it = FileUtils.listFiles(imagesDir,
                    FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY)
                    .iterator();
            while (it.hasNext()) {
                File file = it.next();
                AppContext.getInstance().getCacheManager().setAccessTimestamp(file);
            }
        }
    }

    public class WeatherLoadHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<WeatherWidgetModel> {

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<WeatherWidgetModel> handler, boolean loadedFromCache, boolean onErrorFall) throws UpdateException {

            // Only a real download resets the interval to 90 minutes; a cache load keeps the
            // interval set in init or onLoadError.
            if(!loadedFromCache){
                //data downloaded. next download in 1.5 hours
                restoreUpdateInterval();
            }
            // Rendering runs for both cache loads and downloads.
            handler.getModel().updateWeather();
        }
    }

}
