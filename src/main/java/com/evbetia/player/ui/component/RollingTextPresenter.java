/*
 * Builds one of three rolling text pipelines, pairing a renderer with the view that drives it:
 * OPENGL uses a GLRenderView, while BITMAP and DRAW use a SurfaceRenderView. The same pair fills
 * view, rendererView and renderer. The presenter forwards text updates to the renderer and pause,
 * resume and terminate to the view. The layout size is the target size times a scale, recomputed
 * from the stored target on each rescale.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.ui.component.render.GLRenderView;
import com.evbetia.player.ui.component.render.IRendererView;
import com.evbetia.player.ui.component.render.SurfaceRenderView;
import com.evbetia.player.ui.component.render.rollingtext.RollingTextBitmapRenderer;
import com.evbetia.player.ui.component.render.rollingtext.RollingTextDrawRenderer;
import com.evbetia.player.ui.component.render.rollingtext.RollingTextGLRenderer;
import com.evbetia.player.ui.component.render.rollingtext.RollingTextRendererBase;

public class RollingTextPresenter implements IRollingTextPresenter {
	public enum RendererType {
		DRAW,
		BITMAP,
		OPENGL
	}

	View view;

	IRendererView rendererView;

	RollingTextRendererBase renderer;

	boolean terminated = false;

	float targetViewWidth;

	float targetViewHeight;

	/**
	 * viewWidth and viewHeight reach the renderer unscaled; only the layout size is scaled.
	 */
	public RollingTextPresenter(Context context, RendererType rendererType, CharSequence text, float viewWidth, float viewHeight,PointF scale, ViewGroup.MarginLayoutParams layoutParams, boolean isHorizontal, boolean isPositiveDirection, float speed) {
		this.targetViewWidth = viewWidth;
		this.targetViewHeight = viewHeight;
		switch (rendererType) {
		case OPENGL:
			RollingTextGLRenderer glRenderer = new RollingTextGLRenderer(text, viewWidth, viewHeight, isHorizontal, isPositiveDirection, speed);
		    GLRenderView glSurfaceView = new GLRenderView(context, glRenderer);
		    this.view = glSurfaceView;
	        this.rendererView = glSurfaceView;
	        this.renderer = glRenderer;
			break;
		case BITMAP:
			RollingTextBitmapRenderer bitmapRenderer = new RollingTextBitmapRenderer(text, viewWidth, viewHeight, isHorizontal, isPositiveDirection, speed);
			SurfaceRenderView bmSurfaceView = new SurfaceRenderView(context, bitmapRenderer);
		    this.view = bmSurfaceView;
	        this.rendererView = bmSurfaceView;
	        this.renderer = bitmapRenderer;
			break;
		case DRAW:
			RollingTextDrawRenderer drawRenderer = new RollingTextDrawRenderer(text, viewWidth, viewHeight, isHorizontal, isPositiveDirection, speed);
			SurfaceRenderView drawSurfaceView = new SurfaceRenderView(context, drawRenderer);
		    this.view = drawSurfaceView;
	        this.rendererView = drawSurfaceView;
	        this.renderer = drawRenderer;
			break;
		default:
		}

		// Example: a 200x50 target with scale 1.5x2 is laid out at 300x100.
		layoutParams.width = Math.round(scale.x * viewWidth);
		layoutParams.height = Math.round(scale.y * viewHeight);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Text goes straight to the renderer with no buffering here; how and when it appears is up to
	 * the renderer.
	 */
	@Override
	public void updateText(CharSequence text) {
		renderer.updateText(text);
	}

	/**
	 * Scales from the stored target rather than the current size, so two calls with 2 give 400 for
	 * a 200 target, not 800. Has no effect after terminate.
	 */
	@Override
	public void updateScale(float scaleX, float scaleY) {
		if (!terminated && view != null) {
			ViewGroup.LayoutParams p = view.getLayoutParams();
			p.width = Math.round(targetViewWidth * scaleX);
			p.height = Math.round(targetViewHeight * scaleY);
			view.setLayoutParams(p);
		}
	}

	public RollingTextRendererBase getRenderer() {
		return renderer;
	}

	@Override
	public View getView() {
		return view;
	}

	public float getTargetViewWidth() {
		return targetViewWidth;
	}

	public float getTargetViewHeight() {
		return targetViewHeight;
	}

	/**
	 * Runs only once; the renderer view is terminated before the view is removed from its parent.
	 */
	@Override
	public void terminate() {
		if (!terminated) {
			terminated = true;
		if (rendererView != null) {
			rendererView.terminate();
		}
		if (view != null && view.getParent() != null) {
			ViewGroup parent = (ViewGroup)view.getParent();
			parent.removeView(view);
		}
		}
	}

	@Override
	public void resume() {
		rendererView.resume();
	}

	@Override
	public void pause() {
		rendererView.pause();
	}
}
