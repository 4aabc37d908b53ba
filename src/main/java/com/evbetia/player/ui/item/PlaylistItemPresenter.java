/*
 * Base class for playlist item presenters. It keeps the ScreenPresenter used for reporting and for
 * reaching the player, prepares the item's touch popup whenever a view is created, and logs each
 * item start. It also supplies defaults that subclasses override: an auto duration of 0 and an
 * onFinish that does nothing.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class PlaylistItemPresenter <Model extends PlaylistItem<Model>>
        extends ModelPresenterBase<Model> {


    ScreenPresenter screenPresenter;

    public PlaylistItemPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
    }

    public ScreenPresenter getPlaylistPresenter() {
        return screenPresenter;
    }

    @Override
    public IView createView(IView parent, Model model) {
        IView view = super.createView(parent, model);
        ScreenPlayerPresenter playerPresenter = screenPresenter.getPlayerPresenter();
        // The player prepares the popup from the model's touch popup settings each time this view
        // is created.
        playerPresenter.prepareWebPagePopup(model.getTouchPopup());
        return view;
    }

    @Override
    public void start() {
        // Logs only the first start. The base start is still called every time.
        if(!isStarted()) {
            Model item = getModel();
            if(getModel()!=null) {
                logInfo("playlist item start "+item.getLogCreativeKey() +" '"+(!StringUtils.isEmpty(item.creativeLabel)? item.creativeLabel :"")+"'");
            } else {
                logError("playlist item start no model");
            }
        }
        super.start();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after destroy, which is why subclasses check screenPresenter for null before
        // reporting.
        screenPresenter = null;
    }

    public boolean isPlayReportEnabled() {
        // Play reports need global reporting to be on, a model to be present, and the item's
        // collectStatistics flag to be set.
        return AppContext.getInstance().isReportingEnabled() && getModel() != null && getModel().collectStatistics;
    }

    public Rect getFullScreenPixelRect() {
        return Platform.UI.getFullScreenPixelRect(getView());
    }

    public long getAutoDuration(){
        return 0;
    }
    public void onFinish() {}
}
