/*
 * Maps playlist item model classes to presenter classes in a static map that is filled once in the
 * static initializer. createPresenter looks up the item's exact runtime class and calls the mapped
 * class's constructor reflectively with the screen presenter. A missing mapping or any exception
 * yields an ErrorItemPresenter, so a presenter is always returned.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

public class PlaylistItemFactory
{
    /**
     * This field must stay above the static block, because static initializers run in source order
     * and addPresenterMapping writes into this map.
     */
    private static Map<Class<? extends PlaylistItem<?>>, Class<? extends PlaylistItemPresenter<?>>> playlistItemMap =
            CollectionsUtil.newHashMap();

    protected static PlaylistItemFactory instance = new PlaylistItemFactory();

    static {
        addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
        addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
        addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
        addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
    }

    /**
     * For fault-tolerance, never returns null.
     *
     * @param screenPresenter Parent screen presenter.
     * @param item item model to use to create view.
     *
     * @return PlayItem presenter.
     */
    public PlaylistItemPresenter<?> createPresenter(ScreenPresenter screenPresenter,
                                                    PlaylistItem<?> item)
    {
        try {
            // The lookup uses the exact runtime class, so a subclass of a mapped item with no
            // entry of its own falls to the error branch. A null item throws here and ends in the
            // catch below.
            Class<? extends PlaylistItemPresenter<?>> presenterClass = playlistItemMap.get(item.getClass());
            if (presenterClass != null) {
                Constructor<? extends PlaylistItemPresenter<?>> constructor =
                        presenterClass.getDeclaredConstructor(ScreenPresenter.class);
                return constructor.newInstance(screenPresenter);
            } else {
                return new ErrorItemPresenter(screenPresenter, "no presenter for item '" + item.getType() + "'");
            }
        } catch (Exception e) {
            // Also catches exceptions thrown inside the presenter constructor, which reflection
            // wraps in InvocationTargetException; that wrapper's message may be null, giving the
            // text "error creating item: null".
            return new ErrorItemPresenter(screenPresenter, "error creating item: " + e.getMessage());
        }
    }

    public static PlaylistItemFactory instance()
    {
        return instance;
    }

    /**
     * The generic bound makes the compiler check that the presenter's item type matches the item
     * class, although the map stores both erased.
     */
    private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(Class<ItemClass> itemClass,
                                                                         Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass)
    {
        playlistItemMap.put(itemClass, presenterClass);
    }
}
