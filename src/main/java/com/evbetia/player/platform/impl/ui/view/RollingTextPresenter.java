package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.GLRenderView;
import com.evbetia.player.platform.impl.ui.view.render.IRendererView;
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextBitmapRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextDrawRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextGLRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRendererBase;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

/**
 * Shows rolling text drawn by one of three renderers, chosen by RendererType, each hosted in a
 * render view. That view fills a FrameLayout container, and the container's ViewBridge is what
 * callers place in the screen. Scale changes resize the container and render view to the scaled
 * size and shrink the container by the inverse factor, so drawing happens at device resolution
 * while the visible size stays at the target. Pause, resume and terminate go to the render view;
 * terminate also removes the container from its parent.
 */
public class RollingTextPresenter implements IRollingTextPresenter {

	public enum RendererType {
		DRAW,
		BITMAP,
		OPENGL
	}

	RollingTextRendererBase renderer;

	View displayView;
	IRendererView rendererView;
	FrameLayout containerView;
	ViewBridge viewBridge;

	boolean terminated = false;
	float targetViewWidth;
	float targetViewHeight;


	final PointF scale;

	/**
	 * Create rolling text view drawn by a renderer of the given type.
	 *
	 * @param text                rolling text.
	 * @param width               output image width
	 * @param height              output image height
	 * @param horizontal          if true, the text will move horizontally, otherwise vertically.
	 * @param isPositiveDirection direction of the text movement
	 * @param speed               speed modification factor
	 */
	public RollingTextPresenter(IView contextView,
								RendererType rendererType,
								CharSequence text,
								float width,
								float height,
								PointF scale,
								ViewGroup.MarginLayoutParams layoutParams,
								boolean horizontal, boolean isPositiveDirection, float speed) {

		Context context = ((ViewBridge)contextView).getContext();

		this.targetViewWidth = width;
		this.targetViewHeight = height;
		this.scale = scale;

		switch(rendererType) {
			case OPENGL:
				RollingTextGLRenderer glRenderer = new RollingTextGLRenderer(text, width, height,horizontal,isPositiveDirection,speed);
				GLRenderView glRenderView = new GLRenderView(context, glRenderer) {
					@Override
					protected void onRenderError(CharSequence message, String where, Throwable ex) {
						// Render errors are reported only when notifications are enabled, and then
						// shown as a text view added to the context view if that view is a
						// container.
						if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
							super.onRenderError(message, where, ex);
							if (contextView instanceof IContainerView) {
								ITextView view = Platform.UI.createUITextView(contextView);
								view.setContent(message);
								((IContainerView) contextView).addView(view);
							}
						}
					}
				};
				this.displayView = glRenderView;
				this.rendererView = glRenderView;
				renderer = glRenderer;
				break;
			case BITMAP:
				RollingTextBitmapRenderer bitmapRenderer = new RollingTextBitmapRenderer(text, width, height,horizontal,isPositiveDirection,speed);
				SurfaceRenderView surfaceRenderView = new SurfaceRenderView(context, bitmapRenderer);
				this.displayView = surfaceRenderView;
				this.rendererView = surfaceRenderView;
				renderer = bitmapRenderer;
				break;
			case DRAW:
				RollingTextDrawRenderer drawRenderer = new RollingTextDrawRenderer(text, width, height,horizontal,isPositiveDirection,speed);
				SurfaceRenderView drawSurfaceView = new SurfaceRenderView(context, drawRenderer);
				this.displayView = drawSurfaceView;
				this.rendererView = drawSurfaceView;
				renderer = drawRenderer;
				break;
		}

		containerView = new FrameLayout(context);
		// A pivot at the top-left keeps the scaled container anchored at its layout position
		// rather than at its centre.
		containerView.setPivotX(0);
		containerView.setPivotY(0);

		containerView.setLayoutParams(layoutParams);

		viewBridge = new ViewBridge(containerView);

		FrameLayout.LayoutParams displayLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		displayLp.gravity = Gravity.NO_GRAVITY;

		displayView.setLayoutParams(displayLp);
		containerView.addView(displayView);

		updateViewScale();

	}

	/**
	 * For a target width of 300 and scale.x of 2, the layout width becomes 600 and scaleX 0.5, so
	 * the renderer gets 600 pixels that occupy 300 units on screen.
	 */
	void updateViewScale() {

		ViewGroup.LayoutParams lp = containerView.getLayoutParams();
		lp.width = Math.round(targetViewWidth * scale.x);
		lp.height = Math.round(targetViewHeight * scale.y);
		containerView.setScaleX(1.0f / scale.x);
		containerView.setScaleY(1.0f / scale.y);
		containerView.setLayoutParams(lp);

		// The render view gets the same pixel size as the container, so the renderer's surface
		// matches the unscaled area.
		ViewGroup.LayoutParams displayLp = displayView.getLayoutParams();
		displayLp.width = Math.round(targetViewWidth * scale.x);
		displayLp.height = Math.round(targetViewHeight * scale.y);
		displayView.setLayoutParams(displayLp);

	}

	@Override
	public void updateText(CharSequence text) {
		renderer.updateText(text);
	}

	@Override
	public void updateScale(float x, float y) {
		// Updates the PointF passed to the constructor in place, so the new factors are kept even
		// after terminate, when no resize is applied.
		this.scale.set(x, y);
		if (!terminated && containerView != null) {
			updateViewScale();
		}
	}

	@Override
	public IView getView() {
		return viewBridge;
	}

	@Override
	public void terminate() {
		if (!terminated) {
			terminated = true;
			if (rendererView != null) {
				rendererView.terminate();
			}
			// Detaching from the parent lets the presenter remove its own view without the caller
			// having to do it.
			if(containerView != null && containerView.getParent() != null) {
				ViewGroup viewGroup = (ViewGroup)containerView.getParent();
				viewGroup.removeView(containerView);
			}
		}
	}

	@Override
	public void resume() {
		// Unlike updateScale, these calls are passed on even after terminate.
		rendererView.resume();
	}

	@Override
	public void pause() {
		rendererView.pause();
	}

}
