/*
 * Builds and refreshes the on-screen weather display for one widget model, choosing between two
 * layouts by the model's object type. The older layout is built once into a title view, a
 * condition image and a detail text view, and each completed load rewrites their content. The
 * newer layout picks one of nine size-specific builders by the model's format key, each composing
 * a today block, a condition block and, in some sizes, a row or column of forecast day cards.
 * updateItemView is the entry point: it builds views when none exist, then, once the model reports
 * its load complete, loads images and text into them. Forecast days come from the model's cached
 * JSON response, or from generated placeholder days when that is missing, empty or unreadable, and
 * their image views are kept in a list so rebuilds and destroy can release them.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.weather.ForecastDataHelper;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Objects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All views are created under the presenter view from the base class, and the fields below hold
 * the ones that later updates must reach again.
 */
public class WeatherWidget extends WidgetBase<WeatherWidgetModel> {

    /**
     * Only the older layout assigns this view, so updateItemView also uses it as the marker that
     * views already exist; the newer layout leaves it null.
     */
    private ITextView weatherText;
    private ITextView weatherTitle;
    private IContainerView weatherView;
    /**
     * In the newer layout this points at the image made by the last getConditionView call, since
     * every call replaces it.
     */
    private IFileImageView todayConditionImage;
    /**
     * Set by getTodayView in the newer layout and left null by the older one, so
     * updateWeatherContent skips the location icon there.
     */
    private IFileImageView locationIcon;

    /**
     * Last seen display flags from the weather entry; destroy resets all three to these starting
     * values.
     */
    private boolean currentShowForecast = false;
    private boolean currentShowCurrentDate = false;
    private int currentForecastDays = 0;

    /**
     * Forecast card images, appended by every forecast day builder; clearForecastIcons destroys
     * them and empties the list, so a rebuild never keeps stale images.
     */
    private final List<IFileImageView> forecastIcons = new ArrayList<>();

    /**
     * Views are built first and filled second, so the content step always finds its target views.
     * With the newer layout weatherText is never assigned, so the build step runs on every call
     * and selectV2WidgetSize first removes the previous views.
     */
    @Override
    public void updateItemView(ModelUpdateInfo<? extends WeatherWidgetModel> updateInfo) {
        super.updateItemView(updateInfo);

        WeatherWidgetModel model = getModel();
        ScaleTransform transform = model.getModelScale();

        if (weatherText == null) {
            if (isV2Widget(model)) {
                selectV2WidgetSize(model, transform);
            } else {
                initializeV1Views(model, transform);
            }
        }

        // Before the load completes, only the empty view tree exists; images and text are applied
        // only once the model reports completion.
        if (model.isLoadComplete()) {
            WeatherWidgetModel.WeatherEntry weatherData = model.getWeatherContent();
            updateWeatherContent(weatherData, model, transform);

            // Attaching or detaching the detail text only matters for the older layout, the one
            // place where weatherText exists.
            if (!isV2Widget(model)) {
                updateLayoutForConfiguration(weatherData, model);
            }
        }
    }

    /**
     * Objects.equals makes a null object type count as the older layout instead of failing.
     */
    private boolean isV2Widget(WeatherWidgetModel model) {
        return Objects.equals(model.objectType, "::WeatherV2PlayerVO");
    }

    /**
     * Builds the older layout: a vertical box holding a row with the condition image and the
     * multi-line title, with the detail text kept aside for updateLayoutForConfiguration to
     * attach.
     */
    private void initializeV1Views(WeatherWidgetModel model, ScaleTransform transform) {
        ITextView.TextViewOptions textOptions = new ITextView.TextViewOptions(false, 4, model.getModelScale());
        IContainerView pw = getPresenterView();

        // Create main container
        weatherView = Platform.UI.createVBox(pw);
        weatherView.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        weatherView.setPositionAlign(IView.Alignment.CENTER);
        pw.addView(weatherView);

        // Create horizontal container for today's view
        IBoxView horizontalBox = Platform.UI.createHBox(pw);
        horizontalBox.setAlign(IView.Alignment.CENTER_LEFT);
        horizontalBox.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        weatherView.addView(horizontalBox);

        // Create today's condition icon
        todayConditionImage = Platform.UI.createFileImageView(pw, null);
        // The 96 by 96 scaled size matches the size updateWeatherContent later requests when it
        // loads the condition image.
        todayConditionImage.setDimensions(transform.sx(96), transform.sy(96));
        horizontalBox.addView(todayConditionImage);

        // Create weather title text view
        weatherTitle = Platform.UI.createTextDisplay(pw, textOptions);
        weatherTitle.setSingleLine(false); // Allow multiple lines
        weatherTitle.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), model.getTitleFormat(),
                getModel().getRoot().isFontSupportEnabled(), false, false);
        weatherTitle.setTextAlign(ITextView.TextAlignment.LEFT);
        weatherTitle.setPadding(6, 0, 0, 0);
        weatherTitle.setLineSpacing(1.0f); // Normal line spacing
        weatherTitle.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        horizontalBox.addView(weatherTitle);

        // Create weather text view
        weatherText = Platform.UI.createTextDisplay(pw, textOptions);
        weatherText.setSingleLine(false); // Allow multiple lines
        weatherText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), model.getTextFormat(),
                getModel().getRoot().isFontSupportEnabled(), false, true);
        weatherText.setTextAlign(ITextView.TextAlignment.LEFT);
        weatherText.setPadding(0, 20, 0, 0);
        weatherText.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        weatherText.setLineSpacingExtra(15f);
    }

    /**
     * Rebuilds the newer layout from scratch: the previous tree is removed, then the builder
     * matching the model's format key creates new views at the model's size.
     */
    private void selectV2WidgetSize(WeatherWidgetModel model, ScaleTransform transform) {
        // Clearing first matters because this runs on every update in the newer layout; without it
        // each update would stack another full layout into the presenter view.
        cleanupExistingViews();

        ITextView.TextViewOptions textOptions = new ITextView.TextViewOptions(true, 4, model.getModelScale());

        // The float size is cut toward zero, so a width of 1919.6 becomes 1919 before any of the
        // fraction arithmetic below.
        int widgetWidth = (int) model.width;
        int widgetHeight = (int) model.height;

        String formatKeyString = model.getWidgetFormatKey();
        // A format key other than the nine listed builds nothing and leaves weatherView null; a
        // null key makes the String switch throw NullPointerException.
        switch (formatKeyString) {
            case "horizontalFull":
                createV2HorizontalFullSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalHalf":
                createV2HorizontalHalfSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalQuarter":
                createV2HorizontalQuarterSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalTicker":
                createV2HorizontalTicker(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalEighth":
                createV2HorizontalEighthSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalFull":
                createV2VerticalFullSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalHalf":
                createV2VerticalHalfSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalQuarter":
                createV2VerticalQuarterSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalEighth":
                createV2VerticalEighthSize(model, textOptions, widgetWidth, widgetHeight);
                break;
        }
    }

    /**
     * Full horizontal size: today and condition share the top row in equal halves, and with
     * forecasts enabled a card row fills the bottom two fifths.
     */
    private void createV2HorizontalFullSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();
        weatherView = showForecast ? Platform.UI.createVBox(pw) : Platform.UI.createHBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);
        // The factor only feeds the forecast row, so its value of 0 with forecasts off is never
        // used; three days get the larger 1.4 cards.
        float scaleFactor = showForecast ? (model.getForecastDays() == 3 ? 1.4f : 1.3f) : 0f;

        IBoxView topBoxContainer = Platform.UI.createHBox(pw);
        // With forecasts the top row takes three fifths of the height and the card row two fifths;
        // for a height of 500 that gives 300 and 200.
        topBoxContainer.setDimensions(width, showForecast ? (height / 5f) * 3 : height);
        topBoxContainer.setPositionAlign(showForecast ? IView.Alignment.TOP_CENTER : IView.Alignment.CENTER);
        weatherView.addView(topBoxContainer);

        // Today's box for forecast
        IBoxView todayBox = Platform.UI.createHBox(pw);
        // Both halves take the same scale of 1.5 regardless of the forecast setting.
        todayBox.setDimensions(width / 2f, IView.MATCH_PARENT);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(1.5f, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Condition box for forecast
        IBoxView todayConditionBox = Platform.UI.createHBox(pw);
        todayConditionBox.setDimensions(width / 2f, IView.MATCH_PARENT);
        todayConditionBox.setAlign(IView.Alignment.CENTER);
        todayConditionBox.addView(getConditionView(1.5f, model, textViewOptions));
        topBoxContainer.addView(todayConditionBox);

        if (showForecast) {
            IBoxView daysBox = Platform.UI.createHBox(pw);
            daysBox.setDimensions(width, (height / 5f) * 2);
            daysBox.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
            // The semi-tall cards are passed the horizontalFull name, which is what turns on their
            // split containers and, when the date option is set, their date labels.
            daysBox.addView(getForecastView(width, (height / 5f) * 2, scaleFactor, model, ForecastDayType.HORIZONTAL_SEMI_TALL, textViewOptions, "horizontalFull"));
            weatherView.addView(daysBox);
        }
    }

    /**
     * Half horizontal size: the top row is divided in fifteenths between today, a spacer and the
     * condition, with the card row below when forecasts are on.
     */
    private void createV2HorizontalHalfSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();

        weatherView = showForecast ? Platform.UI.createVBox(pw) : Platform.UI.createHBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        // Showing forecasts shrinks the today and condition text to scale 1.0 so the top row fits
        // in three fifths of the height; without them 1.3 is used.
        float scaleFactor = showForecast ? 1.0f : 1.3f;

        IBoxView topBoxContainer = Platform.UI.createHBox(pw);
        topBoxContainer.setDimensions(width, showForecast ? (height / 5f) * 3 : height);
        topBoxContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topBoxContainer);

        // Today's box for forecast
        IBoxView todayBox = Platform.UI.createHBox(pw);
        // The three widths always add up to fifteen fifteenths: 4, 7 and 4 with forecasts, 7, 1
        // and 7 without. For a width of 1500 that is 400, 700, 400 or 700, 100, 700.
        todayBox.setDimensions((width / 15f) * (showForecast ? 4 : 7), IView.MATCH_PARENT);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.setMargins(0, showForecast ? 20 : 0, 0, 0);
        todayBox.addView(getTodayView(scaleFactor, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Spacer or separator
        IView spacer = Platform.UI.createHBox(pw);
        spacer.setDimensions((width / 15f) * (showForecast ? 7 : 1), IView.MATCH_PARENT);
        topBoxContainer.addView(spacer);

        // Condition box for forecast
        IBoxView todayConditionBox = Platform.UI.createHBox(pw);
        todayConditionBox.setDimensions((width / 15f) * (showForecast ? 4 : 7), IView.MATCH_PARENT);
        todayConditionBox.setAlign(IView.Alignment.CENTER);
        todayConditionBox.setMargins(0, showForecast ? 20 : 0, 0, 0);
        todayConditionBox.addView(getConditionView(scaleFactor, model, textViewOptions));
        topBoxContainer.addView(todayConditionBox);

        if (showForecast) {
            IBoxView daysBox = Platform.UI.createHBox(pw);
            daysBox.setDimensions(width, (height / 5f) * 2);
            daysBox.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
            daysBox.addView(getForecastView(width, (height / 5f) * 2, scaleFactor, model, ForecastDayType.HORIZONTAL_WIDE, textViewOptions, "horizontalHalf"));
            weatherView.addView(daysBox);
        }
    }

    /**
     * Ticker size lays everything out in a single row: today, condition and, with forecasts, the
     * card strip, all sharing the full width.
     */
    private void createV2HorizontalTicker(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();
        int forecastDays = model.getForecastDays();

        weatherView = Platform.UI.createHBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        float todayWidth;
        // The widths are in sixteenths of the width. Three forecast days give 2, 2 and 12; other
        // counts give 3, 3 and 10 after the 1.5 factor. With 1600 that is 200, 200, 1200 or 300,
        // 300, 1000.
        if (showForecast) {
            todayWidth = width / 8f;
            if (forecastDays != 3) {
                todayWidth = todayWidth * 1.5f;
            }
        } else {
            todayWidth = width / 2f;
        }
        todayBox.setDimensions(todayWidth, IView.MATCH_PARENT);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(0.7f, model, textViewOptions));
        weatherView.addView(todayBox);

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        float conditionWidth;
        if (showForecast) {
            conditionWidth = width / 8f;
            if (forecastDays != 3) {
                conditionWidth = conditionWidth * 1.5f;
            }
        } else {
            conditionWidth = width / 2f;
        }
        conditionBox.setDimensions(conditionWidth, IView.MATCH_PARENT);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(0.7f, model, textViewOptions));
        weatherView.addView(conditionBox);

        // Forecast view
        if (showForecast) {
            IBoxView forecastBox = Platform.UI.createHBox(pw);
            // Matches the widths taken by today and condition above, so the three boxes fill the
            // row exactly.
            float forecastWidth = forecastDays == 3 ? (width / 4f) * 3 : (width / 8f) * 5;
            forecastBox.setDimensions(forecastWidth, height);
            forecastBox.setPositionAlign(IView.Alignment.CENTER);
            forecastBox.addView(getForecastView(forecastWidth, height, 0.8f, model, ForecastDayType.HORIZONTAL_SEMI_TALL, textViewOptions, "horizontalTicker"));
            weatherView.addView(forecastBox);
        }
    }

    /**
     * Quarter horizontal size: without forecasts today and condition sit side by side in halves;
     * with forecasts they are stacked in a column to the left of the card strip.
     */
    private void createV2HorizontalQuarterSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();
        int forecastDays = model.getForecastDays();

        weatherView = Platform.UI.createHBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);
        // The stacked layout leaves each block half the height, so the text shrinks to 0.75
        // instead of 1.2.
        float scale = showForecast ? 0.75f : 1.2f;

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        // With forecasts each block is four thirteenths wide and half the height, so the column
        // stack fits today above condition.
        todayBox.setDimensions(showForecast ? (width / 13f) * 4 : width / 2f, showForecast ? height / 2f : IView.MATCH_PARENT);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(showForecast ? (width / 13f) * 4 : width / 2f, showForecast ? height / 2f : IView.MATCH_PARENT);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));

        // Adding the two blocks to a vertical box instead of weatherView is what stacks them;
        // without forecasts they go straight into the horizontal weatherView.
        if (showForecast) {
            IBoxView topBoxes = Platform.UI.createVBox(pw);
            // Column and strip widths are in thirteenths: 4 and 9 for three days, 3 and 10
            // otherwise, so they always sum to the full width.
            float boxWidth = (width / 13f) * (forecastDays == 3 ? 4 : 3);
            topBoxes.setDimensions(boxWidth, IView.MATCH_PARENT);
            topBoxes.setAlign(IView.Alignment.CENTER);
            topBoxes.addView(todayBox);
            topBoxes.addView(conditionBox);
            topBoxes.setPadding(0, 0, 0, 0);
            weatherView.addView(topBoxes);
        } else {
            weatherView.addView(todayBox);
            weatherView.addView(conditionBox);
        }

        // Forecast view
        if (showForecast) {
            IBoxView forecastBox = Platform.UI.createHBox(pw);
            float forecastWidth = forecastDays == 3 ? (width / 13f) * 9 : (width / 13f) * 10;
            forecastBox.setDimensions(forecastWidth, height);
            forecastBox.setPositionAlign(IView.Alignment.CENTER);
            // Three days use the semi-tall cards and any other count the tall ones, whose day view
            // stacks name, temperature and icon vertically.
            forecastBox.addView(getForecastView(forecastWidth, height, 0.8f, model,
                    forecastDays == 3 ? ForecastDayType.HORIZONTAL_SEMI_TALL : ForecastDayType.HORIZONTAL_TALL,
                    textViewOptions, "horizontalQuarter"));
            weatherView.addView(forecastBox);
        }
    }

    /**
     * Eighth horizontal size: only today and condition, in equal halves at a fixed scale of 0.7,
     * with no forecast at any setting.
     */
    private void createV2HorizontalEighthSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();

        weatherView = Platform.UI.createHBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        float scale = 0.7f;

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        todayBox.setDimensions(width / 2f, IView.MATCH_PARENT);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(width / 2f, IView.MATCH_PARENT);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));
        weatherView.addView(todayBox);
        weatherView.addView(conditionBox);
    }

    /**
     * Full vertical size: without forecasts today sits above condition, each half the height; with
     * forecasts they share a top row and the cards form a column below.
     */
    private void createV2VerticalFullSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();

        weatherView = Platform.UI.createVBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        float scale = 1.8f;

        IBoxView topBoxContainer = showForecast ? Platform.UI.createHBox(pw) : Platform.UI.createVBox(pw);
        // Heights are in twenty-firsts: the top row gets 6 and the card column 15, so a height of
        // 2100 gives 600 and 1500.
        topBoxContainer.setDimensions(width, showForecast ? (height / 21f) * 6 : height);
        topBoxContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topBoxContainer);

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        // With forecasts each block is half the width and the full top-row height; without them
        // each is the full width and half the height.
        todayBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 21f) * 6 : height / 2f);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 21f) * 6 : height / 2f);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));
        topBoxContainer.addView(conditionBox);

        if (showForecast) {
            IBoxView forecastBox = Platform.UI.createVBox(pw);
            forecastBox.setDimensions(width, (height / 21f) * 15);
            forecastBox.setPositionAlign(IView.Alignment.CENTER);
            // The cards use scale 1.6, a little below the 1.8 used for today and condition.
            forecastBox.addView(getForecastView(width, (height / 21f) * 15, 1.6f, model, ForecastDayType.VERTICAL_WIDE, textViewOptions, "verticalFull"));
            weatherView.addView(forecastBox);
        }
    }

    /**
     * Half vertical size: the same arrangement as the full vertical size but in nineteenths, with
     * smaller text when forecasts are shown.
     */
    private void createV2VerticalHalfSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();

        weatherView = Platform.UI.createVBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        float scale = showForecast ? 1.0f : 1.8f;

        IBoxView topBoxContainer = showForecast ? Platform.UI.createHBox(pw) : Platform.UI.createVBox(pw);
        // With forecasts the top row gets four nineteenths less 5, and the 5 taken off matches the
        // margin of 5 set next, so the row and card column together still total the height.
        topBoxContainer.setDimensions(width, showForecast ? (height / 19f) * 4 - 5 : height);
        topBoxContainer.setPositionAlign(IView.Alignment.CENTER);
        topBoxContainer.setMargins(0, 5, 0, 0);
        weatherView.addView(topBoxContainer);

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        todayBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 19f) * 4 : height / 2f);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 19f) * 4 : height / 2f);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));
        conditionBox.setPadding(0, 0, 0, 0);
        topBoxContainer.addView(conditionBox);

        if (showForecast) {
            IBoxView forecastBox = Platform.UI.createVBox(pw);
            forecastBox.setDimensions(width, (height / 19f) * 15);
            forecastBox.setPositionAlign(IView.Alignment.CENTER);
            forecastBox.addView(getForecastView(width, (height / 19f) * 15, 1.2f, model, ForecastDayType.VERTICAL_WIDE, textViewOptions, "verticalHalf"));
            weatherView.addView(forecastBox);
        }
    }

    /**
     * Quarter vertical size: same proportions and scales as the half vertical size; only the
     * configuration name passed to the card builder differs.
     */
    private void createV2VerticalQuarterSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();
        boolean showForecast = model.isShowForecast();

        weatherView = Platform.UI.createVBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        float scale = showForecast ? 1.0f : 1.8f;

        IBoxView topBoxContainer = showForecast ? Platform.UI.createHBox(pw) : Platform.UI.createVBox(pw);
        topBoxContainer.setDimensions(width, showForecast ? (height / 19f) * 4 - 5 : height);
        topBoxContainer.setPositionAlign(IView.Alignment.CENTER);
        topBoxContainer.setMargins(0, 5, 0, 0);
        weatherView.addView(topBoxContainer);

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        todayBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 19f) * 4 : height / 2f);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(showForecast ? width / 2f : width, showForecast ? (height / 19f) * 4 : height / 2f);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));
        conditionBox.setPadding(0, 0, 0, 0);
        topBoxContainer.addView(conditionBox);

        if (showForecast) {
            IBoxView forecastBox = Platform.UI.createVBox(pw);
            forecastBox.setDimensions(width, (height / 19f) * 15);
            forecastBox.setPositionAlign(IView.Alignment.CENTER);
            forecastBox.addView(getForecastView(width, (height / 19f) * 15, 1.2f, model, ForecastDayType.VERTICAL_WIDE, textViewOptions, "verticalQuarter"));
            weatherView.addView(forecastBox);
        }
    }

    /**
     * Eighth vertical size: today above condition in two halves at scale 0.8, with no forecast at
     * any setting.
     */
    private void createV2VerticalEighthSize(WeatherWidgetModel model, ITextView.TextViewOptions textViewOptions, int width, int height) {
        IContainerView pw = getPresenterView();

        weatherView = Platform.UI.createVBox(pw);
        weatherView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        pw.addView(weatherView);

        float scale = 0.8f;

        IBoxView topBoxContainer = Platform.UI.createVBox(pw);
        topBoxContainer.setDimensions(width, height);
        topBoxContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topBoxContainer);

        // Today's view
        IBoxView todayBox = Platform.UI.createHBox(pw);
        todayBox.setDimensions(width, height / 2f);
        todayBox.setAlign(IView.Alignment.CENTER);
        todayBox.addView(getTodayView(scale, model, textViewOptions));
        topBoxContainer.addView(todayBox);

        // Condition view
        IBoxView conditionBox = Platform.UI.createHBox(pw);
        conditionBox.setDimensions(width, height / 2f);
        conditionBox.setAlign(IView.Alignment.CENTER);
        conditionBox.addView(getConditionView(scale, model, textViewOptions));
        topBoxContainer.addView(conditionBox);
    }

    /**
     * Builds the left-aligned column with location, temperature and optional date, each font
     * scaled from the model's formats by the given factor. It also replaces the locationIcon
     * field, so updateWeatherContent loads the icon into the last block built.
     */
    private IBoxView getTodayView(float scale, WeatherWidgetModel model, ITextView.TextViewOptions textOptions) {
        IContainerView pw = getPresenterView();

        IBoxView locationWithTemperatureBox = Platform.UI.createVBox(pw);
        locationWithTemperatureBox.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        locationWithTemperatureBox.setAlign(IView.Alignment.CENTER_LEFT);

        IBoxView locationBox = Platform.UI.createHBox(pw);
        locationBox.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        locationBox.setAlign(IView.Alignment.CENTER_LEFT);

        locationIcon = Platform.UI.createFileImageView(pw, null);
        // The icon size follows the body font size; a font size of 20 at scale 1.5 gives 20 × 2.8
        // × 1.5 = 84.
        float locationIconSize = model.getTextFormat().fontSize * (2.8f * scale);
        locationIcon.setDimensions(locationIconSize, locationIconSize);
        locationIcon.setPositionAlign(IView.Alignment.CENTER);
        locationBox.addView(locationIcon);

        ITextView location = Platform.UI.createTextDisplay(pw, textOptions);
        location.setSingleLine(true);
        TextFormatData formatData = model.getTitleFormat().clone();
        formatData.fontSize *= 1.8f * scale;
        location.setTextFormat(
            model.getRoot().getPlayer().getFontManager(),
            formatData,
            model.getRoot().isFontSupportEnabled(),
            true,
            false
        );
        location.setTextAlign(ITextView.TextAlignment.LEFT);
        location.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        location.setContent(model.getLocation().getLabel());
        locationBox.addView(location);

        locationWithTemperatureBox.addView(locationBox);

        WeatherWidgetModel.WeatherEntry weatherData = model.getWeatherContent();
        // Only the first line of the entry's title text that contains a degree sign is shown;
        // without one, no temperature view is added.
        String temperatureInfo = extractTemperatureInfo(weatherData.titleContent);
        if (!temperatureInfo.isEmpty()) {
            TextFormatData temperatureFormat = model.getTextFormat().clone();
            // The temperature is the largest text in the block: a font size of 20 at scale 1.0
            // becomes 108, bold.
            temperatureFormat.fontSize *= 5.4f * scale;
            temperatureFormat.fontWeight = "bold";
            ITextView temperature = Platform.UI.createTextDisplay(pw, textOptions);
            temperature.setSingleLine(true);
            temperature.setTextFormat(
                model.getRoot().getPlayer().getFontManager(),
                temperatureFormat,
                model.getRoot().isFontSupportEnabled(),
                true,
                false
            );
            temperature.setTextAlign(ITextView.TextAlignment.LEFT);
            temperature.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
            temperature.setContent(temperatureInfo);

            locationWithTemperatureBox.addView(temperature);
        }

        // The date is formatted when the view is built, as abbreviated weekday, day of month and
        // abbreviated month in the default locale.
        if (model.isShowCurrentDate()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d, MMM", Locale.getDefault());
            ITextView date = Platform.UI.createTextDisplay(pw, textOptions);
            date.setSingleLine(true);
            TextFormatData dateFormatData = model.getTitleFormat().clone();
            dateFormatData.fontSize *= 1.8f * scale;
            date.setTextFormat(
                model.getRoot().getPlayer().getFontManager(),
                dateFormatData,
                model.getRoot().isFontSupportEnabled(),
                true,
                false
            );
            date.setTextAlign(ITextView.TextAlignment.LEFT);
            date.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
            date.setContent(dateFormat.format(new Date()));
            locationWithTemperatureBox.addView(date);

        }

        return locationWithTemperatureBox;
    }

    /**
     * Builds the centred column with the large condition image and the condition caption. The
     * image is stored in todayConditionImage so updateWeatherContent can load the entry's title
     * image into it.
     */
    private IContainerView getConditionView(float scale, WeatherWidgetModel model, ITextView.TextViewOptions textOptions) {
        IContainerView pw = getPresenterView();
        IBoxView conditionBox = Platform.UI.createVBox(pw);
        conditionBox.setDimensions(IView.WRAP_CONTENT, IView.MATCH_PARENT);
        conditionBox.setAlign(IView.Alignment.CENTER);

        todayConditionImage = Platform.UI.createFileImageView(pw, null);
        // A font size of 20 at scale 1.5 gives a 270 square image, ninefold the body font size
        // before scaling.
        float conditionIconSize = model.getTextFormat().fontSize * (9 * scale);
        todayConditionImage.setDimensions(conditionIconSize, conditionIconSize);
        todayConditionImage.setPositionAlign(IView.Alignment.CENTER);
        conditionBox.addView(todayConditionImage);

        ITextView condition = Platform.UI.createTextDisplay(pw, textOptions);
        condition.setContent(model.getWeatherContent().condition);
        condition.setSingleLine(true);
        TextFormatData formatData = model.getTextFormat().clone();
        formatData.fontSize *= 1.8f * scale;
        condition.setTextFormat(
            model.getRoot().getPlayer().getFontManager(),
            formatData,
            model.getRoot().isFontSupportEnabled(),
            true,
            false
        );
        condition.setTextAlign(ITextView.TextAlignment.CENTER);
        condition.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        condition.setPositionAlign(IView.Alignment.CENTER);
        conditionBox.addView(condition);

        return conditionBox;
    }

    /**
     * Builds the strip of forecast cards: each card's size is what remains of the given area after
     * the gaps, divided evenly among the configured number of days, and the type picks which card
     * builder runs.
     */
    private IBoxView getForecastView(float width, float height, float scale, WeatherWidgetModel model,
                                    ForecastDayType type, ITextView.TextViewOptions textOptions,
                                    String configuration) {
        IContainerView pw = getPresenterView();

        IBoxView forecastBox = Platform.UI.createHBox(pw);
        forecastBox.setDimensions(width, height);
        forecastBox.setAlign(IView.Alignment.CENTER);
        forecastBox.setPositionAlign(IView.Alignment.CENTER);
        forecastBox.setPadding(7, 7, 7, 7);

        List<ForecastDataHelper.ForecastDay> forecastData = parseForecastData(model.getWeatherContent(), model);
        int forecastDays = model.getForecastDays();
        float dayWidth = 0f;
        float dayHeight = 0f;

        switch (type) {
            case HORIZONTAL_TALL:
            case HORIZONTAL_SEMI_TALL:
            case HORIZONTAL_WIDE:
                // For a width of 1500 and three days the card width is (1500 − 4 × 14) / 3 ≈
                // 481.3, and the height loses 28; the 14s match the 7s used for card margins and
                // this box's padding.
                dayWidth = (width - (forecastDays + 1) * 14) / (float) forecastDays;
                dayHeight = height - 28;
                break;

            case VERTICAL_WIDE:
                // Replacing the box here means the size, alignment and padding set above apply
                // only to the horizontal types; the vertical box gets just this margin.
                forecastBox = Platform.UI.createVBox(pw);
                forecastBox.setMargins(0, 7, 0, 0);
                dayWidth = width - 28;
                dayHeight = (height - (forecastDays + 1) * 14) / (float) forecastDays;
                break;
        }

        // forecastData holds model.getForecastDays() entries (placeholders until the data is loaded), unless the
        // loaded answer has fewer days.
        for (int i = 0; i < forecastDays && i < forecastData.size(); i++) {
            IBoxView dayView = null;
            switch (type) {
                case HORIZONTAL_TALL:
                    // The date label needs both the model's date option and the horizontalFull
                    // configuration.
                    boolean showTodayLabel = model.isShowCurrentDate()
                            && Objects.equals(configuration, "horizontalFull");
                    dayView = getHorizontalTallForecastDayView(
                            dayWidth,
                            dayHeight,
                            scale,
                            showTodayLabel,
                            forecastDays,
                            textOptions,
                            forecastData.get(i)
                    );
                    break;

                case HORIZONTAL_SEMI_TALL:
                    showTodayLabel = model.isShowCurrentDate()
                            && Objects.equals(configuration, "horizontalFull");
                    // The split containers of the semi-tall card depend on the configuration
                    // alone, while the date label also needs the date option.
                    boolean hasFullConfiguration = Objects.equals(configuration, "horizontalFull");
                    dayView = getHorizontalSemiTallForecastDayView(
                            dayWidth,
                            dayHeight,
                            scale,
                            showTodayLabel,
                            hasFullConfiguration,
                            forecastDays,
                            textOptions,
                            forecastData.get(i)
                    );
                    break;

                case HORIZONTAL_WIDE:
                    dayView = getHorizontalWideForecastDayView(
                            dayWidth,
                            dayHeight,
                            scale,
                            forecastDays,
                            textOptions,
                            forecastData.get(i)
                    );
                    break;

                case VERTICAL_WIDE:
                    dayView = getVerticalWideForecastDayView(
                            dayWidth,
                            dayHeight,
                            scale,
                            forecastDays,
                            textOptions,
                            forecastData.get(i)
                    );
                    break;
            }
            // Every card is added in data order, so the first forecast day appears leftmost or
            // topmost.
            forecastBox.addView(dayView);
        }

        return forecastBox;
    }

    /**
     * Card with the day name in the left 40 percent and the temperature and icon side by side in
     * the right 60 percent.
     */
    private IBoxView getHorizontalWideForecastDayView(float width, float height, float scale, int forecastDays,
                                                      ITextView.TextViewOptions textOptions,
                                                      ForecastDataHelper.ForecastDay dayData) {
        IContainerView pw = getPresenterView();

        IBoxView dayBox = Platform.UI.createHBox(pw);
        dayBox.setDimensions(width, height);
        dayBox.setMargins(7, 0, 7, 0);
        int transparentWhite = 0x1AFFFFFF;
        dayBox.setRoundedBackgroundColor(transparentWhite, 10);
        dayBox.setAlign(IView.Alignment.CENTER);

        IBoxView textContainer = Platform.UI.createVBox(pw);
        textContainer.setDimensions((width / 10f) * 4f, height);
        textContainer.setAlign(IView.Alignment.CENTER);
        dayBox.addView(textContainer);

        IBoxView temperatureContainer = Platform.UI.createVBox(pw);
        temperatureContainer.setDimensions((width / 10f) * 6f, height);
        temperatureContainer.setAlign(IView.Alignment.CENTER);
        dayBox.addView(temperatureContainer);

        // Day name
        ITextView dayName = Platform.UI.createTextDisplay(pw, textOptions);
        // Only the first three characters of the day name are shown; a name shorter than three
        // characters throws StringIndexOutOfBoundsException.
        dayName.setContent(dayData.dayName.substring(0, 3));
        dayName.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        // Three-day strips get larger text: 1.8 against 1.6 for the name, and 2 against 1.7 for
        // the temperature below.
        dayFormat.fontSize *= (forecastDays == 3 ? 1.8f : 1.6f) * scale;
        dayName.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayName.setTextAlign(ITextView.TextAlignment.CENTER);
        dayName.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        textContainer.addView(dayName);

        IBoxView temperatureBox = Platform.UI.createHBox(pw);
        temperatureBox.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        temperatureBox.setAlign(IView.Alignment.CENTER);

        // Temperature view
        ITextView temperature = Platform.UI.createTextDisplay(pw, textOptions);
        temperature.setContent(formatTemperatureForForecast(dayData));
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize *= (forecastDays == 3 ? 2f : 1.7f) * scale;
        temperature.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperature.setTextAlign(ITextView.TextAlignment.CENTER);
        temperature.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        temperatureBox.addView(temperature);

        // Condition view
        IFileImageView conditionIcon = Platform.UI.createFileImageView(pw, null);
        // A body font size of 20 at scale 0.8 gives an icon of 75.2, which is truncated to 75 for
        // the load request.
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * scale);
        conditionIcon.setDimensions(iconSize, iconSize);

        // A null path leaves the icon empty but still in the layout, so the cards keep a uniform
        // shape when an image is missing.
        String cachedIconPath = getCachedIconPath(dayData.iconUrl);
        if (cachedIconPath != null) {
            conditionIcon.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        // Recorded even when empty, so clearForecastIcons destroys every icon created here.
        forecastIcons.add(conditionIcon);
        temperatureBox.addView(conditionIcon);
        temperatureContainer.addView(temperatureBox);

        return dayBox;
    }


    /**
     * Card stacking the optional date, the day name and a column with temperature above icon.
     */
    private IBoxView getHorizontalTallForecastDayView(float width, float height, float scale, boolean showDate,
                                                      int forecastDays, ITextView.TextViewOptions textOptions,
                                                      ForecastDataHelper.ForecastDay dayData) {
        IContainerView pw = getPresenterView();

        IBoxView dayBox = Platform.UI.createVBox(pw);
        dayBox.setDimensions(width, height);
        dayBox.setMargins(7, 0, 7, 0);
        int transparentWhite = 0x1AFFFFFF;
        dayBox.setRoundedBackgroundColor(transparentWhite, 10);
        dayBox.setAlign(IView.Alignment.CENTER);

        // Date label if requested
        if (showDate) {
            ITextView dateView = Platform.UI.createTextDisplay(pw, textOptions);
            dateView.setContent(dayData.date);
            dateView.setSingleLine(true);
            TextFormatData dateFormat = getModel().getTextFormat().clone();
            dateFormat.fontSize *= scale;
            dateView.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dateFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
            dateView.setTextAlign(ITextView.TextAlignment.CENTER);
            dateView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            dayBox.addView(dateView);
        }

        // Day name
        ITextView dayName = Platform.UI.createTextDisplay(pw, textOptions);
        dayName.setContent(dayData.dayName.substring(0, 3));
        dayName.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize *= (forecastDays == 3 ? 1.8f : 1.6f) * scale;
        dayName.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayName.setTextAlign(ITextView.TextAlignment.CENTER);
        dayName.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        dayBox.addView(dayName);

        // A vertical box here puts the icon under the temperature, unlike the side-by-side row of
        // the other horizontal cards.
        IBoxView temperatureBox = Platform.UI.createVBox(pw);
        temperatureBox.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        temperatureBox.setAlign(IView.Alignment.CENTER);

        // Temperature view
        ITextView temperature = Platform.UI.createTextDisplay(pw, textOptions);
        temperature.setContent(formatTemperatureForForecast(dayData));
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize *= (forecastDays == 3 ? 2f : 1.7f) * scale;
        temperature.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperature.setTextAlign(ITextView.TextAlignment.CENTER);
        temperature.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        temperatureBox.addView(temperature);

        // Condition view
        IFileImageView conditionIcon = Platform.UI.createFileImageView(pw, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * scale);
        conditionIcon.setDimensions(iconSize, iconSize);

        String cachedIconPath = getCachedIconPath(dayData.iconUrl);
        if (cachedIconPath != null) {
            conditionIcon.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        forecastIcons.add(conditionIcon);
        temperatureBox.addView(conditionIcon);
        dayBox.addView(temperatureBox);

        return dayBox;
    }

    /**
     * Card that, for the horizontalFull configuration, splits its height into a text part and a
     * temperature part; otherwise every item goes straight into the card in order.
     */
    private IBoxView getHorizontalSemiTallForecastDayView(float width, float height, float scale, boolean showDate,
                                                          boolean fullConfig, int forecastDays,
                                                          ITextView.TextViewOptions textOptions,
                                                          ForecastDataHelper.ForecastDay dayData) {
        IContainerView pw = getPresenterView();

        IBoxView dayBox = Platform.UI.createVBox(pw);
        dayBox.setDimensions(width, height);
        dayBox.setMargins(7, 0, 7, 0);
        int transparentWhite = 0x1AFFFFFF;
        dayBox.setRoundedBackgroundColor(transparentWhite, 10);
        dayBox.setAlign(IView.Alignment.CENTER);

        // Create split containers if full config
        IBoxView textContainer = null;
        IBoxView temperatureContainer = null;

        // The containers exist only in this case, so every later add checks the same flag before
        // using them.
        if (fullConfig) {
            textContainer = Platform.UI.createVBox(pw);
            // Three days split the height in halves; other counts give 45 and 55 percent, so a
            // height of 200 becomes 90 and 110.
            float textHeight = forecastDays == 3 ? height / 2f : (height / 10f) * 4.5f;
            textContainer.setDimensions(width, textHeight);
            textContainer.setAlign(IView.Alignment.CENTER);
            dayBox.addView(textContainer);

            temperatureContainer = Platform.UI.createVBox(pw);
            float temperatureHeight = forecastDays == 3 ? height / 2f : (height / 10f) * 5.5f;
            temperatureContainer.setDimensions(width, temperatureHeight);
            temperatureContainer.setAlign(IView.Alignment.CENTER);
            dayBox.addView(temperatureContainer);
        }

        // Date label if requested
        if (showDate) {
            ITextView dateView = Platform.UI.createTextDisplay(pw, textOptions);
            dateView.setContent(dayData.date);
            dateView.setSingleLine(true);
            TextFormatData dateFormat = getModel().getTextFormat().clone();
            dateFormat.fontSize *= scale;
            dateView.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dateFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
            dateView.setTextAlign(ITextView.TextAlignment.CENTER);
            dateView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            if (fullConfig) {
                textContainer.addView(dateView);
            } else {
                dayBox.addView(dateView);
            }
        }

        // Day name
        ITextView dayName = Platform.UI.createTextDisplay(pw, textOptions);
        dayName.setContent(dayData.dayName.substring(0, 3));
        dayName.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize *= (forecastDays == 3 ? 1.8f : 1.6f) * scale;
        dayName.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayName.setTextAlign(ITextView.TextAlignment.CENTER);
        dayName.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        if (fullConfig) {
            textContainer.addView(dayName);
        } else {
            dayBox.addView(dayName);
        }

        IBoxView temperatureBox = Platform.UI.createHBox(pw);
        temperatureBox.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
        temperatureBox.setAlign(IView.Alignment.CENTER);

        // Temperature view
        ITextView temperature = Platform.UI.createTextDisplay(pw, textOptions);
        temperature.setContent(formatTemperatureForForecast(dayData));
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize *= (forecastDays == 3 ? 2f : 1.7f) * scale;
        temperature.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperature.setTextAlign(ITextView.TextAlignment.CENTER);
        temperature.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        temperatureBox.addView(temperature);

        // Condition view
        IFileImageView conditionIcon = Platform.UI.createFileImageView(pw, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * scale);
        conditionIcon.setDimensions(iconSize, iconSize);

        String cachedIconPath = getCachedIconPath(dayData.iconUrl);
        if (cachedIconPath != null) {
            conditionIcon.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        forecastIcons.add(conditionIcon);
        temperatureBox.addView(conditionIcon);
        if (fullConfig) {
            temperatureContainer.addView(temperatureBox);
        } else {
            dayBox.addView(temperatureBox);
        }
        return dayBox;
    }

    /**
     * Card laid out as a row: the day name in the left half and temperature with icon in the right
     * half, with wider side margins than the horizontal cards.
     */
    private IBoxView getVerticalWideForecastDayView(float width, float height, float scale, int forecastDays,
                                                    ITextView.TextViewOptions textOptions,
                                                    ForecastDataHelper.ForecastDay dayData) {
        IContainerView pw = getPresenterView();

        IBoxView dayBox = Platform.UI.createHBox(pw);
        dayBox.setDimensions(width, height);
        dayBox.setMargins(14, 7, 14, 7);

        int transparentWhite = 0x1AFFFFFF;
        dayBox.setRoundedBackgroundColor(transparentWhite, 10);
        dayBox.setAlign(IView.Alignment.CENTER);

        IBoxView textContainer = Platform.UI.createHBox(pw);
        // The two halves together fill the card's width exactly.
        textContainer.setDimensions(width / 2f, height);
        textContainer.setAlign(IView.Alignment.CENTER);
        dayBox.addView(textContainer);

        IBoxView temperatureContainer = Platform.UI.createHBox(pw);
        temperatureContainer.setDimensions(width / 2f, height);
        temperatureContainer.setAlign(IView.Alignment.CENTER);
        dayBox.addView(temperatureContainer);

        // Day name
        ITextView dayName = Platform.UI.createTextDisplay(pw, textOptions);
        dayName.setContent(dayData.dayName.substring(0, 3));
        dayName.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize *= (forecastDays == 3 ? 1.8f : 1.6f) * scale;
        dayName.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), true, true);
        dayName.setTextAlign(ITextView.TextAlignment.CENTER);
        dayName.setMargins(0, 5, 0, 0);
        dayName.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        textContainer.addView(dayName);

        IBoxView temperatureBox = Platform.UI.createHBox(pw);
        temperatureBox.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        temperatureBox.setAlign(IView.Alignment.CENTER);

        // Temperature view
        ITextView temperature = Platform.UI.createTextDisplay(pw, textOptions);
        temperature.setContent(formatTemperatureForForecast(dayData));
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize *= (forecastDays == 3 ? 2f : 1.7f) * scale;
        temperature.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), true, true);
        temperature.setTextAlign(ITextView.TextAlignment.CENTER);
        temperature.setMargins(0, 5, 0, 0);
        temperature.setDimensions(IView.WRAP_CONTENT, IView.MATCH_PARENT);
        temperatureBox.addView(temperature);

        // Condition view
        IFileImageView conditionIcon = Platform.UI.createFileImageView(pw, null);
        // The icon uses 4.5 times the body font size, slightly below the 4.7 of the horizontal
        // cards.
        float iconSize = getModel().getTextFormat().fontSize * (4.5f * scale);
        conditionIcon.setDimensions(iconSize, iconSize);

        String cachedIconPath = getCachedIconPath(dayData.iconUrl);
        if (cachedIconPath != null) {
            conditionIcon.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }

        forecastIcons.add(conditionIcon);
        temperatureBox.addView(conditionIcon);
        temperatureContainer.addView(temperatureBox);

        return dayBox;
    }

    /**
     * Loads the entry's images into whichever views exist and, for the older layout only, rewrites
     * the title and detail text. A null image path or missing view skips that step.
     */
    private void updateWeatherContent(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model, ScaleTransform transform) {
        if (todayConditionImage != null && weatherData.titleImagePath != null) {
            todayConditionImage.loadImage(weatherData.titleImagePath, transform.sxCeil(96), transform.syCeil(96), true);
        }

        logDebug("Location icon URL from weatherData: " + weatherData.locationIconUrl);

        if (locationIcon != null && weatherData.locationIconUrl != null) {
            logDebug("Location icon cached path: " + weatherData.locationIconUrl);

            // The icon is 80 percent of the scaled 24, truncated, but never below 16; a scaled 24
            // gives 19, while a scaled 12 gives 9 and is raised to 16.
            int iconSize = Math.max((int) (transform.sx(24) * 0.8f), 16);

            logDebug("Loading location icon with size: " + iconSize);

            locationIcon.loadImage(weatherData.locationIconUrl, iconSize, iconSize, true);

            TextFormatData labelFormat = model.getTitleFormat().clone();
            // The icon is tinted with the title text colour at full opacity, so it matches the
            // location label beside it.
            locationIcon.setImageTint(Color.getColor(labelFormat.textColor, 1.0f));
        }

        // Only the V1 layout has combined title and text views. V2 shows location, temperature, date
        // and condition as separate views built in getTodayView and getConditionView.
        if (!isV2Widget(model)) {
            updateWeatherTitle(weatherData, model);
            if (weatherData.textContent != null && weatherData.textContent.length() > 0) {
                weatherText.setContent(weatherData.textContent);
            }
        }
    }

    /**
     * Joins location label, current date and temperature into one multi-line string, each of the
     * first two followed by a newline; when all three are absent the title is set to an empty
     * string.
     */
    private void updateWeatherTitle(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model) {
        StringBuilder titleBuilder = new StringBuilder();

        if (model.getLocation() != null && model.getLocation().getLabel() != null) {
            titleBuilder.append(model.getLocation().getLabel()).append('\n');
        }

        // The older layout reads the date flag from the weather entry, while the newer one reads
        // it from the model.
        if (weatherData.showCurrentDate) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d, MMM", Locale.getDefault());
            titleBuilder.append(dateFormat.format(new Date())).append('\n');
        }

        String temperatureInfo = extractTemperatureInfo(weatherData.titleContent);
        if (!temperatureInfo.isEmpty()) {
            titleBuilder.append(temperatureInfo);
        }

        weatherTitle.setContent(titleBuilder);
    }

    /**
     * Returns the first line of the title text that contains a degree sign, trimmed, or an empty
     * string when the text is null or no line has one. For "Sunny\n 21°C " the result is "21°C".
     */
    private String extractTemperatureInfo(CharSequence titleContent) {
        if (titleContent == null) return "";

        // Only "\n" separates lines; a trailing "\r" stays on the line until trim removes it.
        String[] lines = titleContent.toString().split("\n");
        for (String line : lines) {
            if (line.contains("°")) {
                return line.trim();
            }
        }
        return "";
    }

    /**
     * Resolves a forecast icon reference to a local file path or null, tried in order: names
     * containing "_converted.png", then SVG names, then the image cache.
     */
    private String getCachedIconPath(String iconUrl) {
        if (iconUrl == null || iconUrl.isEmpty()) {
            return null;
        }

        WeatherWidgetModel model = getModel();

        // A converted PNG name is treated as a local path and returned only if that file exists;
        // it is never looked up in the cache.
        if (iconUrl.contains("_converted.png")) {
            File pngFile = new File(iconUrl);
            if (pngFile.exists()) {
                return iconUrl;
            }
            return null;
        }

        // SVG icons are handed to the model's loader with a label, and whatever path it returns is
        // used as is.
        if (iconUrl.toLowerCase().endsWith(".svg")) {
            return model.loadImage(iconUrl, "forecast icon");
        }

        // Other icons are returned only when the cache manager already holds the file; nothing is
        // downloaded here.
        String cachePath = model.getImageCachePath(iconUrl);
        File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cachePath);

        return (cachedFile != null && cachedFile.exists()) ? cachedFile.getAbsolutePath() : null;
    }

    /**
     * Produces the forecast days for the cards, falling back to generated days when there is no
     * cached response, it parses to no days, or parsing throws.
     */
    private List<ForecastDataHelper.ForecastDay> parseForecastData(WeatherWidgetModel.WeatherEntry weatherData,
                                                                   WeatherWidgetModel model) {
        List<ForecastDataHelper.ForecastDay> forecastData = new ArrayList<>();

        try {
            String cachedJson = model.getCachedWeatherResponse();

            if (cachedJson != null) {
                forecastData = ForecastDataHelper.parseForecastFromJson(cachedJson, model.getForecastDays());
            }

            // The fallback also covers a cached response holding no usable days, so the strip is
            // never built from an empty list while the day count is positive.
            if (forecastData.isEmpty()) {
                forecastData = createFallbackForecastData(model.getForecastDays());
            }

        } catch (Exception e) {
            // A parsing failure is logged and replaced by placeholder days instead of stopping the
            // layout.
            logError("Error parsing forecast data", e);
            forecastData = createFallbackForecastData(model.getForecastDays());
        }

        return forecastData;
    }

    /**
     * Generates placeholder days starting tomorrow, with the full weekday name, a short month and
     * day, fixed values and no icon.
     */
    private List<ForecastDataHelper.ForecastDay> createFallbackForecastData(float forecastDays) {
        List<ForecastDataHelper.ForecastDay> fallbackData = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // The float count is truncated, so 3.0 gives three days and any value below 1 gives an
        // empty list.
        int days = (int) forecastDays;

        for (int i = 1; i <= days; i++) {
            // Resetting to the current time each pass makes day i exactly i days ahead, rather
            // than adding to the previous day's shifted value.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, i);

            String date = dateFormat.format(calendar.getTime());
            String dayName = dayFormat.format(calendar.getTime());

            // The null icon makes getCachedIconPath return null, so placeholder cards show no
            // image.
            ForecastDataHelper.ForecastDay forecastDay = new ForecastDataHelper.ForecastDay(
                    dayName,
                    date,
                    22,
                    18,
                    72,
                    64,
                    "Partly Cloudy",
                    null);

            fallbackData.add(forecastDay);
        }

        return fallbackData;
    }

    /**
     * Picks the high temperature unit from the model's temperature type; the both-units type shows
     * Celsius with Fahrenheit in brackets, such as "21°C (70°F)".
     */
    private String formatTemperatureForForecast(ForecastDataHelper.ForecastDay dayData) {
        String temperatureType = getModel().getTemperatureType();
        // Both spellings "celsius" and "celcius" select Celsius, while only "celciusAndFahrenheit"
        // selects both.
        boolean showCelsius = "celsius".equals(temperatureType) || "celcius".equals(temperatureType) || "celciusAndFahrenheit".equals(temperatureType);
        boolean showFahrenheit = "fahrenheit".equals(temperatureType) || "celciusAndFahrenheit".equals(temperatureType);

        // Any type not listed, including null, falls through to the final branch and shows
        // Celsius.
        if (showCelsius && !showFahrenheit) {
            return dayData.high_c + "°C";
        } else if (showFahrenheit && !showCelsius) {
            return dayData.high_f + "°F";
        } else if (showCelsius && showFahrenheit) {
            return dayData.high_c + "°C (" + dayData.high_f + "°F)";
        } else {
            return dayData.high_c + "°C";
        }
    }

    /**
     * Called only for the older layout after content is set, it keeps the detail text attached
     * exactly when the entry has text and records the display flags.
     */
    private void updateLayoutForConfiguration(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model) {
        if (weatherData != null && model != null) {
            if (weatherData.textContent != null && weatherData.textContent.length() > 0) {
                // The parent check prevents adding a view that is already attached, and the
                // matching check below prevents removing one that is not.
                if (weatherText != null && weatherText.getParent() == null) {
                    weatherView.addView(weatherText);
                }
            } else {
                if (weatherText != null && weatherText.getParent() != null) {
                    weatherView.removeView(weatherText);
                }
            }

            // The current* fields record the flags from the entry so later updates can tell
            // whether they changed.
            if (isV2Widget(model)) {
                boolean configChanged = (currentShowForecast != weatherData.showForecast) ||
                        (currentShowCurrentDate != weatherData.showCurrentDate) ||
                        (currentForecastDays != weatherData.forecastDays);

                if (configChanged) {
                    this.currentShowForecast = weatherData.showForecast;
                    this.currentShowCurrentDate = weatherData.showCurrentDate;
                    this.currentForecastDays = weatherData.forecastDays;
                }
            } else {
                if (currentShowCurrentDate != weatherData.showCurrentDate) {
                    currentShowCurrentDate = weatherData.showCurrentDate;
                }
                // The older layout creates no forecast cards, so any icons still listed are
                // destroyed here.
                clearForecastIcons();
            }
        }
    }

    /**
     * Destroys each listed icon, skipping nulls, then empties the list so the next layout starts
     * with none.
     */
    private void clearForecastIcons() {
        for (IFileImageView icon : forecastIcons) {
            if (icon != null) {
                icon.destroy();
            }
        }
        forecastIcons.clear();
    }

    /**
     * Releases every image view this widget created after the base class has cleaned up, then
     * resets fields and flags, so a later update would find weatherText null and build again.
     */
    @Override
    public void destroy() {
        super.destroy();
        clearForecastIcons();

        if (todayConditionImage != null) {
            todayConditionImage.destroy();
            todayConditionImage = null;
        }

        if (locationIcon != null) {
            locationIcon.destroy();
            locationIcon = null;
        }

        // These text and container views are only dropped here; they are not destroyed one by one.
        weatherText = null;
        weatherTitle = null;
        weatherView = null;

        currentShowForecast = false;
        currentShowCurrentDate = false;
        currentForecastDays = 0;
    }

    /**
     * Empties the presenter view and releases every view field and forecast icon, so a builder can
     * start from an empty tree.
     */
    private void cleanupExistingViews() {
        IContainerView pw = getPresenterView();
        if (pw != null) {
            // Removing all children detaches the whole previous layout at once; the image views
            // are then destroyed separately.
            pw.removeAllViews();
        }

        weatherView = null;
        weatherText = null;
        weatherTitle = null;
        if (locationIcon != null) {
            locationIcon.destroy();
        }
        locationIcon = null;
        if (todayConditionImage != null) {
            todayConditionImage.destroy();
        }
        todayConditionImage = null;

        clearForecastIcons();
    }

    @Override
    public String getSafeMessage(String text) {
        return super.getSafeMessage(text.replaceAll(".?http://.* ", "weather "));
    }

    /**
     * Returns the base class's duration whether or not the forecast is shown.
     */
    @Override
    public long getAutoDuration() {
        WeatherWidgetModel model = getModel();
        if (model != null && model.isShowForecast()) {
            return super.getAutoDuration();
        }
        return super.getAutoDuration();
    }

    /**
     * Selects the card builder in getForecastView: the tall and semi-tall types stack content
     * vertically in each card, the wide type puts text and temperature side by side, and the
     * vertical type lays the cards out as a column.
     */
    public enum ForecastDayType {
        HORIZONTAL_TALL,
        HORIZONTAL_SEMI_TALL,
        HORIZONTAL_WIDE,
        VERTICAL_WIDE
    }
}
