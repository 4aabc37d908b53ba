/*
 * Acts as the root container of one creative's widget tree. The five-argument setup must run
 * before init: it stores the parent item, player and keys, decides font support and embedded mode,
 * and builds the content parameter map. It also computes the scale from model to display and then
 * sets up the container with itself as root. init resolves display alignments and registers fonts
 * through the player's font manager. It also derives the volatile store key and starts updates.
 * FontErrorListener feeds font failures and completion back as warnings and info text, and the
 * loading, completeness and access checks combine the widget tree with the font collection.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontReference;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RootWidgetModel extends ContainerWidgetModel<RootWidgetModel> {

	/**
	 * Key under which creativeParameters appear in contentParameters.
	 */
	private static final String PARAMETERS = "@parameters";
	private static final String EMBED_CREATIVE_LABEL = "Embed creative";

	
	@Expose List<FontReference> fontReferences = new ArrayList<>();
	@Expose int contentVersion = 0;
	@Expose String socialAuditType = null;
	@Expose String displayAlignV = null;
	@Expose String displayAlignH = null;
	
	String key;
	String playlistKey;
	ScreenPlayerModel player;
	List<String> mediaReferenceKeys = new ArrayList<>();
	CompositeItem parentItem;

	WebMediaCollection fontElements = new WebMediaCollection();
	ScaleAlignment scaleAlignH, scaleAlignV;
	
	private boolean isFontSupportEnabled;
	private final FontErrorListener fontErrorListener = new FontErrorListener();
	private String fontLoadError = null;
	
	final Map<String, ValueTree> contentParameters = new HashMap<>();
	private final ValueTree creativeParameters = new ValueTree();
	private boolean embeddedContent = false;

	private ScaleTransform modelScale = ModelElement.defaultModelScale;
	VolatileStore volatileStore;
	private String volatileStoreKey;

	public boolean hasModelInitScale() {
		return this.modelScale.hasScale();
	}

	@Override
	public ScaleTransform getModelScale() {
		return modelScale;
	}


	public RootWidgetModel() {
		super();
	}

	public void setup(CompositeItem parentItem, ScreenPlayerModel player, String playlistKey, String key, List<String> mediaReferenceKeys) {
		// Debug-only check that logs when setup is repeated with keys differing from earlier
		// non-empty ones; the new values are still assigned.
		if (isLogDebug())
			if ( (!StringUtils.isEmpty(this.key) && !StringUtils.equals(key, this.key)) ||
				 (!StringUtils.isEmpty(this.playlistKey) && !StringUtils.equals(playlistKey, this.playlistKey)) ||
				 (!this.mediaReferenceKeys.isEmpty() && !this.mediaReferenceKeys.equals(mediaReferenceKeys))
			   )
					logError("init - references differ!");
		this.parentItem = parentItem;
		// Reset on every setup so the parent's label is evaluated afresh.
		embeddedContent = false;
		if (parentItem != null){
			String creativeLabel = parentItem.creativeLabel;
			if (!StringUtils.isEmpty(creativeLabel)){
				// The label is trimmed and matched ignoring case, so " embed CREATIVE " counts as
				// embedded.
				if (EMBED_CREATIVE_LABEL.equalsIgnoreCase(creativeLabel.trim())){
					embeddedContent = true;
				}
			}
		}
		this.key = key;
        this.playlistKey = playlistKey;
		this.mediaReferenceKeys = mediaReferenceKeys;
		this.player = player;
		// Fonts require contentVersion 3 or higher and an env setting disableFontSupport that is
		// not true; version 2 content gets no fonts.
		this.isFontSupportEnabled = getContentVersion() >= 3 && !AppContext.getInstance().getEnvConf().getBool("disableFontSupport", false);
		
		ValueTree creative = new ValueTree();
		creative.createChild("key").setValue(playlistKey);		
		creative.createChild("creativeKey").setValue(playlistKey);
		creative.createChild("playlistKey").setValue(playlistKey);
		// Insertion order matters: the player's parameters can overwrite "@creative", but
		// "@parameters" is put last and always maps to this creative's own tree.
		contentParameters.put("@creative", creative);
		contentParameters.putAll(player.getContentParameters());
		contentParameters.put(PARAMETERS, creativeParameters);
		creativeParameters.setSupressErrors(true);
		setup();
	}
	
	public void setup(){
		// Rescaling happens only when the limit is enabled, when it is forced or the display is
		// shorter than the model, and when all four sizes are positive.
		if (appContext.getSharedStore().isContentResolutionLimitEnabled()) {
			float displayWidth = player.getDisplayWidth();
			float displayHeight = player.getDisplayHeight();
			if ((appContext.getSharedStore().isContentResolutionLimitForce() || displayHeight < height) &&
					displayWidth > 0 && displayHeight > 0 && width > 0 && height > 0) {
				float scaleToDisplay = displayHeight / height;
				float computedWidth = width * scaleToDisplay;
				float delta = Math.abs(computedWidth - displayWidth);
				// If the height-fitted width misses the display width by a nonzero amount under
				// 0.1, separate x and y factors make the width exact. Otherwise a uniform factor
				// is used, for example 720/1080 = 0.667 for a 1080-high model.
				if (delta > 0 && delta < 0.1){
					modelScale = new ScaleTransform.SimpleScaleTransform(displayWidth / width, scaleToDisplay);
				} else {
					modelScale = new ScaleTransform.UniformScaleTransform(scaleToDisplay);
				}
			}
		}
		// The root passes itself as root and has no parent.
		super.setup(this, null);
	}
	
	@Override
	public void setup(RootWidgetModel rootModel, ContainerWidgetModel<?> parent) {
		// Root setup goes through setup() instead, so this override only logs and never attaches
		// the root to a parent.
		logWarning("unexpected root setup call");
	}

	@Override
	public void init(int mode) {
		if (!isInitialized()){
			scaleAlignH = ScaleAlignment.getAlignH(displayAlignH);
			scaleAlignV = ScaleAlignment.getAlignV(displayAlignV);
			if (fontReferences != null && isFontSupportEnabled()){
				this.getPlayer().getFontManager().addFonts(fontReferences, appContext, fontElements);
				// Fonts are initialized and the listener is attached before runItemsUpdate, so
				// load events from that update reach the listener.
				fontElements.init(mode);
				fontElements.addItemsModelListener(fontErrorListener);
				fontElements.runItemsUpdate();
			}
			// Used by getVolatileStore and markAccessed; for example, key "a" and playlist "b"
			// give "crvs.a-pl-b.vprop".
			volatileStoreKey = "crvs." + getKey() + "-pl-" + getPlaylistKey() + ".vprop";
			super.init(mode);
			runUpdate();
		}
	}
	
	public String getInfoText(){
		String text = super.getInfoText();
		// The superclass text takes precedence; the font error appears only when there is none.
		return text == null ? fontLoadError : text;
	}
	
	private void onFontLoadError(FontElement sourceModel, String errorText){
		String message = "Font '"+sourceModel.getFont().getFamilyName()+"' loading has failed (" + errorText + ")";
		// Identical consecutive messages are logged and warned only once.
		if (!StringUtils.equals(message, fontLoadError)){
			fontLoadError = message;
			logError(fontLoadError);
			dispatchWarning(fontLoadError, null);
		}
	}

	private void onFontLoadComplete(){
		// When loading is incomplete, only the first font item with error text is reported; a
		// complete load clears the stored error.
		if (!fontElements.isCompletelyLoaded()){
			for(Object item : fontElements.copyItems()){
				WidgetModel<?> model = (WidgetModel<?>)item;
				String errorText = model.getErrorText();
				if (!StringUtils.isEmpty(errorText)){
					onFontLoadError((FontElement)model, errorText);
					break;
				}
			}
		} else
			fontLoadError = null;
	}
	
	public class FontErrorListener implements IAsyncModelListener<FontElement> {
		@Override public void onUpdate(ModelUpdateInfo<? extends FontElement> e) {}
		@Override
		public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> e) {
			if (e.hasError()){
				onFontLoadError(e.getSource(), e.getSource().getErrorText());
			} else if (e.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE)){
				onFontLoadComplete();
			}
			return false;
		}
	}

	@Override
	public void activateUpdate() {
		super.activateUpdate();
	}

	@Override
	public void deactivateUpdate() {
		super.deactivateUpdate();
	}

	@Override
	public void terminate() {
		// The listener is detached before the fonts are terminated, so it no longer receives their
		// events.
		fontElements.removeItemsModelListener(fontErrorListener);
		fontElements.terminate();
		super.terminate();
	}

	@Override
	public void preload(int mode) {
		super.preload(mode);
	}
	@Override
	public void runUpdate() {
		super.runUpdate();
	}
	public String getKey() {
		return key;
	}
	public String getPlaylistKey(){
		return playlistKey;
	}
	
	
	public IPropertyStore getVolatileStore(){
		if (volatileStore == null )
			volatileStore = new VolatileStore(appContext, volatileStoreKey, true);
		return volatileStore;
	}
	
	@Override
	public boolean isLoadingElementsFinished() {
		return super.isLoadingElementsFinished() && fontElements.isLoadingElementsFinished();
	}
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && fontElements.isCompletelyLoaded();
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingInfos) {
		// Font load entries are listed ahead of the widget tree's entries.
		fontElements.getLoadingElements(loadingInfos);
		super.getLoadingElements(loadingInfos);
	}
	
	@Override
	public void markAccessed(){
		// Marks the volatile store's cache entry as accessed, alongside the fonts and widgets.
		appContext.getCacheManager().setAccessTimestamp(volatileStoreKey);
		fontElements.markAccessed();
		super.markAccessed();
	}
	
	public ScreenPlayerModel getPlayer() {
		return player;
	}

	public boolean isFontSupportEnabled() {
		return isFontSupportEnabled;
	}

	@Override
	public RootWidgetModel getRoot() {
		return this;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public String getSocialAuditType() {
		return socialAuditType;
	}

	public ScaleAlignment getScaleAlignH() {
		return scaleAlignH;
	}

	public ScaleAlignment getScaleAlignV() {
		return scaleAlignV;
	}

	public Map<String, ValueTree> getContentParameters() {
		return contentParameters;
	}
	
	public void addCreativeParameters(Map<String, Object> parameters){
		creativeParameters.lockWrite();
		try {
			// The whole set is replaced, not merged: passing {a:1} removes any earlier keys. The
			// commit in finally runs even if setting a value throws.
			creativeParameters.removeChildren();
			for(Map.Entry<String, Object> entry : parameters.entrySet()){
				creativeParameters.createChild(entry.getKey()).setValue(entry.getValue());
			}
		} finally {
			creativeParameters.unlockWrite();
			creativeParameters.commitChanges();
		}
	}

	public CompositeItem getParentItem() {
		return parentItem;
	}

	public boolean isEmbeddedContent() {
		return embeddedContent;
	}

	/**
	 * Scales the given size from model to display coordinates,
	 * rounding each dimension to a multiple of ten.
	 *
	 * @param width - width in model coordinates
	 * @param height - height in model coordinates
	 * @return rect with the scaled size in right / bottom
	 */
	public Rect getWidgetScreenRect(float width, float height) {
		float modelWidth = getWidth();
		float modelHeight = getHeight();
		int displayWidth = getPlayer().getDisplayWidth();
		int displayHeight = getPlayer().getDisplayHeight();
		float scale = displayWidth / modelWidth;
		float scaleHeight = displayHeight / modelHeight;
		// This uses the smaller of the width and height fits. For example, a 1920x1080 model on a
		// 1080x1920 display gives a width factor of 0.5625 against a height factor of 1.78, so
		// 0.5625 wins.
		if (modelWidth * scaleHeight < displayWidth - 0.001)
			scale = scaleHeight;
		float screenWidth = width * scale;
		float screenHeight = height * scale;
		Rect rect = new Rect();
		// Rounds to the nearest ten: with a factor of 0.5625, a 400x300 widget gives 225 and
		// 168.75, which become 230 and 170.
		rect.right = Math.round(screenWidth / 10) * 10;
		rect.bottom = Math.round(screenHeight / 10) * 10;
		if (isLogDebug()){
			logDebug("WidgetScreenRect: " + rect);
		}
		return rect;
	}


}
