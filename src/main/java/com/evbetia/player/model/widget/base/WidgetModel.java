package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.AdjustmentType;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Base of every widget of a creative: position and size in model coordinates, background, frame,
 * touch action and the link to the root and parent models. Text templates are evaluated against
 * the root's content parameters.
 *
 * @param <T> the widget model's own type
 */
public abstract class WidgetModel<T extends WidgetModel<T>> extends ModelElement<T> {

    /**
     * Gives the model class that plays the widget when it differs from the class read from JSON.
     */
    public interface DynamicModelMapper {
        /**
         * @return the model class to use, or null to keep this one
         */
        Class<? extends WidgetModel<?>> mapModel();
    }

    /**
     * Template listener that passes the new output of an evaluated template on as content.
     */
    public abstract class TemplateChangeListener implements TemplateEngine.ITemplateListener {
        @Override
        public void update(TemplateEngine.ExpressionTemplate sender, TemplateEngine.TemplateEvalResult result) {
            onContentChange(result.getOutput());
        }

        public abstract void onContentChange(CharSequence content);
    }

    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String objectType;
    @Expose
    public float left, top, width, height;
    @Expose
    public float rotation;
    @Expose
    public boolean keepAspectRatio;
    @Expose
    public String adjustmentType;
    @Expose
    public IFillData backgroundFill;
    @Expose
    public IStrokeData frameStroke;
    @Expose
    public ActionData touch;
    @Expose
    public ActionTriggers actionTriggers;
    @Expose
    public String clipPath;
    @Expose
    public float[] normalizedCornerRadii = new float[0];
    @Expose
    public float timelineDuration;
    /**
     * Which field of a group's data the widget shows (see SocialMediaWidgetModel).
     */
    @Expose
    public String renderId;
    /**
     * Id of the slideshow this one follows in step, empty when it plays on its own.
     */
    @Expose
    public String masterId;

    public WidgetModel<?> parent;

    protected RootWidgetModel root;

    /**
     * Set when a template evaluated for the widget asks to skip the creative.
     */
    private volatile String templateSkipReason;

    /**
     * Start latency of the widget's last clock-synced video play, in milliseconds.
     */
    private volatile long lastSyncLatencyOffset;

    public WidgetModel() {
        super();
    }

    public WidgetModel(IAppContext appContext) {
        super(appContext);
    }

    /**
     * Links the model into its creative before init.
     */
    public void setup(RootWidgetModel rootModel, ContainerWidgetModel<?> parent) {
        this.root = rootModel;
        this.parent = parent;
    }

    public RootWidgetModel getRoot() {
        return root;
    }

    public void setRoot(RootWidgetModel root) {
        this.root = root;
    }

    public WidgetModel<?> getParent() {
        return parent;
    }

    public void setParent(WidgetModel<?> parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public String getRenderId() {
        return renderId;
    }

    public String getMasterId() {
        return masterId;
    }

    public long getLastSyncLatencyOffset() {
        return lastSyncLatencyOffset;
    }

    public void setLastSyncLatencyOffset(long lastSyncLatencyOffset) {
        this.lastSyncLatencyOffset = lastSyncLatencyOffset;
    }

    public String getModelId() {
        return id;
    }

    /**
     * Id unique among the creatives: the creative key and the widget's id.
     */
    public String getWidgetId() {
        RootWidgetModel r = getRoot();
        return r != null && r != this ? r.getKey() + "." + id : id;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * The root's scale from model to display coordinates.
     */
    @Override
    public ScaleTransform getModelScale() {
        RootWidgetModel r = getRoot();
        return r != null && r != this ? r.getModelScale() : super.getModelScale();
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int intLeft() {
        return Math.round(left);
    }

    public int intTop() {
        return Math.round(top);
    }

    public int intWidth() {
        return Math.round(width);
    }

    public int intHeight() {
        return Math.round(height);
    }

    public IFillData getBackgroundFill() {
        return backgroundFill;
    }

    /**
     * Replaces the background with a solid ARGB color.
     */
    public void setSolidBackgroundColor(int color) {
        backgroundFill = new SolidFillData(color);
    }

    public IStrokeData getFrameStroke() {
        return frameStroke;
    }

    public AdjustmentType getAdjustmentType() {
        return adjustmentType != null ? AdjustmentType.fromValue(adjustmentType) : AdjustmentType.FIT;
    }

    /**
     * Alignment of scaled content; null unless the widget defines one.
     */
    public ScaleAlignment getScaleAlignH() {
        return null;
    }

    public ScaleAlignment getScaleAlignV() {
        return null;
    }

    /**
     * Seconds the widget plays in a slideshow-like parent.
     */
    public float getTimelineDuration() {
        return timelineDuration;
    }

    public void setTimelineDuration(float timelineDuration) {
        this.timelineDuration = timelineDuration;
    }

    /**
     * Called once the widget's media file is local.
     */
    public void onMediaAvailable(File media) {
    }

    public List<? extends WidgetModel<?>> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Non-null when the widget (and with it the creative) must be skipped now.
     */
    public String getCreativeSkipReason() {
        return templateSkipReason;
    }

    public boolean isEmbeddedContent() {
        RootWidgetModel r = getRoot();
        return r != null && r.isEmbeddedContent();
    }

    /**
     * Point in this widget's coordinates moved to the root's coordinates.
     */
    public PointF localToRoot(PointF point) {
        PointF p = new PointF(point.x, point.y);
        WidgetModel<?> m = this;
        while (m != null && m != getRoot()) {
            p.x += m.left;
            p.y += m.top;
            m = m.parent;
        }
        return p;
    }

    /**
     * Evaluates the template in source against the creative's parameters; the listener, when set,
     * hears of later changes of the result and the compiled templates are added to templates.
     */
    public String evaluateTemplate(String source, TemplateEngine.ITemplateListener changeListener, List<TemplateEngine.ITemplate> templates) {
        return evaluateTemplateResult(source, changeListener, templates).getOutput();
    }

    public TemplateEngine.TemplateEvalResult evaluateTemplateResult(String source, TemplateEngine.ITemplateListener changeListener, List<TemplateEngine.ITemplate> templates) {
        RootWidgetModel r = getRoot();
        TemplateEngine.TemplateEvalResult result = TemplateEngine.evaluateTemplate(source,
                r != null ? r.getContentParameters() : null, changeListener, templates, null);
        if (result.skipCreative) {
            templateSkipReason = result.buildErrorMessage("skipped by template");
            if (templateSkipReason.isEmpty()) {
                templateSkipReason = "skipped by template";
            }
        } else {
            templateSkipReason = null;
        }
        if (result.hasWarningsOrErrors()) {
            logWarning(result.buildErrorMessage("template error in " + getDisplayName()));
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
