/*
 * Supplies translate animations that move content across its parent in a given direction. A shared
 * singleton hands out a factory through getAnimationFactory, and that factory builds one pausable
 * translate animation per call from the direction and the display size.
 */
package com.evbetia.player.ui.component.animation;

import android.view.animation.Animation;

import com.evbetia.player.ui.component.DirectionType;

public class RollingAnimationFactory {
    public static interface IAnimationFactory {
        /**
         * The display width and height set how far past the parent edge the motion starts or ends.
         */
        public Animation createAnimation(DirectionType direction, float displayWidth, float displayHeight);
    }
    private static class TranslateAnimationFactory implements IAnimationFactory {

        @Override
        public Animation createAnimation(DirectionType direction, float displayWidth, float displayHeight) {
            Animation animation;
            // ABSOLUTE values are pixel offsets from the view's laid-out position, and
            // RELATIVE_TO_PARENT values are fractions of the parent size. DOWN moves from
            // displayHeight above to one parent height below, and directions not listed move the
            // opposite way.
            switch (direction) {
                case DOWN:
                    animation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, -displayHeight, Animation.RELATIVE_TO_PARENT, 1.0f);
                    break;
                case LEFT:
                    // LEFT starts one parent width to the right and ends displayWidth to the left,
                    // so content enters on the right and leaves completely on the left; RIGHT
                    // mirrors this.
                    animation = new TranslateAnimationPausable(
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, -displayWidth,
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    break;
                case RIGHT:
                    animation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, -displayWidth, Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    break;
                default:
                    animation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, -displayHeight);
                    break;
            }
            return animation;
        }
    }

    private static IAnimationFactory defaultAnimationFactory = new TranslateAnimationFactory();

    /**
     * The transition name is not read; every call returns the same shared translate factory.
     */
    public IAnimationFactory getAnimationFactory(String transition) {
        return defaultAnimationFactory;
    }

    /**
     * Created once, when the class is loaded.
     */
    private static RollingAnimationFactory instance = new RollingAnimationFactory();

    public static RollingAnimationFactory getInstance() {
        return instance;
    }
}
