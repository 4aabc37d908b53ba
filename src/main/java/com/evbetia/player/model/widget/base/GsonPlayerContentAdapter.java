/*
 * Turns a creative's content JSON into a CompositeItemContent, using a private Gson that maps only
 * @Expose fields. Every widget node in the tree goes through WidgetTypeFactory. It reads the
 * node's objectType, resolves it with getWidgetClass against the WIDGET_TYPES table built in the
 * static block, falls back to the declared type, and turns an abstract result into an
 * ErrorWidgetModel; the model it reads may then point to another class through DynamicModelMapper.
 * Fills and strokes are read by FillDeserializer and StrokeDeserializer, which pick the concrete
 * class from objectType and give null for anything else. deserialize finds the content in the
 * answer and fills contentObject from the nested object or from the JSON text.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.DashStrokeData;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.LinearGradientData;
import com.evbetia.player.model.graphics.RadialGradientData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.graphics.SolidStrokeData;
import com.evbetia.player.model.item.CompositeItemContent;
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
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.model.widget.WebVideoWidgetModel;
import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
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

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a creative's content ("playerContent" of the creative answer). Its widget tree
 * ("contentObject", or the JSON text in "content")
 * holds widgets whose "objectType" names the model class: "::<Kind>PlayerVO" (as
 * "::WeatherV2PlayerVO"), or the model's class name. A widget of an unknown kind becomes an
 * ErrorWidgetModel that shows the kind; fills and strokes are read by their own objectType.
 */
public class GsonPlayerContentAdapter implements JsonDeserializer<CompositeItemContent> {

    /**
     * Written only in the static initialiser, which finishes before any lookup can run.
     */
    private static final Map<String, Class<? extends WidgetModel<?>>> WIDGET_TYPES = new HashMap<>();

    static {
        // The short kind and the class's simple name are both keys, so "Text", "::TextPlayerVO"
        // and "TextWidgetModel" all resolve to TextWidgetModel. Several kinds may share one class,
        // as Photo and Image do.
        register("Root", RootWidgetModel.class);
        register("Text", TextWidgetModel.class);
        register("Photo", PhotoWidgetModel.class);
        register("Image", PhotoWidgetModel.class);
        register("Video", VideoWidgetModel.class);
        register("Slideshow", SlideshowWidgetModel.class);
        register("Ticker", TickerWidgetModel.class);
        register("RssScroll", RssScrollWidgetModel.class);
        register("RssGroup", RssGroupWidgetModel.class);
        register("TwitterScroll", TwitterScrollWidgetModel.class);
        register("TwitterGroup", TwitterGroupWidgetModel.class);
        register("Clock", ClockWidgetModel.class);
        register("Countdown", CountdownWidgetModel.class);
        register("Webpage", WebpageWidgetModel.class);
        register("Youtube", YoutubeWidgetModel.class);
        register("Shape", ShapeWidgetModel.class);
        register("Poll", PollWidgetModel.class);
        register("Weather", WeatherWidgetModel.class);
        register("WeatherV2", WeatherWidgetModel.class);
        register("FacebookAlbum", FacebookAlbumWidgetModel.class);
        register("FacebookAlbumGroup", FacebookAlbumGroupWidgetModel.class);
        register("Instagram", InstagramWidgetModel.class);
        register("InstagramGroup", InstagramGroupWidgetModel.class);
        register("YammerScroll", YammerScrollWidgetModel.class);
        register("YammerGroup", YammerGroupWidgetModel.class);
        register("Ustream", UstreamWidgetModel.class);
        register("Queue", QueueWidgetModel.class);
        register("Touch", TouchWidgetModel.class);
        register("WebImage", WebImageWidgetModel.class);
        register("WebVideo", WebVideoWidgetModel.class);
        register("Ftp", FtpWidgetModel.class);
        register("EmbedCreative", EmbedCreativeWidgetModel.class);
        register("VideoCapture", VideoCaptureWidgetModel.class);
        register("Group", GroupWidgetModel.class);
        register("SocialMedia", SocialMediaWidgetModel.class);
        register("ServeAd", ServeAdWidgetModel.class);
        register("Kaltura", KalturaWidgetModel.class);
        register("KalturaPlaylist", KalturaPlaylistWidgetModel.class);
        register("TextRender", TextRenderWidgetModel.class);
        register("DateRender", DateRenderWidgetModel.class);
        register("PhotoRender", PhotoRenderWidgetModel.class);
        register("VideoRender", VideoRenderWidgetModel.class);
    }

    /**
     * A later put under the same key replaces the earlier one. Weather and WeatherV2 both register
     * WeatherWidgetModel, so its simple-name key is written twice with the same value.
     */
    private static void register(String kind, Class<? extends WidgetModel<?>> modelClass) {
        WIDGET_TYPES.put(kind, modelClass);
        WIDGET_TYPES.put(modelClass.getSimpleName(), modelClass);
    }

    private final Gson contentGson;

    public GsonPlayerContentAdapter() {
        // Fields without @Expose are skipped and keep their Java defaults. The widget factory
        // handles only WidgetModel types, so it does not overlap the fill and stroke adapters.
        contentGson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(new WidgetTypeFactory())
                .registerTypeAdapter(IFillData.class, new FillDeserializer())
                .registerTypeAdapter(IStrokeData.class, new StrokeDeserializer())
                .registerTypeAdapter(SolidFillData.class, new InstanceCreator<SolidFillData>() {
                    // Gson fills a SolidFillData created with 0 rather than creating one by
                    // itself; fields present in the JSON then overwrite it.
                    @Override
                    public SolidFillData createInstance(Type type) {
                        return new SolidFillData(0);
                    }
                })
                .create();
    }

    @Override
    public CompositeItemContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Null JSON gives null content rather than an empty object.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // The creative answer holds the content as "playerContent".
        JsonElement playerContent = json.isJsonObject() ? json.getAsJsonObject().get("playerContent") : null;
        // When playerContent is missing or is not an object, the whole element is read as the
        // content. Example: {"playerContent":{...}} reads the inner object, while
        // {"content":"{...}"} is read as it stands.
        JsonElement contentJson = playerContent != null && playerContent.isJsonObject() ? playerContent : json;
        // Uses this adapter's own Gson rather than the context, so the widget factory and the
        // @Expose rule apply to the whole tree.
        CompositeItemContent content = contentGson.fromJson(contentJson, CompositeItemContent.class);
        // contentJson != json holds only when playerContent was used; a contentObject beside it on
        // the outer answer is then read, but only when the inner content had none.
        if (content.contentObject == null && contentJson != json && json.getAsJsonObject().has("contentObject")) {
            content.contentObject = contentGson.fromJson(json.getAsJsonObject().get("contentObject"), RootWidgetModel.class);
        }
        // Last fallback: content holds the widget tree as JSON text. Trimming lets leading
        // whitespace through, and text not starting with "{" stays unparsed, leaving contentObject
        // null.
        if (content.contentObject == null && content.content != null && content.content.trim().startsWith("{")) {
            content.contentObject = contentGson.fromJson(content.content, RootWidgetModel.class);
        }
        return content;
    }

    /**
     * The model class an objectType names, null when unknown.
     */
    public static Class<? extends WidgetModel<?>> getWidgetClass(String objectType) {
        if (objectType == null) {
            return null;
        }
        // Example: "::WeatherV2PlayerVO" loses "::" and then "PlayerVO", giving "WeatherV2";
        // "PhotoVO" gives "Photo".
        String kind = objectType;
        if (kind.startsWith("::")) {
            kind = kind.substring(2);
        }
        // PlayerVO is tested first because it also ends in VO; testing VO alone would leave
        // "Player" on the kind.
        if (kind.endsWith("PlayerVO")) {
            kind = kind.substring(0, kind.length() - "PlayerVO".length());
        } else if (kind.endsWith("VO")) {
            kind = kind.substring(0, kind.length() - "VO".length());
        }
        Class<? extends WidgetModel<?>> c = WIDGET_TYPES.get(kind);
        // The second lookup appends "WidgetModel" to match a simple-name key; the result is null
        // when neither key exists.
        return c != null ? c : WIDGET_TYPES.get(kind + "WidgetModel");
    }

    /**
     * Null for a node that is not an object and for an objectType that is absent or not a
     * primitive. A numeric objectType comes back as its text.
     */
    private static String getObjectType(JsonElement json) {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonElement type = ((JsonObject) json).get("objectType");
        return type != null && type.isJsonPrimitive() ? type.getAsString() : null;
    }

    /**
     * Picks the class of every widget read, wherever a widget model is expected.
     */
    static class WidgetTypeFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            // Returning null lets Gson use its other adapters for each type that is not a
            // WidgetModel.
            if (!WidgetModel.class.isAssignableFrom(raw)) {
                return null;
            }
            // Each widget is read into a tree first, because its objectType must be known before
            // the class is chosen, and that key may come after the other fields.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final WidgetTypeFactory factory = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // Writes by the runtime class of the value, so a subclass held in a field of a
                    // wider widget type keeps all its own fields.
                    writeAs(gson, factory, out, value);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement json = elementAdapter.read(in);
                    if (json == null || json.isJsonNull()) {
                        return null;
                    }
                    String objectType = getObjectType(json);
                    Class<?> modelClass = getWidgetClass(objectType);
                    // The resolved class is used only when it fits the declared type; otherwise,
                    // as with an absent or unknown objectType, the declared type itself is tried.
                    if (modelClass == null || !raw.isAssignableFrom(modelClass)) {
                        modelClass = raw;
                    }
                    // An abstract class cannot be instantiated, so a node that resolved only to an
                    // abstract type is read as an ErrorWidgetModel instead.
                    boolean unknown = Modifier.isAbstract(modelClass.getModifiers());
                    if (unknown) {
                        modelClass = ErrorWidgetModel.class;
                    }
                    // getDelegateAdapter skips this factory, so reading the chosen class does not
                    // loop back into this read; nested widget fields still pass through the
                    // factory.
                    Object model = gson.getDelegateAdapter(factory, TypeToken.get(modelClass)).fromJsonTree(json);
                    if (model instanceof WidgetModel.DynamicModelMapper) {
                        Class<?> mapped = ((WidgetModel.DynamicModelMapper) model).mapModel();
                        // The mapped class must differ from the first and fit the declared type.
                        // The node is then read a second time from the same tree, and the first
                        // model is dropped.
                        if (mapped != null && mapped != modelClass && raw.isAssignableFrom(mapped)) {
                            model = gson.getDelegateAdapter(factory, TypeToken.get(mapped)).fromJsonTree(json);
                        }
                    }
                    // An unknown widget is logged and labelled with its objectType, so the error
                    // text names the kind that was not supported.
                    if (unknown) {
                        AppContext.logger().warn(GsonPlayerContentAdapter.class, "unsupported widget type " + objectType);
                        ((ErrorWidgetModel) model).setErrorText("Unsupported widget '" + objectType + "'");
                    }
                    return (T) model;
                }
            };
        }

        /**
         * Captures the wildcard type of the value as V, so the delegate adapter for its runtime
         * class can be cast to accept it.
         */
        @SuppressWarnings("unchecked")
        private static <V> void writeAs(Gson gson, TypeAdapterFactory factory, JsonWriter out, V value) throws IOException {
            TypeAdapter<V> adapter = (TypeAdapter<V>) gson.getDelegateAdapter(factory, TypeToken.get(value.getClass()));
            adapter.write(out, value);
        }
    }

    static class FillDeserializer implements JsonDeserializer<IFillData> {
        @Override
        public IFillData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Dispatches on objectType. An unknown type is logged and gives null, and an absent
            // one gives null without a log, so in both cases the fill stays unset.
            String type = getObjectType(json);
            if (SolidFillData.TYPE.equals(type)) {
                return context.deserialize(json, SolidFillData.class);
            } else if (LinearGradientData.TYPE.equals(type)) {
                return context.deserialize(json, LinearGradientData.class);
            } else if (RadialGradientData.TYPE.equals(type)) {
                return context.deserialize(json, RadialGradientData.class);
            }
            if (type != null) {
                AppContext.logger().warn(GsonPlayerContentAdapter.class, "unsupported fill " + type);
            }
            return null;
        }
    }

    static class StrokeDeserializer implements JsonDeserializer<IStrokeData> {
        @Override
        public IStrokeData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Same dispatch as for fills, covering solid and dashed strokes; any other objectType
            // gives null.
            String type = getObjectType(json);
            if (SolidStrokeData.TYPE.equals(type)) {
                return context.deserialize(json, SolidStrokeData.class);
            } else if (DashStrokeData.TYPE.equals(type)) {
                return context.deserialize(json, DashStrokeData.class);
            }
            if (type != null) {
                AppContext.logger().warn(GsonPlayerContentAdapter.class, "unsupported stroke " + type);
            }
            return null;
        }
    }
}
