/*
 * Produces the animations that roll content across its parent in a given direction. Callers get
 * the shared instance through getInstance, ask it for an IAnimationFactory, and call
 * createAnimation with a direction and the content's width and height. Each call returns a new
 * pausable translate animation.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Animation;

import com.evbetia.player.model.widget.base.DirectionType;

public class RollingAnimationFactory {
    /**
     * Shared and mutable: replacing it changes what getAnimationFactory returns for every caller.
     */
    public static IAnimationFactory defaultAnimationFactory = new TranslateAnimationFactory();

    /**
     * The animationType argument is not read, so every caller gets the shared
     * TranslateAnimationFactory.
     */
    public IAnimationFactory getAnimationFactory(String animationType) {
        // room to implement
        return defaultAnimationFactory;
    }

    public interface  IAnimationFactory {
        Animation createAnimation(final DirectionType dir, float width, float  height);
    }

    public static class TranslateAnimationFactory implements IAnimationFactory {
        @Override
        public Animation createAnimation(final DirectionType dir, float width, float  height) {
            // Each case builds a new animation in which the content starts just outside one edge,
            // offset by its own width or height, and ends one parent length away, so it crosses
            // the whole parent.
            switch (dir) {
                case DOWN:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, -height,
                            Animation.RELATIVE_TO_PARENT, 1.0f
                    );
                case RIGHT:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, -width,
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0
                    );
                case LEFT:
                    return new TranslateAnimationPausable(
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.ABSOLUTE, -width,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0
                    );
                // Any direction other than the three above rolls upward, from one parent height
                // down to minus the content height.
                case UP:
                default:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.ABSOLUTE, -height
                    );
            }
        }
    }

    /**
     * Eagerly built shared instance returned by getInstance.
     */
    public static RollingAnimationFactory instance = new RollingAnimationFactory();
    public static RollingAnimationFactory getInstance() {
        return instance;
    }
}
