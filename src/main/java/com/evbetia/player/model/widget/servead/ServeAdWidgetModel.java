/*
 * Widget that shows ads from a shared loader and rotates through them. On init the provider data
 * is serialized to JSON and evaluated as a template with a change listener, so both the first
 * evaluation and later template changes run updateProviderData. That method parses the evaluated
 * JSON and builds a key from its hash, vendor id and config params. With that key it gets or
 * creates a ServeAdLoader through the player's shared models, so widgets with the same key share
 * one loader. assignCurrentAd pops the next ad from the loader once the current one has shown long
 * enough, unless suspendRotation has locked the ad for a playback.
 */
package com.evbetia.player.model.widget.servead;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.collection.ModelReference;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.loader.ServeAdLoader;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Reference;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ServeAdWidgetModel extends ContainerWidgetModel<ServeAdWidgetModel> {
	/**
	 * Group name under which loaders are registered in the player's shared models.
	 */
	final static String SERVE_AD_LOADERS = "ServerAdLoader";
	
	/**
	 * Static and synchronized, so each vendor and protocol combination is logged once across all
	 * widgets.
	 */
	private final static Set<String> loggedServeAdVendors = Collections.synchronizedSet(new HashSet<>());
	
	private final static Gson gson = Strings.GSON;
	
	@Expose
	private ServeAdProviderData providerData;
	
	/**
	 * Non-null while a playback holds this widget's current ad; assignCurrentAd then keeps
	 * returning the same ad.
	 */
	private String playbackId;
	
	private ServeAdDisplayData currentAd = new ServeAdDisplayData();
	
	private ServeAdLoader adLoader;
	ModelReference<ServeAdLoader> adLoaderRef;
	
	private String sourceProviderJson;
	
	private final List<TemplateEngine.ITemplate> paramTemplates = new ArrayList<>(1);
	/**
	 * Reruns updateProviderData with each new evaluation result, which can replace the loader.
	 */
	private final TemplateEngine.ITemplateListener changeListener = (t,r) -> updateProviderData(r);
	
	/**
	 * Only one playback may hold the ad at a time; a second call before resumeRotation throws.
	 */
	public synchronized void suspendRotation(String playbackId) throws Exception {
		if (this.playbackId != null ) {
			throw new Exception("ad with this configuration is already playing");
		}
		this.playbackId = playbackId;
	}
	
	public synchronized void resumeRotation(String playbackId) {
		// A mismatching id is reported as a warning, but the lock is still cleared, so rotation
		// resumes.
		if (playbackId != null && this.playbackId != null && ! StringUtils.equals(this.playbackId, playbackId) ) {
			String error = "resetPlaybackId mismatch: asked " + playbackId + " current " + this.playbackId;
			ScreenPlayerModel sp = getPlayer();
			if ( sp != null ) {
				sp.dispatchWarning(error, new Exception());
			} else {
				logError(error, new Exception());
			}
		}

		this.playbackId = null;
	}
	
	public synchronized String getPlaybackId() {
		return playbackId;
	}
	
	public synchronized ServeAdDisplayData getCurrentAd() {
		return currentAd;
	}
	
	private synchronized ServeAdDisplayData assignCurrentAd() {
		if ( playbackId != null ) {
			// do not rotate
			return currentAd;
		}
		
		if ( adLoader != null ) {
			// Ads fetched three hours ago or more are replaced by a skip snapshot. Its fresh pop
			// time and null entry delay the next pop by the default 10 seconds.
			if ( currentAd.hasFetchTime() && currentAd.getFetchElapsed() >= AD_OUTDATED_TIMEOUT ) {
				currentAd = new ServeAdDisplayData("ad expired");
			} else {
				long popElapsed = currentAd.getPopElapsed();

				// The rotation interval is the entry duration in ms when positive, otherwise 10 s:
				// an entry of 15000 ms rotates after 15 s.
				long rotateAfter = 10 * 1000L; // default
				
				if ( currentAd.entry != null && currentAd.entry.getDuration() > 0 ) {
					rotateAfter = currentAd.entry.getDuration();
				}
				
				AppContext.logger().info("TESTING-AD", "ServeAd rotation check: popElapsed=" + popElapsed
						+ ", rotateAfter=" + rotateAfter
						+ ", hasFetchTime=" + currentAd.hasFetchTime()
						+ ", fetchElapsed=" + currentAd.getFetchElapsed()
						+ ", skipReason=" + currentAd.getLoadSkipReason()
						+ ", entryDuration=" + (currentAd.entry != null ? currentAd.entry.getDuration() : 0));

				if ( popElapsed >= rotateAfter ) {
					if ( isLogTrace() ) {
						logTrace("rotating ad");
					}
					
					currentAd = adLoader.popCurrentAd();

					// The widget duration follows the new entry. The timeline uses seconds, so
					// 15000 ms becomes 15.0.
					if ( currentAd.entry != null ) {
						setDuration(currentAd.entry.getDuration());
						setTimelineDuration(currentAd.entry.getDuration() / 1000f);
					}
				} else {
					if ( isLogTrace() ) {
						logTrace("skipping ad rotate, rotated before " + popElapsed);
					}
				}
			}
		} else {
			// Without a loader an existing skip reason is kept; otherwise one is set so
			// getSkipReason can explain the empty widget.
			if ( currentAd.getLoadSkipReason() == null ) {
				currentAd = new ServeAdDisplayData("loader not initialized");
			}
		}

		return currentAd;
	}
	
	@Override
	public synchronized String getCreativeSkipReason() {
		String r = super.getCreativeSkipReason();
		
		if ( r != null ) {
			return r;
		}
		
		return assignCurrentAd().getSkipReason();
	}

	public void hitImpression(ServeAdDisplayData currentAd) {
		ServeAdLoader loader;
		// The loader is read under the lock but called outside it, so the impression call does not
		// hold this widget's monitor.
		synchronized (this) {
			loader = adLoader;
		}
		if ( loader != null ) {
			loader.hitImpression(currentAd.entry);
		}
	}

	@Override
	public void preload(int order) {
		super.preload(order);
	}
	
	@Override
	public void init(int order) {
		// Only the first init evaluates the provider data; later calls do nothing.
		if ( ! isInitialized() ) {
			setNotifyUpdateHandler();
			
			super.init(order);
			
			sourceProviderJson = gson.toJson(providerData);
			TemplateEngine.TemplateEvalResult r = evaluateTemplateResult(sourceProviderJson, changeListener, paramTemplates);
			
			updateProviderData(r);
		}
	}
	
	private synchronized void updateProviderData( TemplateEngine.TemplateEvalResult r ) {
		// Evaluation results that arrive after terminate are ignored, so no loader is created for
		// a terminated widget.
		if ( isTerminated() ) {
			return;
		}
		
		try {
			// Failed or skipped evaluations drop the loader first, then throw so the catch below
			// records the reason as the current ad.
			if ( r.hasWarningsOrErrors() || r.skipCreative ) {
				setLoader(null);

				if ( r.skipCreative ) {
					throw new Exception("skipped by expression");
				}
				
				throw new Exception(r.buildErrorMessage("expression errors"));
			}
			
			String json = r.getOutput();
			// the unevaluated provider data, rewritten to the new custom api call format when needed
			String srcJson = sourceProviderJson != null ? sourceProviderJson : gson.toJson(providerData);
			String fixedJson = srcJson;
			
			boolean evaluateAgain = false;

			String oldHiveCall = "${@customapi.hive.0.";
			String newHiveCall = "${@customapi.1.0.";
			
			String oldPeCall = "${@customapi.peexchange.0.";
			String newPeCall = "${@customapi.1.0.";

			// Provider data using the hive or peexchange custom API prefixes is rewritten to the
			// customapi.1.0 form and evaluated once more without a listener. If that evaluation
			// fails, the first output is kept.
			if ( srcJson.contains("customapi.hive.") ) {
				evaluateAgain = true;
				
				fixedJson = fixedJson.replace(oldHiveCall, newHiveCall);
			}
			
			if ( srcJson.contains("customapi.peexchange.") ) {
				evaluateAgain = true;
				
				fixedJson = fixedJson.replace(oldPeCall, newPeCall);
			}
			
			if ( evaluateAgain ) {
				TemplateEngine.TemplateEvalResult fixedResult = evaluateTemplateResult(fixedJson, null, new ArrayList<>());

				if ( fixedResult.hasWarningsOrErrors() || fixedResult.skipCreative ) {
					logError("corrected ServeAd provider data evaluation failed: " + fixedResult.buildErrorMessage("errors"), new Exception());
				} else {
					json = fixedResult.getOutput();
				}
			}

			if ( StringUtils.isBlank(json) ) {
				throw new Exception("provider data is missing");
			}
			
			ServeAdProviderData d = gson.fromJson(json, ServeAdProviderData.class);
			providerData = d;
			
			AppContext.logger().info("TESTING-AD", "ServeAd providerData parsed: vendor=" + (d.getVendor() != null ? d.getVendor().getId() : "null")
					+ ", fetchProtocol=" + d.getFetchProtocol()
					+ ", fetchParams=" + d.getFetchParams()
					+ ", prefetchProtocol=" + d.getPrefetchProtocol()
					+ ", prefetchParams=" + d.getPrefetchParams()
					+ ", configParams=" + d.getConfigParams());

			if ( d.getVendor() == null ) {
				throw new Exception("provider vendor is missing");
			}
			
			logVendor(d);
			
			// The loader key joins the MD5 of the evaluated JSON, the vendor id and the config
			// params JSON with colons; equal keys share one loader.
			String key = String.format("%s:%s:%s", Strings.md5(json), d.getVendor().getId(), gson.toJson(d.getConfigParams()));
			
			createLoader(key, d);
		} catch ( Exception ex ) {
			// Any failure leaves no loader and sets a skip snapshot carrying the message, which
			// getSkipReason then reports.
			String message = String.format("error creating ad loader: %s", ex.getMessage() != null ? ex.getMessage() : ex );
			logError(message, ex);
			
			setLoader(null);
			
			currentAd = new ServeAdDisplayData(message);
		}
	}
	
	private void logVendor(ServeAdProviderData d) {
		String vendorKey = String.format("%s|%s|%s|%s", d.getVendor().getId(), d.getVendor().getLabel(), d.getFetchProtocol(), d.getPrefetchProtocol());
		
		if ( loggedServeAdVendors.add(vendorKey) ) {
			logInfo("ServeAd vendor received: id=" + d.getVendor().getId()
			+ ", label=" + d.getVendor().getLabel()
			+ ", fetchProtocol=" + d.getFetchProtocol()
			+ ", prefetchProtocol=" + d.getPrefetchProtocol());
		}
	}
	
	private synchronized void setLoader(Reference<ServeAdLoader> loaderRef) {
		// Releasing the old reference clears the child models, resets the current ad to the
		// placeholder and terminates the reference before a new one is attached.
		if ( this.adLoaderRef != null ) {
			setModels(null);
			
			this.currentAd = new ServeAdDisplayData();
			this.adLoaderRef.terminate();
			this.adLoaderRef = null;
			this.adLoader = null;
		}
		
		if ( loaderRef != null ) {
			this.adLoader = loaderRef.getValue();
			this.adLoaderRef = new ModelReference<ServeAdLoader>(getDisplayName() + ".loader", loaderRef);
			
			setModels(adLoader);
		}
	}
	
	private synchronized void createLoader(String key, ServeAdProviderData d) throws Exception {
		if ( isTerminated() ) {
			throw new Exception("terminated");
		}

		ScreenPlayerModel player = getPlayer();
		
		if ( player == null ) {
			throw new Exception("no screen");
		}
		
		// Creator handed to the shared models for this key. It inits the loader and activates its
		// updates if the player is already updating.
		SupplierEx creator = () -> { 
				ServeAdLoader loader = new ServeAdLoader(player, d, getAdRect());
				
				loader.init(1);
				
				if ( player.isUpdateActive() ) {
					loader.activateUpdate();
				}

				return loader;
		};
		
		setLoader(player.getSharedModels().getReference(ServeAdWidgetModel.SERVE_AD_LOADERS, key, creator));
	}
	
	@Override
	public void terminate() {
		setLoader(null);
		super.terminate();
	}
	
	private Rect getAdRect() {
		// The loader gets this widget's screen rectangle, computed by the root from the widget's
		// width and height.
		Rect rect = this.getRoot().getWidgetScreenRect(this.width, this.height);

		if ( isLogDebug() ) {
			logDebug("ServeAdLoader adRect: " + rect);
		}

		return rect;
	}

	/**
	 * Fetched ads expire after 3 hours, checked in assignCurrentAd.
	 */
	private static final long AD_OUTDATED_TIMEOUT = TimeUnit.HOURS.toMillis(3);
}
