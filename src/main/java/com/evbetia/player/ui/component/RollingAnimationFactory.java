/*
 * Supplies the translate animations that scroll text across its parent in a given direction.
 * Callers get the shared instance, ask it for a factory by key, and pass the direction with the
 * text's measured width and height. The factory returns an animation that starts with the text
 * just outside one edge of the parent and ends with it just past the opposite edge.
 */
package com.evbetia.player.ui.component;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class RollingAnimationFactory {
	
	public static interface IAnimationFactory {
		Animation createAnimation(DirectionType direction,
				float textWidth, float textHeight);
	}

	private static IAnimationFactory defaultAnimationFactory = new TranslateAnimationFactory();
	private static RollingAnimationFactory instance = new RollingAnimationFactory();
	
	public RollingAnimationFactory() {
	}
	
	/**
	 * The key is ignored, and the single shared translate factory is returned for every key.
	 */
	public IAnimationFactory getAnimationFactory(String key) {
		return defaultAnimationFactory;
	}

	public static RollingAnimationFactory getInstance() {
		return instance;
	}
	
	private static class TranslateAnimationFactory implements IAnimationFactory {
		public TranslateAnimationFactory() {
		}
		
		@Override
		public Animation createAnimation(DirectionType direction,
				float textWidth, float textHeight) {
			switch(direction) {
			case LEFT:
				// The animation starts at x equal to one full parent width, at the right edge, and
				// ends at minus textWidth, so the whole text has passed the left edge.
				return new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 1.0f, 
						Animation.ABSOLUTE, -textWidth, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f);
			case RIGHT:
				return new TranslateAnimation(
						Animation.ABSOLUTE, -textWidth, 
						Animation.RELATIVE_TO_PARENT, 1.0f, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f);
			case DOWN:
				return new TranslateAnimation(
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, -textHeight, 
						Animation.RELATIVE_TO_PARENT, 1.0f);
			// Any direction not listed above lands here. The animation starts one parent height
			// down and ends at minus textHeight, above the top edge.
			default:
				return new TranslateAnimation(
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 1.0f, 
						Animation.ABSOLUTE, -textHeight);
			}
		}
	}
}
