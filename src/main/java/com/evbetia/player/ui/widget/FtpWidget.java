/*
 * Plays FTP media as a slideshow that can take in a new file listing while it is still showing the
 * old one. The first update builds currentItems and starts the slideshow. Later updates build
 * pendingItems, which assignNextItem swaps in once the current pass reaches its last item and the
 * new list has finished loading. When the model auto-adjusts creative duration, looping is off and
 * getAutoDuration reports Long.MAX_VALUE until the last item is reached; the widget then asks its
 * parent to move to the next slide.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;

public class FtpWidget extends SlideshowWidgetBase<FtpWidgetModel>
{
    /**
     * currentItems feeds the slideshow, and pendingItems holds a newer listing until it can
     * replace it.
     */
    ListWidgetModelIterator currentItems, pendingItems;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends FtpWidgetModel> updateInfo)
    {
        if(updateInfo.hasUpdate())
        {
            FtpWidgetModel model = getModel();
            WebMediaCollection collection = (model != null) ? model.getMedia() : null;
            if(collection != null)
            {
                // Once playback has started, a new listing is staged instead of replacing the list
                // mid-pass.
                if(currentItems != null)
                {
                    pendingItems = new ListWidgetModelIterator(collection.getListIterator());
                    pendingItems.resetIndex();
                    pendingItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                }
                else
                {
                    currentItems = new ListWidgetModelIterator(collection.getListIterator());
                    currentItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                    init(currentItems, !model.isAutoAdjustCreativeDuration(), 0);
                }

                approximateDuration();
            }
        }
        super.updateItemView(updateInfo);
    }

    @Override
    public boolean skipIncompleteSlides()
    {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }

    @Override
    public boolean assignNextItem(boolean reverse)
    {
        resetIfAlreadyFinished();

        // The swap happens only at the end of a pass and only after the new list has loaded, so
        // the slideshow never switches to a half-filled list.
        if(pendingItems != null && itemIterator.isLastItem() && pendingItems.isLoadingFinished())
        {
            currentItems = pendingItems;
            pendingItems = null;
            itemIterator = currentItems;
            approximateDuration();
        }
        if(itemIterator.isLastItem())
        {
            isFinished = true;
            FtpWidgetModel model = getModel();
            // Example: three files with auto-adjust on. After the third file, isFinished is set,
            // the parent moves on and false is returned. The next call then resets the index so
            // the list starts again.
            if(model.isAutoAdjustCreativeDuration() && getRoot().getParentPresenter() != null)
            {
                getParent().switchToNextSlide();
                return false;
            }
        }
        return super.assignNextItem(reverse);
    }

    private void approximateDuration()
    {
    }

    boolean isFinished = false;

    private void resetIfAlreadyFinished()
    {
        if(isFinished)
        {
            isFinished = false;
            // reset iterator for another loop
            itemIterator.resetIndex();
        }
    }

    @Override
    public long getAutoDuration()
    {
        FtpWidgetModel model = getModel();
        // Long.MAX_VALUE keeps the slide open while files remain; returning 0 after the last file
        // lets the parent end it.
        return (model.isAutoAdjustCreativeDuration() && !isFinished) ? Long.MAX_VALUE : 0;
    }

    @Override
    public void destroy()
    {
        // Update deactivation happens here, because deactivateOnStop is left empty.
        deactivateUpdate();
        super.destroy();
    }

    @Override
    public void deactivateOnStop()
    {
        // will be deactivated during destruction
    }

    @Override
    public void start()
    {
        super.start();
    }

    /**
     * Both nested widgets add nothing of their own; the factory pairs them with FtpMedia's video
     * and image models.
     */
    public static class FtpVideoWidget extends VideoWidgetBase<FtpMedia>
    {
    }

    public static class FtpImageWidget extends ImageWidgetBase<FtpMedia>
    {
    }
}
