/*
 * Fetches an Instagram feed by tag or by user, turns each entry into an image or video child
 * model, and keeps those children in a WebMediaCollection that plays them in turn. setup must run
 * before init: setup creates the label format that init then changes. init builds the API client,
 * the feed URL, the cache paths, the collection and an update handler. Each successful download
 * goes to updatePhotoUrls, which parses the feed under a cache read lock and reuses, rebuilds or
 * terminates children by entry id. Activation, loading checks, access marking and termination are
 * passed on to the collection.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialVideo;
import com.evbetia.player.model.widget.base.SocialWidgetModelBase;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InstagramWidgetModel extends WidgetModel<InstagramWidgetModel> implements ISocialLayout {

  /**
   * Placeholder in userLabelText; createSocialWidgetModel replaces it with each entry's user name.
   */
  public static String USER_NAME_PATTERN = "[user]";
  WebMediaCollection media;
  String cacheDir;
  String cacheName;
  /**
   * Caps the number of parsed entries, and the count requested for user feeds.
   */
  @Expose public Integer maxEntries = 2;
  @Expose public Integer maxDays = 60;
  /**
   * Seconds per item; init multiplies it by 1000 for the collection.
   */
  @Expose public Integer itemDuration = 10;
  /**
   * Milliseconds; getReloadIntervalMs resets values that are not positive or do not fit an int.
   */
  @Expose public Long refreshInterval = 1000 * 60 * 60L; // 1h
  @Expose public InstagramTokenData tokenData = null;
  @Expose public String tag;
  @Expose public String userId;
  @Expose public String orderBy = "modified desc";

  @Expose public String userLabelText = USER_NAME_PATTERN;
  @Expose public TextFormatData userLabelFormat;
  @Expose public Float userPicSize = 10f;
  @Expose public Float userOffsetX = 14f;
  @Expose public Float userOffsetY = 0f;
  @Expose public Boolean showUserPic = true;
  @Expose public Boolean showUserLabel = true;
  @Expose public String layoutId = "topright";
  
  /**
   * Both flags are derived from layoutId in initUserLayout; the defaults match "topright".
   */
  boolean isUserPicLeft = false;
  boolean isUserPicTop = true;

  InstagramApi instagram;

  long lastUpdateTime = 0L;
  /**
   * Set from the update handler's callback and read by the loading checks, hence volatile.
   */
  volatile boolean isPhotosLoadComplete = false;
  /**
   * Latched once true; only retryFailedDownloads clears it again.
   */
  private volatile boolean isLoadingChildrenFinished = false;

  @Override
  public void init(int parentOrder) {
    super.init(parentOrder);
    if (isValid()) {
      initUserLayout();
      if (StringUtils.isEmpty(userLabelText)) {
        userLabelText = USER_NAME_PATTERN;
      }
      // userLabelFormat is non-null here only because setup creates it.
      userLabelFormat.verticalAlign = "top";
      instagram = new InstagramApi(appContext, tokenData);
      String url = getUrl();
      // The handler, collection and cache paths are built only when no handler exists yet and a
      // URL was produced, so a repeated init keeps them.
      if (getUpdateHandler() == null && url != null) {
        cacheDir = "instagram/" + getCachePrefix() + "/";
        media = new WebMediaCollection("Instagram", cacheDir, getOrder(), itemDuration * 1000);
        media.setSatisfyLoadCompleteCount(2);
        cacheName = cacheDir + "photolist.json";
        setUpdateHandler(new InstagramUpdateHandler(this, url, cacheName));
        // getReloadIntervalMs may also rewrite refreshInterval to its one-hour default.
        setUpdateInterval(getReloadIntervalMs());
      }
    } else
      appContext.getLogger().error(this, "no valid instagram data");
  }

  @Override
  public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
	  // Created before super.setup so that setScale below and init later always have an instance.
	  if (userLabelFormat == null)
		  userLabelFormat = new TextFormatData();
	super.setup(root, parent);
	userLabelFormat.setScale(getModelScale());
  }
  
  private void initUserLayout() {
	  // Any layoutId other than these three, "bottomright" included, leaves both flags false,
	  // which means right and bottom.
	  final boolean isTopLeft = StringUtils.equals(layoutId, "topleft"); 
	  final boolean isTopRight = StringUtils.equals(layoutId, "topright"); 
	  final boolean isBottomLeft = StringUtils.equals(layoutId, "bottomleft");
	  
	  isUserPicLeft = isTopLeft || isBottomLeft;
	  isUserPicTop = isTopLeft || isTopRight;
  }
  
  private String getCachePrefix() {
    // Tag takes precedence when both are set; for example, widget id "w1" with userId "42" gives
    // "w1.user.42".
    return isByTag() ? (getWidgetId() + ".tag." + HttpBinaryUpdateHandler
        .createShortASCIICacheName(tag)) : (getWidgetId() + ".user." + userId);
  }

  private void updatePhotoUrls(String newCachedData) {
    if (isTerminated())
      return;
    // Snapshot of the current children, keyed by entry id so that new entries can be matched to
    // them.
    List<WidgetModel<?>> photos = media.copyItems();
    Map<String, SocialWidgetModelBase> loaded = new HashMap<String, SocialWidgetModelBase>();
    for (ModelElement element : photos) {
      element.markAccessed();
      SocialWidgetModelBase item = (SocialWidgetModelBase) element;
      loaded.put(item.getData().getId(), item);
    }

    List<ISocialData> photoEntries = parseContent(newCachedData);
    // On a parse failure the current children stay as they are.
    if (photoEntries == null)
      return;
    List<WidgetModel<?>> nextModels = new ArrayList<WidgetModel<?>>();
    boolean hasNew = false;
    int numRefreshed = 0;

    for (ISocialData item : photoEntries) {
      // Removing matched ids leaves only the entries missing from the new feed in the map.
      SocialWidgetModelBase curModel = loaded.remove(item.getId());
      // Only fully loaded children are updated in place; a partly loaded one is terminated,
      // rebuilt and counted as refreshed.
      if (curModel != null && curModel.isCompletelyLoaded()) {
        curModel.getData().assignSocialData(item);
        nextModels.add(curModel);
        curModel.markAccessed();
      } else {
        if (curModel != null) {
          ++numRefreshed;
          curModel.deactivateUpdate();
          curModel.terminate();
        }
        hasNew = true;
        SocialWidgetModelBase newModel = createSocialWidgetModel(item);
        // Parent and root are set before init; setup passes the root on to the image and user label
        newModel.setup(getRoot(), null);
        newModel.setParent(this);
        nextModels.add(newModel);
        newModel.init(getOrder());
        newModel.markAccessed();
      }
    }

    if (isLogDebug()) {
      int totalDeleted = loaded.size();
      // Example: 5 old children, 1 gone and 1 refreshed give 3 retained; with 6 next models, 6 - 3
      // - 1 = 2 were added.
      int totalSame = photos.size() - totalDeleted - numRefreshed;
      int totalAdded = nextModels.size() - totalSame - numRefreshed;
      logTrace("instagram photos update: " + totalAdded + " added," + totalDeleted + " removed, "
          + totalSame + " retained " + numRefreshed + " refreshed");
    }

    // Children whose ids vanished from the feed are stopped and terminated.
    for (SocialWidgetModelBase item : loaded.values()) {
      item.deactivateUpdate();
      item.terminate();
    }
    // The collection is swapped only when a new model was built or a model was removed. Otherwise
    // the retained models have already been updated in place.
    if (hasNew || !loaded.isEmpty()) {
      media.updateMediaItems(nextModels, false);
      media.activateUpdate();
      isPhotosLoadComplete = true;
      IContentCacheManager cacheManager = appContext.getCacheManager();
      // The cutoff passed to cleanCacheDir is 1200000 ms, that is 20 minutes, before now.
      cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir),
          TimeProvider.currentTimeMillis() - 1200000L, false);
    }
    // Also set when nothing changed, so a first parse that matches the old list still finishes
    // loading.
    isPhotosLoadComplete = true;

  }

  private SocialWidgetModelBase<? extends SocialWidgetModelBase<?>> createSocialWidgetModel(
      ISocialData data) {
    // Every occurrence is replaced; for example, "by [user]" with user name "ann" gives "by ann".
    String userLabelStr = userLabelText.replace(USER_NAME_PATTERN, data.getUserName());
    if (data.getMediaType() == MediaType.video)
      return new SocialVideo(getRoot().getWidth(), getRoot().getHeight(), getWidth(), getHeight(),
          this, userLabelStr, media.getLabelPrefix(), media.getCachePrefix(), data);
    return new SocialImage(getRoot().getWidth(), getRoot().getHeight(), getWidth(), getHeight(),
        this, userLabelStr, media.getLabelPrefix(), media.getCachePrefix(), data);
  }

  public static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramWidgetModel> {
    public InstagramUpdateHandler(InstagramWidgetModel model, String sourceUrl, String cacheName) {
      super(model, sourceUrl, cacheName);
    }

    @Override 
    public void onLoadSuccess(String result) throws UpdateException {
      // Runs with the downloaded feed text; all reconciling happens in updatePhotoUrls.
      getModel().updatePhotoUrls(result);
    }
  }

  @Override
  public void activateUpdate() {
    // media stays null when init found no valid data or no URL.
    if (media != null)
      media.activateUpdate();
    super.activateUpdate();
  }

  @Override
  public void activateUpdateIfExpired() {
    if (media != null)
      media.activateUpdateIfExpired();
    super.activateUpdateIfExpired();
  }

  @Override
  public void deactivateUpdate() {
    if (media != null)
      media.deactivateUpdate();
    super.deactivateUpdate();
  }

  private List<ISocialData> parseContent(String json) {
    List<ISocialData> results = null;
    // Holds the cache read lock for the photo list file during parsing; finally releases it even
    // on errors.
    AppContext.getInstance().getCacheManager().lockRead(cacheName);
    try {
      // With maxDays 60 the cutoff is now minus 60 days; zero or a negative value gives 0.
      Long minMillis = maxDays > 0 ? (TimeProvider.currentTimeMillis() - maxDays * StringDateUtil.DAY_MILLISECOND)
          : 0L;
      results = instagram.parseResults(json, maxEntries, minMillis, tag);

    } catch (Throwable e) {
      // Any Throwable is logged and reported as a failure; results stays null, so the caller keeps
      // its children.
      logError("error parsing Instagram result", e);
      dispatchFailure("error parsing Instagram result", e);
    } finally {
      AppContext.getInstance().getCacheManager().unlockRead(cacheName);
    }
    return results;
  }

  private int getReloadIntervalMs() {
    // Example: 0, -5 or 3000000000 all become 3600000 (one hour), so intValue below never
    // truncates.
    if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE)
      refreshInterval = 1000 * 60 * 60L; // 1 hour
    return refreshInterval.intValue();
  }

  private String getUrl() {
    String url = null;
    // Tag feeds request 200 entries and leave trimming to maxEntries and tag filtering to
    // parseResults; user feeds request maxEntries directly.
    if (isByTag())
      url = instagram.getRecentUserMediaUrl(tag, 200, userId, tokenData.token);
    else if (isByUser())
      url = instagram.getRecentUserMediaUrl(null, maxEntries, userId, tokenData.token);
    else {
      // With neither tag nor userId the failure is dispatched and null is returned.
      Throwable t = new Exception("bad instagram data, no tag or user");
      dispatchFailure(t.getMessage(), t);
    }
    return url;
  }

  @Override
  public boolean isLoadingElementsFinished() {
    if (!isLoadingChildrenFinished) {
      // Once an error is set, loading counts as finished, so waiting on it ends.
      if (!hasError())
        isLoadingChildrenFinished = isPhotosLoadComplete && super.isLoadingElementsFinished()
            && (media != null && media.isLoadingElementsFinished());
      else
        isLoadingChildrenFinished = true;
    }
    return isLoadingChildrenFinished;
  }

  @Override
  public void resetFailedDownloads() {
    if (media != null)
      media.resetFailedDownloads();
  }

  @Override
  public boolean retryFailedDownloads() {
    // Media retries are tried only when the parent's retry returned false; a null media counts as
    // retried.
    boolean result = super.retryFailedDownloads();
    if (!result)
      result = media == null || media.retryFailedDownloads();
    // A started retry reopens the loading latch.
    isLoadingChildrenFinished = isLoadingChildrenFinished && !result;
    return result;
  }

  @Override
  public boolean isCompletelyLoaded() {
    return super.isCompletelyLoaded() && isPhotosLoadComplete && media != null
        && media.isCompletelyLoaded();
  }

  @Override
  public void getLoadingElements(List<ModelLoadInfo> loading) {
    super.getLoadingElements(loading);
    // Media elements are reported only after the widget's own elements have finished loading.
    if (super.isLoadingElementsFinished() && media != null)
      media.getLoadingElements(loading);
  }

  @Override
  public String getDisplayName() {
    return "Instagram";
  }


  public WebMediaCollection getMedia() {
    return media;
  }

  public int getMediaItemDuration() {
    return itemDuration;
  }

  @Override
  public void markAccessed() {
    super.markAccessed();
    // Refreshes the access time of the cached photo list alongside the children.
    if (cacheName != null)
      AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
    if (media != null)
      media.markAccessed();
  }

  public boolean isByTag() {
    // Checked before isByUser in getCachePrefix and getUrl, so a tag wins when both are set.
    return tag != null;
  }

  public boolean isByUser() {
    return userId != null;
  }

  public boolean isValid() {
    return isByTag() || isByUser();
  }

  @Override
  public String getUserLabelText() {
    return userLabelText;
  }

  @Override
  public TextFormatData getUserLabelFormat() {
    return userLabelFormat;
  }

  @Override
  public Float getUserPicSize() {
    return userPicSize;
  }

  @Override
  public Float getUserOffsetX() {
    return userOffsetX;
  }

  @Override
  public Boolean getShowUserPic() {
    return showUserPic;
  }

  @Override
  public Boolean getShowUserLabel() {
    return showUserLabel;
  }

  @Override
  public String getLayoutId() {
    return layoutId;
  }

  @Override
  public boolean isUserPicLeft() {
    return isUserPicLeft;
  }

  @Override
  public boolean isUserPicTop() {
    return isUserPicTop;
  }

  @Override
  public Float getUserOffsetY() {
    return userOffsetY;
  }
  
  @Override
  public synchronized void terminate() {
	// The widget is terminated first, then the collection and its children.
	super.terminate();
    if (media != null)
    media.terminate();
  }
}
