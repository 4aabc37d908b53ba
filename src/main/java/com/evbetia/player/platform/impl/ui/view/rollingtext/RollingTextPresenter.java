/*
 * Builds a scaled on-screen rolling-text display by pairing a text renderer with a matching render
 * view and wrapping that view in a container. The constructor picks the renderer and view through
 * createRendererView and createRender, which store them in the shared fields. It then nests the
 * view in the container and sizes both in updateViewScale. Text updates go to the renderer, while
 * pause, resume and terminate go to the render view. terminate also detaches the container, and
 * later scale changes then stop touching the views.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.IRenderer;
import com.evbetia.player.platform.impl.ui.view.render.IRendererView;
import com.evbetia.player.platform.impl.ui.view.render.RenderViewFactory;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextBitmapRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextDrawRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextGLRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderFactory;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

import java.util.function.Function;

public class RollingTextPresenter implements IRollingTextPresenter
{

    public ViewBridge viewBridge;

    public IRenderer.ITextRenderer renderer;

    public View displayView;
    public IRendererView rendererView;
    public FrameLayout containerView;
    /**
     * The same PointF object passed in the render params, so updateScale also changes the caller's
     * params.scale.
     */
    public final PointF scale;
    public float targetViewHeight;
    public float targetViewWidth;
    public boolean terminated = false;

    public RollingTextPresenter(IView parent, RollingTextRenderParams params)
    {
        // The parent must be a ViewBridge; its Context is used to build the container.
        final Context context = ((ViewBridge)parent).getContext();

        this.scale = params.scale;
        targetViewWidth = params.targetViewWidth;
        targetViewHeight = params.targetViewHeight;

        // Must run before the container is built, because it fills displayView, which is added to
        // the container below.
        createRendererView(parent, params);

        containerView = new FrameLayout(context);
        // A top-left pivot makes the inverse scaling in updateViewScale shrink toward the top-left
        // corner, so the container keeps its layout position.
        containerView.setPivotX(0.0f);
        containerView.setPivotY(0.0f);
        containerView.setLayoutParams(params.layoutParams);
        // getView returns this bridge, so callers receive the container rather than the render
        // view itself.
        this.viewBridge = new ViewBridge(containerView);

        FrameLayout.LayoutParams displayViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        displayViewLayoutParams.gravity = Gravity.NO_GRAVITY;
        displayView.setLayoutParams(displayViewLayoutParams);
        containerView.addView(displayView);

        updateViewScale();
    }

    /**
     * Chooses the renderer kind (bitmap, draw or GL) and the view kind (texture, surface or GL)
     * from renderType. Every renderType not listed falls to the GL pair.
     */
    public final IRenderer.ITextRenderer createRendererView(IView parent, RollingTextRenderParams renderParams) {

        final RollingTextRenderFactory renderFactory = new RollingTextRenderFactory();
        final RenderViewFactory viewFactory = new RenderViewFactory(parent);
        switch (renderParams.renderType){
            case BITMAP_TEXTURE:{
                return createRender(
                        (RollingTextBitmapRenderer renderer) -> viewFactory.createTextureView(renderer),
                        (RollingTextRenderParams params) -> renderFactory.createBitmapRenderer(params),
                        renderParams
                );
            }
            case BITMAP_SURFACE:{
                return createRender(
                        (RollingTextBitmapRenderer renderer) -> viewFactory.createSurfaceView(renderer),
                        (RollingTextRenderParams params) -> renderFactory.createBitmapRenderer(params),
                        renderParams
                );
            }
            case DRAW_TEXTURE:{
                return createRender(
                        (RollingTextDrawRenderer renderer) -> viewFactory.createTextureView(renderer),
                        (RollingTextRenderParams params) -> renderFactory.createDrawRenderer(params),
                        renderParams
                );
            }
            case DRAW_SURFACE:{
                return createRender(
                        (RollingTextDrawRenderer renderer) -> viewFactory.createSurfaceView(renderer),
                        (RollingTextRenderParams params) -> renderFactory.createDrawRenderer(params),
                        renderParams
                );
            }
            default:{
                return createRender(
                        (RollingTextGLRenderer renderer) -> viewFactory.createGLView(renderer),
                        (RollingTextRenderParams params) -> renderFactory.createGlRenderer(params),
                        renderParams
                );
            }
        }
    }

    /**
     * Creates the renderer from the params first and then builds the view around that renderer.
     * The generic bounds make the single view object usable both as a View (displayView) and as an
     * IRendererView (rendererView).
     */
    public final <RenderType extends IRenderer.ITextRenderer, ViewType extends View & IRendererView> RenderType createRender(
            Function<RenderType, ViewType> viewFactoryFunc,
            Function<RollingTextRenderParams, RenderType> renderFactoryFunc,
            RollingTextRenderParams renderParams){

        final RenderType renderer = renderFactoryFunc.apply(renderParams);
        final ViewType view = viewFactoryFunc.apply(renderer);

        this.renderer = renderer;
        this.displayView = view;
        this.rendererView = view;

        return renderer;
    }

    /**
     * Lays out the container and the content at target size times scale, then scales the container
     * back down by 1/scale. The content therefore renders at the scaled pixel size but appears at
     * the target size. For example, a target of 100x50 with scale (2, 2) gives 200x100 layout
     * params and a view scale of 0.5, so it shows as 100x50. Both views must already have layout
     * params, which the constructor assigns.
     */
    public void updateViewScale()
    {
        ViewGroup.LayoutParams containerLayoutParams = containerView.getLayoutParams();
        containerLayoutParams.width = Math.round(targetViewWidth * scale.x);
        containerLayoutParams.height = Math.round(targetViewHeight * scale.y);

        containerView.setScaleX(1 / scale.x);
        containerView.setScaleY(1 / scale.y);
        containerView.setLayoutParams(containerLayoutParams);

        ViewGroup.LayoutParams contentLayoutParams = displayView.getLayoutParams();
        contentLayoutParams.width = Math.round(targetViewWidth * scale.x);
        contentLayoutParams.height = Math.round(targetViewHeight * scale.y);

        displayView.setLayoutParams(contentLayoutParams);
    }

    @Override
    public void updateText(CharSequence content)
    {
        renderer.updateText(content);
    }

    @Override
    public void updateScale(float scaleX, float scaleY)
    {
        // The scale is stored even after terminate, but views are only resized while the presenter
        // is live.
        this.scale.set(scaleX, scaleY);
        if (!terminated && containerView != null)
        {
            updateViewScale();
        }
    }

    @Override
    public IView getView()
    {
        return viewBridge;
    }

    @Override
    public void terminate()
    {
        // The flag makes repeat calls do nothing, so the render view is terminated and the
        // container removed at most once.
        if (!terminated)
        {
            terminated = true;
            if(rendererView != null) rendererView.terminate();

            // Removing the container from its parent takes the render view off screen along with
            // it.
            if (containerView != null && containerView.getParent() != null)
            {
                ((ViewGroup) (containerView.getParent())).removeView(containerView);
            }
        }
    }

    @Override
    public void resume()
    {
        rendererView.resume();
    }

    @Override
    public void pause()
    {
        rendererView.pause();
    }


}
