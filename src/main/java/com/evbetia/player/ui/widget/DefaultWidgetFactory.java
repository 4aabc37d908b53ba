/*
 * Maps each widget model class to the widget class that displays it, so the player can find which
 * view type to build for a given model. The constructor fills one ClassFactory table with every
 * built-in pairing and then adds the error model through registerSystemWidgets. getWidgetClass and
 * getAll both read from that same table. Subclasses supply the shape widget class and the social
 * image and video widget classes through three abstract methods, which the constructor calls while
 * it registers. Several models share one widget class; for example, both WebpageWidgetModel and
 * UstreamWidgetModel map to WebpageWidget.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.model.widget.QueueWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.model.widget.UstreamWidgetModel;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.WebImageDataWidgetModel;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.model.widget.WebVideoWidgetModel;
import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.model.widget.base.GroupWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.SocialVideo;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WebVideo;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaPlaylistWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaWidgetModel;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.ui.widget.base.GroupWidget;
import com.evbetia.player.ui.widget.base.SocialMediaWidget;
import com.evbetia.player.ui.widget.base.render.DateRenderWidget;
import com.evbetia.player.ui.widget.base.render.PhotoRenderWidget;
import com.evbetia.player.ui.widget.base.render.TextRenderWidget;
import com.evbetia.player.ui.widget.base.render.VideoRenderWidget;
import com.evbetia.player.ui.widget.embed.EmbedCreativeWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

/**
 * Abstract because the shape and social media widget classes are left to subclasses, while every
 * other pairing is fixed here.
 */
public abstract class DefaultWidgetFactory implements IWidgetMapper
{
    /**
     * The single table behind every lookup, keyed by model class. Its field initializer runs
     * before the constructor body, so the table already exists when the registrations below run.
     */
    private ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>> widgetClasses =
            new ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>>();

    /**
     * Registers all mappings at construction, so a factory is complete as soon as it is built. The
     * three abstract getters are called from here, before any subclass field initializer or
     * constructor body has run. An override must therefore return its class without reading the
     * subclass's own instance fields, which would still hold default values such as null.
     */
    public DefaultWidgetFactory()
    {
        registerWidget(RootWidgetModel.class, RootWidget.class);
        registerWidget(TextWidgetModel.class, TextWidget.class);
        registerWidget(PhotoWidgetModel.class, PhotoWidget.class);
        registerWidget(VideoWidgetModel.class, VideoWidget.class);
        registerWidget(SlideshowWidgetModel.class, SlideshowWidget.class);
        registerWidget(TickerWidgetModel.class, TickerWidget.class);
        registerWidget(RssScrollWidgetModel.class, RssScrollWidget.class);
        registerWidget(RssGroupWidgetModel.class, RssGroupWidget.class);
        registerWidget(TwitterScrollWidgetModel.class, TwitterScrollWidget.class);
        registerWidget(TwitterGroupWidgetModel.class, TwitterGroupWidget.class);
        registerWidget(ClockWidgetModel.class, ClockWidget.class);
        registerWidget(CountdownWidgetModel.class, CountdownWidget.class);
        registerWidget(WebpageWidgetModel.class, WebpageWidget.class);
        registerWidget(YoutubeWidgetModel.class, YoutubeWidget.class);
        registerWidget(ShapeWidgetModel.class, getShapeWidgetClass());
        registerWidget(PollWidgetModel.class, PollWidget.class);
        registerWidget(WeatherWidgetModel.class, WeatherWidget.class);
        registerWidget(WebImage.class, WebImageWidget.class);
        registerWidget(WebVideo.class, WebVideoWidget.class);
        registerWidget(FacebookAlbumWidgetModel.class, FacebookAlbumWidget.class);
        registerWidget(FacebookAlbumGroupWidgetModel.class, FacebookAlbumGroupWidget.class);
        registerWidget(InstagramWidgetModel.class, InstagramWidget.class);
        registerWidget(InstagramGroupWidgetModel.class, InstagramGroupWidget.class);
        registerWidget(YammerScrollWidgetModel.class, YammerScrollWidget.class);
        registerWidget(YammerGroupWidgetModel.class, YammerGroupWidget.class);
        registerWidget(SocialImage.class, getSocialImageWidgetClass());
        registerWidget(SocialVideo.class, getSocialVideoWidgetClass());
        // Ustream models are shown by the plain webpage widget rather than by a widget of their
        // own.
        registerWidget(UstreamWidgetModel.class, WebpageWidget.class);
        registerWidget(QueueWidgetModel.class, QueueWidget.class);
        registerWidget(TouchWidgetModel.class, TouchWidget.class);
        // The standalone web image model gets WebImageStandaloneWidget, while WebImage and
        // WebImageDataWidgetModel both use WebImageWidget.
        registerWidget(WebImageWidgetModel.class, WebImageStandaloneWidget.class);
        registerWidget(WebImageDataWidgetModel.class, WebImageWidget.class);
        registerWidget(WebVideoWidgetModel.class, WebVideoWidget.class);
        registerWidget(FtpWidgetModel.class, FtpWidget.class);
        // The nested model classes of FtpMedia pair with the nested widget classes inside
        // FtpWidget, one for images and one for videos.
        registerWidget(FtpMedia.FtpImage.class, FtpWidget.FtpImageWidget.class);
        registerWidget(FtpMedia.FtpVideo.class, FtpWidget.FtpVideoWidget.class);
        registerWidget(EmbedCreativeWidgetModel.class, EmbedCreativeWidget.class);
        registerWidget(VideoCaptureWidgetModel.class, VideoCaptureWidget.class);
        registerWidget(GroupWidgetModel.class, GroupWidget.class);
        registerWidget(ServeAdWidgetModel.class, ServeAdWidget.class);
        // Both Kaltura models are shown with ErrorWidget, so they display an error view instead of
        // playing. ErrorWidget extends the raw WidgetBase, and these entries go through
        // registerRawClass rather than registerWidget.
        widgetClasses.registerRawClass(KalturaWidgetModel.class, ErrorWidget.class);
        widgetClasses.registerRawClass(KalturaPlaylistWidgetModel.class, ErrorWidget.class);

        // Render widgets
        registerWidget(TextRenderWidgetModel.class, TextRenderWidget.class);
        registerWidget(DateRenderWidgetModel.class, DateRenderWidget.class);
        registerWidget(PhotoRenderWidgetModel.class, PhotoRenderWidget.class);
        registerWidget(VideoRenderWidgetModel.class, VideoRenderWidget.class);
        registerWidget(SocialMediaWidgetModel.class, SocialMediaWidget.class);

        // Runs after every content mapping, so the error model's entry is the last one added.
        registerSystemWidgets();
    }

    /**
     * Answers from the table filled by the constructor and by any later registerWidget calls. What
     * comes back for a model class that was never registered is up to ClassFactory.getClassBy.
     */
    @Override
    public Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> widgetModelClass)
    {
        return widgetClasses.getClassBy(widgetModelClass);
    }

    public abstract Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass();

    /**
     * Public, so callers can add mappings after construction. It accepts only widget classes typed
     * against IWidget, unlike the registerRawClass calls used for ErrorWidget.
     */
    public void registerWidget(Class<? extends WidgetModel<?>> modelClass, Class<? extends IWidget<?>> widgetClass)
    {
        widgetClasses.registerClass(modelClass, widgetClass);
    }

    private void registerSystemWidgets()
    {
        widgetClasses.registerRawClass(ErrorWidgetModel.class, ErrorWidget.class);
    }

    /**
     * Exposes the whole model-to-widget table as ClassFactory.getAll returns it.
     */
    public Map<Class<? extends WidgetModel<?>>, Class<? extends IWidget<?>>> getAll()
    {
        return widgetClasses.getAll();
    }

    /**
     * Like getShapeWidgetClass, both social media getters are called from the constructor and must
     * not depend on subclass state.
     */
    public abstract Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass();

    public abstract Class<? extends IWidget<? extends SocialVideo>> getSocialVideoWidgetClass();

}
