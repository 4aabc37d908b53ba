/*
 * Presents an item that failed. update turns any source that is not an ErrorItem into an ErrorItem
 * marked LOAD_ERROR and fills in a fallback error text, then hands it to the base update.
 * updateItemView does nothing.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.ScreenPresenter;

public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem>{

    /**
     * Fallback error text, applied only to a source that has no error yet. It stays null with the
     * one-argument constructor.
     */
    String displayError = null;

    public ErrorItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    public ErrorItemPresenter(ScreenPresenter screenPresenter, String displayError) {
        super(screenPresenter);
        this.displayError = displayError;

    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ErrorItem> updateInfo) {

    }

    @Override
    public void update(ModelUpdateInfo<? extends ErrorItem> updateInfo) {

        if(!(updateInfo.getRawSource() instanceof ErrorItem)) {
            // A playlist item keeps its creative key and error text. Any other type is named by
            // its simple class name, for example "Foo" with the text "Foo: unknown item type".
            if(updateInfo.getRawSource() instanceof PlaylistItem) {
                PlaylistItem playlistItem = ((PlaylistItem) updateInfo.getRawSource());
                updateInfo = new ModelUpdateInfo<>(
                        ModelUpdateInfo.LOAD_ERROR,
                        new ErrorItem(playlistItem.getCreativeKey(), playlistItem.getErrorText())
                );
            } else {
                updateInfo = new ModelUpdateInfo<>(
                        ModelUpdateInfo.LOAD_ERROR,
                        new ErrorItem(updateInfo.getRawSource().getClass().getSimpleName(),
                                updateInfo.getRawSource().getClass().getSimpleName()+": unknown item type")
                );
            }
        }

        // displayError never overwrites an existing error text.
        if(!updateInfo.getSource().hasError()) {
            updateInfo.getSource().setErrorText(displayError);
        }

        super.update(updateInfo);
    }
}
