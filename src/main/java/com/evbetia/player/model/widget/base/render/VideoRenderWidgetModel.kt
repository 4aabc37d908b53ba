/*
 * Plays a video whose URL is supplied at run time as render data instead of being fixed in the
 * model. setRenderData creates a WebVideo child for the URL. initUpdateHandler completes the
 * model's own setup. Whichever of these runs second, under the initSync lock, starts the child
 * video, or, when no URL was given, marks the render data ready and reports LOAD_COMPLETE. The
 * lifecycle, download-retry and access calls are forwarded to the child. Loading and media queries
 * use the child while it exists without error, and otherwise fall back to the inherited video
 * behaviour.
 */
package com.evbetia.player.model.widget.base.render

import com.evbetia.player.model.ModelLoadInfo
import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.base.IAsyncModelListener
import com.evbetia.player.model.base.IMediaFile
import com.evbetia.player.model.update.NotifyUpdateHandler
import com.evbetia.player.model.widget.VideoWidgetModel
import com.evbetia.player.model.widget.base.IRenderTargetModel
import com.evbetia.player.model.widget.base.WebVideo
import java.io.File

class VideoRenderWidgetModel : VideoWidgetModel(), IRenderTargetModel, IMediaFile {

    @Volatile
    var url: CharSequence? = null
        private set

    @Volatile
    private var webVideo: WebVideo? = null

    /**
     * True once initUpdateHandler has run. Together with isRenderDataSet it decides which of the
     * two initialization paths finishes the setup.
     */
    @Volatile
    private var isDefaultInitialized = false

    @Volatile
    var isRenderDataInitialized = false
        private set

    @Volatile
    private var isRenderDataSet = false

    /**
     * Guards the pair of flags so the two initialization paths cannot both miss each other or both
     * start the video.
     */
    private var initSync: Any = Object()

    /**
     * If render data arrived first, this call finishes the setup. If not, it only records that
     * default initialization is done.
     */
    override fun initUpdateHandler() {
        setUpdateHandler(NotifyUpdateHandler(this))
        synchronized(initSync) {
            isDefaultInitialized = true
            if (isRenderDataSet) {
                if (url != null) {
                    initRenderVideo()
                } else {
                    // With a null URL there is no child to wait for, so readiness depends only on
                    // the inherited load state.
                    isRenderDataInitialized = true
                    if (super.isLoadComplete()) {
                        dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE)
                    }
                }
            }
        }
    }

    override fun setRenderData(data: Any?, displayLabel: String?, cachePrefix: String?, id: String?) {
        // Any non-null value must be a CharSequence, otherwise the cast throws a
        // ClassCastException.
        url = data as CharSequence?
        if (url != null) {
            //dispose of previously created web video
            webVideo?.removeModelListener(videoListener)
            // The previous video is detached and stopped before it is replaced, so its updates are
            // no longer forwarded through this model.
            webVideo?.deactivateUpdate()
            webVideo?.terminate()
            // The child's cache id combines renderId with the given id.
            webVideo = WebVideo(displayLabel, url, cachePrefix, "$renderId.$id")
            webVideo?.parent = this
            synchronized(initSync) {
                // Set under the lock once url and video are assigned, so initUpdateHandler sees them.
                isRenderDataSet = true
                // Resetting this flag lets initRenderVideo start the new video, even if an earlier
                // one had been started.
                isRenderDataInitialized = false
                if (isDefaultInitialized) {
                    initRenderVideo()
                }
            }
        } else {
            synchronized(initSync) {
                isRenderDataSet = true
                isRenderDataInitialized = true
                if (isDefaultInitialized && super.isLoadComplete()) {
                    dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE)
                }
            }
        }
    }

    private fun initRenderVideo() {
        // The flag makes repeated calls start the child only once per video.
        if(!isRenderDataInitialized) {
            isRenderDataInitialized = true
            webVideo?.addModelListener(videoListener)
            webVideo?.init(order)
            webVideo?.runUpdate()
        }
    }

    var videoListener: IAsyncModelListener<WebVideo> = object : IAsyncModelListener<WebVideo> {
        override fun onBeforeUpdate(info:ModelUpdateInfo<out WebVideo>) :Boolean{
            // Child updates are forwarded through the handler of the video's model: clones share this listener.
            info.source.parent.updateHandler.dispatchUpdate(info.updateType)
            return false
        }
        override fun onUpdate(info:ModelUpdateInfo<out WebVideo>) {
        }
    }

    override fun getMedia():File? {
        // Media comes from the child when the render data is initialized and the child has no
        // error. If initialized without a usable child, the inherited media is used. Before
        // initialization it is null.
        return if (isRenderDataInitialized && webVideo != null && !webVideo!!.hasError()) {
            webVideo?.media
        } else if (isRenderDataInitialized) super.getMedia() else null
    }

    override fun runUpdate() {
        super.runUpdate()
        webVideo?.runUpdate()
    }

    override fun activateUpdate() {
        // This guard keeps repeated activation from being forwarded to the child again. The same
        // pattern applies to the two methods below.
        if (!isUpdateActive) {
            super.activateUpdate()
            webVideo?.activateUpdate()
        }
    }

    override fun activateUpdateIfExpired() {
        if (!isUpdateActive) {
            super.activateUpdateIfExpired()
            webVideo?.activateUpdateIfExpired()
        }
    }

    override fun deactivateUpdate() {
        if (isUpdateActive) {
            super.deactivateUpdate()
            webVideo?.deactivateUpdate()
        }
    }

    override fun terminate() {
        super.terminate()
        webVideo?.terminate()
    }

    @Synchronized
    override fun resetFailedDownloads() {
        super.resetFailedDownloads()
        webVideo?.resetFailedDownloads()
    }

    @Synchronized
    override fun retryFailedDownloads(): Boolean {
        var result = super.retryFailedDownloads()
        if (webVideo != null) {
            // The child's call is placed first in the || so it always runs. The result is true if
            // either retry returned true.
            result = webVideo!!.retryFailedDownloads() || result
        }
        return result
    }

    override fun isCompletelyLoaded(): Boolean {
        // Initialized with no child, or with a child in error, counts as loaded only when no URL
        // was given. A failed video therefore never reports as completely loaded.
        if (isRenderDataInitialized && (webVideo == null || webVideo!!.hasError())) {
            return url == null
        }
        // Before initialization the && short-circuits to false, so webVideo is dereferenced only
        // after initialization.
        val completelyLoaded = isRenderDataInitialized && webVideo!!.isCompletelyLoaded
        if (completelyLoaded && webVideo!!.media == null) {
            logError("image is ready but no media '" + webVideo!!.url + "', media '" + webVideo!!.media + "'")
        }
        return completelyLoaded
    }

    override fun isLoadingElementsFinished(): Boolean {
        // A healthy child decides the result. Otherwise loading counts as finished exactly when
        // the render data is initialized.
        return if (isRenderDataInitialized && !(webVideo == null || webVideo!!.hasError())) {
            webVideo!!.isLoadingElementsFinished
        } else isRenderDataInitialized
    }

    override fun getLoadingElements(loadingList:MutableList<ModelLoadInfo>) {
        // This model is always listed. Its child elements are added only after initialization,
        // from the child video or, if that is missing or in error, from the inherited loader.
        loadingList.add(ModelLoadInfo(this))
        if (isRenderDataInitialized) {
            if (webVideo == null || webVideo!!.hasError()) {
                super.getLoadingElements(loadingList)
            } else {
                webVideo!!.getLoadingElements(loadingList)
            }
        }
    }

    override fun markAccessed() {
        super.markAccessed()
        webVideo?.markAccessed()
    }

}
