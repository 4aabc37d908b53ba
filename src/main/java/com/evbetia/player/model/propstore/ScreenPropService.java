/*
 * Keeps one screen property set, chosen by name and key, in a ValueTree that is registered in the
 * caller's props map and loaded over HTTP from the propstore endpoint. The constructor builds the
 * cache prefix, a ScreenPropUpdateInfo and a PropStoreUpdateHandler only when both name and key
 * are non-blank; otherwise performUpdate, update and the header methods return at once.
 * PropConnectionHandler and processScreenHeaders feed ETag and last-updated headers into
 * updateInfo through invalidate. PropStoreUpdateHandler.performUpdate then reads the dirty flags
 * and either reloads content, commits only the update metadata, or loads from cache on first run.
 * Work on updateInfo is serialized by synchronizing on that object.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.util.Strings;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScreenPropService extends ModelElement<ScreenPropService> {

	static final String REQUEST_HEADER_PROP_NAME = "Prop-Name";

	static final String REQUEST_HEADER_PROP_KEY = "Prop-Key";

	static final String REQUEST_HEADER_PROP_IF_NONE_MATCH = "Prop-If-None-Match";

	static final String REQUEST_HEADER_PROP_IF_UPDATED_SINCE = "Prop-If-Updated-Since";

	static final String HEADER_PROP_ERROR = "Prop-Error";

	static final String HEADER_PROP_LAST_UPDATED = "Prop-Last-Updated";

	static final String HEADER_PROP_LAST_UPDATED_SRC_TIME = "Prop-Update-Src-Ts";

	static final String HEADER_PROP_LAST_UPDATED_SRC = "Prop-Update-Src";

	static final String HEADER_PROP_ETAG = "Prop-Etag";

	static final String HEADER_ETAG = "ETag";

	static final String REQUEST_HEADER_IF_NONE_MATCH = "If-None-Match";

	private final String screenKey;

	private final String propName;

	private final String propKey;

	private final boolean isActive;

	private final ScreenPropUpdateInfo updateInfo;

	private final PropStoreUpdateHandler updateHandler;

	/**
	 * Holds the loaded "data" plus the dataHash, modified and updated/updateSrc/updateSrcTime
	 * children, and shows propKey as its display value; it is put into the caller's map and handed
	 * to the remote event store after each update.
	 */
	private final ValueTree properties = new ValueTree() {

		@Override
		public String getDisplayValue() { return propKey; }
	};

	private final String cachePrefix;

	private final RemoteEventPropertiesStore remoteEventPropertiesStore;

	public ScreenPropService(IAppContext appContext, String screenKey, String propName,
							 String propKey, Map<String, ValueTree> props) {

		super(appContext);
		this.screenKey = screenKey;
		this.propName  = propName;
		this.propKey   = propKey;
		remoteEventPropertiesStore = appContext.getRemoteEventPropertiesStore();

		boolean hasPropName = !StringUtils.isBlank(propName);
		boolean hasPropkey  = !StringUtils.isBlank(propKey );

		isActive = hasPropName && hasPropkey;

		// A name without a key still registers the tree in the map but leaves the service
		// inactive, with only a warning recorded.
		if (hasPropName && !hasPropkey)
			setErrorText("Warning: no property key for " + propName);

		if (hasPropName)
			props.put(propName, properties);

		if (isActive) {

			// The update info is cached under this prefix plus ".updinf" and the content under
			// this prefix plus "prop", so each screen, name and key pair gets its own cache
			// entries.
			cachePrefix = "propstr."
					+ screenKey + '.'
					+ HttpBinaryUpdateHandler.createShortASCIICacheName(propName) + '.'
					+ HttpBinaryUpdateHandler.createShortASCIICacheName(propKey)  + '.';

			updateInfo = new ScreenPropUpdateInfo(appContext, cachePrefix);
			// ScreenPropUpdateInfo has already read its cache in its constructor, so any error
			// from that read is moved into this element's error text here.
			String error = updateInfo.resetError();
			if (error != null)
				setErrorText(error);

			String endpoint = appContext.getServerUrl("PlayerBackend/services/propstore/get");
			// Name and key are URL-encoded; screenKey is appended as it is.
			endpoint += "?screenKey=" + screenKey + "&name=" + Strings.encodeUrl(propName) + "&key=" + Strings.encodeUrl(propKey);

			updateHandler = createHandler(cachePrefix + "prop", endpoint);
			setUpdateHandler(updateHandler);
		}
		else {

			cachePrefix = null;
			updateInfo = null;
			updateHandler = null;
		}
	}

	@Override
	public String getDisplayName() {

		return isActive
				? propName + '[' + propKey + ']'
				: "Parameters";
	}

	/**
	 * Under the updateInfo lock, runs the handler, then clears the remote event store's cache,
	 * hands it the tree and reapplies additional props; any exception becomes this element's error
	 * instead of reaching the caller.
	 */
	public void performUpdate() {

		if (!isActive)
			return;

		synchronized (updateInfo) {

			try {

				updateHandler.performUpdate();
				remoteEventPropertiesStore.clearCache();
				remoteEventPropertiesStore.setScreenProperties(properties);
				addAdditionalPropsAfterInit();
			}
			catch(Exception exc) {

				setError(exc.getMessage(), exc);
			}
		}
	}

	public class PropStoreUpdateHandler extends HttpUpdateHandler<ScreenPropService> {

		PropConnectionHandler propConnHandler;

		public PropStoreUpdateHandler(ScreenPropService parent, String url, String cacheName) {

			super(parent, url, cacheName);
			propConnHandler = new PropConnectionHandler();
			setConnHandler(propConnHandler);
		}

		/**
		 * Errors on the tree are unsuppressed before parsing and suppressed again on failure. A
		 * parse error, a validation error from setData and a failure in commitUpdateInfo all end
		 * in dispatchFailure.
		 */
		@Override
		public void onLoadSuccess(String response) throws UpdateException {

			JsonObject rootObject = null;

			try {
				properties.setSupressErrors(false);
				JsonParser jsonParser = new JsonParser();
				rootObject = jsonParser.parse(response).getAsJsonObject();

				setData(rootObject);
			}
			catch(Exception exc) {

				dispatchFailure("Screen property " + ScreenPropService.this.getDisplayName() + " processing has failed", exc);
				properties.setSupressErrors(true);

				//roll back an error response received while no content hash is known yet
				if (rootObject != null && updateInfo.getInvalidated() != null && updateInfo.getInvalidated().contentHash == null &&
						rootObject.has("status") && "error".equals(rootObject.get("status").getAsString())) {

					// Restores the pending info to the committed one and clears both dirty flags,
					// so the next performUpdate does not request the content again until new
					// headers invalidate it.
					updateInfo.rollbackEmptyUpdate();
				}
			}
		}

		/**
		 * Picks one of three paths. If the content hash is dirty, it reloads through the HTTP
		 * handler. If only the update time is dirty, it commits the metadata without a request. If
		 * nothing is dirty and the service was not yet initialized, it loads from cache. The
		 * tree's changes are committed after each path.
		 */
		@Override
		public void performUpdate() {

			if (isActive) {

				boolean isInit;

				isInit = ScreenPropService.this.isInitialized();
				if (!isInit)
					ScreenPropService.this.init(0);

				boolean isContentDirty = updateInfo.isContentDirty();
				boolean isUpdateDirty  = updateInfo.isUpdateDirty();

				if (isContentDirty || isUpdateDirty) {

					if (isContentDirty) {

						logInfo("property content has changed");
						super.performUpdate();
					} else {

						logInfo("property update info has changed");
						commitUpdateInfo();
					}
					properties.commitChanges();
				}
				else if (!isInit) {

					ScreenPropService.this.init(0);
					logInfo("property content: loading from cache");
					// The offline flag is set only for this cache load and cleared straight after
					// it.
					setOfflineIfCacheAvailable(true);

					super.performUpdate();

					properties.commitChanges();
					setOfflineIfCacheAvailable(false);
				}
			}
		}

	}

	public class PropConnectionHandler implements IHttpConnHandler {

		@Override
		public void initConnection(HttpURLConnection connection) {

			// Makes the request conditional on the committed state. The quoted hash goes in
			// If-None-Match when known, and Prop-If-Updated-Since is sent whenever either value is
			// known, even as -1 when only the hash is set. A fresh UpdateInfo (hash null, updated
			// -1) sends neither header.
			synchronized (updateInfo) {

				String byEtag = updateInfo.getUpdated().contentHash;
				long byDate   = updateInfo.getUpdated().updated;

				if (byEtag != null || byDate > 0) {

					if (byEtag != null)
						connection.addRequestProperty(REQUEST_HEADER_IF_NONE_MATCH, Strings.quote(byEtag));

					connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE, Long.toString(byDate));
				}
			}
		}

		/**
		 * Reads the ETag (normalized by stripEtag) and the last-updated headers and passes them to
		 * invalidate. The source time and source are read only when Prop-Last-Updated is present.
		 * The method returns false on every path.
		 */
		@Override
		public boolean onResponse(HttpURLConnection connection) {

			String eTag = stripEtag(connection.getHeaderField(HEADER_ETAG));

			String lastUpdated = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);
			String lastUpdatedSrc     = null;
			String lastUpdatedSrcTime = null;
			if (lastUpdated != null) {

				lastUpdatedSrcTime = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME);
				lastUpdatedSrc = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC);
			}

			if (lastUpdated != null || eTag != null) {

				synchronized (updateInfo) {
					updateInfo.invalidate(eTag, lastUpdated, lastUpdatedSrcTime, lastUpdatedSrc);
				}
			}

			return false;
		}

	}

	/**
	 * A missing key, a JSON null or a non-primitive value all yield "/not set/", so
	 * validateContent fails with that text instead of a runtime exception.
	 */
	private String getStr(JsonObject rootObject, String nm) {

		try {

			return rootObject.get(nm).getAsString();
		}
		catch(Exception exc) {

			return "/not set/";
		}
	}

	/**
	 * Trims the tag, drops a leading weak marker and then applies Strings.unquote; for example '
	 * W/"abc" ' becomes '"abc"' before unquoting. Null passes through as null.
	 */
	public static String stripEtag(String eTag) {

		if (eTag != null) {

			eTag = StringUtils.trim(eTag);
			if (eTag.startsWith("W/"))
				eTag = eTag.substring(2);

			eTag = Strings.unquote(eTag);
		}

		return eTag;
	}

	/**
	 * Validation runs before the write lock is taken, so rejected content leaves the tree
	 * untouched; the tree's changes are committed only after the lock is released.
	 */
	private void setData(JsonObject rootObject) throws Exception {

		validateContent(rootObject);

		properties.lockWrite();
		try {
			properties.setJson(rootObject.get("data"));
			//set other props that may or may not be present
			properties.setJson(rootObject, "dataHash");
			properties.setJson(rootObject, "modified");

			commitUpdateInfo();
		}
		finally {

			properties.unlockWrite();
		}

		properties.commitChanges();

		String dataHash = properties.getChild("dataHash").getStringValue();
		logInfo("property data has changed " + dataHash);
	}

	/**
	 * The update flag is read before commit because commit clears it. If the loaded dataHash
	 * differs from the committed hash, invalidate marks the content dirty again, so the next
	 * handler run reloads it.
	 */
	private void commitUpdateInfo() {

		boolean isTagsWasDirty = updateInfo.isUpdateDirty();
		updateInfo.commit();

		String dataHash = properties.getChild("dataHash").getStringValue();
		if (dataHash != null && dataHash.equals(updateInfo.getUpdated().contentHash) == false) {

			logWarning("property content: loaded data hash differs from update info hash, overriding");
			updateInfo.invalidate(dataHash, (Long) null, (Long) null, (String) null);
		}
		else if (dataHash == null)
			logWarning("loaded data hash is null");

		boolean needsUpdateProps;
		properties.lockRead();
		try {
			// The update metadata children are rewritten only when the tree has none yet or the
			// metadata was dirty before the commit.
			needsUpdateProps = !properties.hasChild("updated") || isTagsWasDirty;
		}
		finally {
			properties.unlockRead();
		}

		if (needsUpdateProps) {

			ScreenPropUpdateInfo.UpdateInfo updated = updateInfo.getUpdated();

			logInfo("property update info has changed " + updateInfo.getUpdated().updated);

			properties.lockWrite();
			try {
				properties.createChild("updated"     ).setValue(updated.updated);
				properties.createChild("updateSrc"   ).setValue(updated.updateSrc);
				properties.createChild("updateSrcTime").setValue(updated.updateSrcTime);
			}
			finally {
				properties.unlockWrite();
			}
		}
	}

	/**
	 * Accepts only status "ok", a matching name and key, a dataHash of at least 16 characters and
	 * a "data" member. A missing dataHash reads as "/not set/", which is 9 characters and is
	 * rejected.
	 */
	private void validateContent(JsonObject rootObject) throws Exception {

		String status = getStr(rootObject, "status");

		if ("ok".equals(status) == false) {

			StringBuilder errorMessage = new StringBuilder("Error updating properties: ").append(status);
			if (rootObject.has("error")) {

				errorMessage.append(" ").append(getStr(rootObject, "error"));
			}

			throw new Exception(errorMessage.toString());
		}
		if (propName.equals(getStr(rootObject, "name")) == false)
			throw new Exception("property name mismatch, expected " + propName + " got " + getStr(rootObject, "name"));

		if (propKey.equals(getStr(rootObject, "key")) == false)
			throw new Exception("property key mismatch, expected " + propKey + " got " + getStr(rootObject, "key"));

		String dataHash = getStr(rootObject, "dataHash");
		if (StringUtils.isEmpty(dataHash) || dataHash.length() < 16)
			throw new Exception("no valid data signature received: " + dataHash);

		if (!rootObject.has("data"))
			throw new Exception("no data in property content");
	}

	/**
	 * Reapplies the props from AdditionalPropsManager after the store was cleared and refilled;
	 * nothing is sent when the map is null or empty.
	 */
	private void addAdditionalPropsAfterInit() {

		Map<String, Object> additionalProps = AdditionalPropsManager.getInstance().getPropsMap();

		if (additionalProps != null && !additionalProps.isEmpty())
			remoteEventPropertiesStore.onRemoteEventReceived(additionalProps);
	}

	public PropStoreUpdateHandler createHandler(String cacheName, String endpoint) {

		return new PropStoreUpdateHandler(this, endpoint, cacheName);
	}


	/**
	 * Adds this property's state to another request's headers, but only once a content hash has
	 * been committed. Prop-If-Updated-Since is skipped while updated is still the default -1.
	 */
	public void addScreenHeaders(HttpURLConnection connection) {

		if (!isActive)
			return;

		synchronized (updateInfo) {

			//property headers are only sent once content has been loaded
			if (updateInfo.getUpdated().contentHash == null)
				return;

			connection.addRequestProperty(REQUEST_HEADER_PROP_NAME, propName);
			connection.addRequestProperty(REQUEST_HEADER_PROP_KEY , propKey );

			String eTag = updateInfo.getUpdated().contentHash;

			if (eTag != null)
				connection.addRequestProperty(REQUEST_HEADER_PROP_IF_NONE_MATCH, eTag);

			long updated = updateInfo.getUpdated().updated;

			if (updated >= 0)
				connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE, Long.toString(updated));
		}
	}

	/**
	 * A Prop-Error header only records error text and leaves updateInfo unchanged; otherwise the
	 * unquoted Prop-Etag and the update headers are passed to invalidate.
	 */
	public void processScreenHeaders(HttpURLConnection connection) {

		if (!isActive)
			return;

		synchronized (updateInfo) {

			String errorMessage = connection.getHeaderField(HEADER_PROP_ERROR);

			if (errorMessage == null) {

				String lastUpdated = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);
				String lastUpdatedSrcTime = lastUpdated != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME) : null;
				String lastUpdatedSrc     = lastUpdated != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC) : null;

				updateInfo.invalidate(Strings.unquote(connection.getHeaderField(HEADER_PROP_ETAG)), lastUpdated, lastUpdatedSrcTime, lastUpdatedSrc);
			}
			else
				setErrorText("Error updating property " + propName + "[" + propKey + "]" + "\n, server error: " + errorMessage);
		}
	}

	/**
	 * Clears the stored text and returns it, with blank text returned as null.
	 */
	public String resetError() {

		String error = this.getErrorText();
		super.setErrorText(null);

		return StringUtils.isBlank(error) ? null : error;
	}

	/**
	 * Drains the error text before and after the update and dispatches it as a warning only when
	 * hasError() is false.
	 */
	public void update() {

		if (isActive()) {

			String error = resetError();
			if (error != null && !hasError())
				dispatchWarning(error, null);

			performUpdate();

			error = resetError();
			if (error != null && !hasError())
				dispatchWarning(error, null);
		}
	}

	@Override
	public void setErrorText(String errorText) {

		setError(errorText, null);
	}

	/**
	 * Only the first non-blank error text is kept, and later texts are only logged; a fresh
	 * Exception is logged when none is given.
	 */
	public void setError(String errorText, Exception exc) {

		if (getErrorText() == null || StringUtils.isBlank(getErrorText()))
			super.setErrorText(errorText);

		if (errorText != null)
			logError(errorText, exc == null ? new Exception() : exc);
	}

	public String getScreenKey() {

		return screenKey;
	}

	public String getPropName() {

		return propName;
	}

	public String getPropKey() {

		return propKey;
	}

	public boolean isActive() {
		
		return isActive;
	}
}
