/*
 * Builds a background drawable for a shape widget from its model's shape id, size, aspect-ratio
 * flag, fill and stroke, and shows it in a child view centered in the presenter view.
 * updateBackground picks a builder per shape, and each builder sizes its drawable with getBoundsF
 * and draws in that rectangle's local w-by-h space. Triangles and arrows are drawn pointing down,
 * and applyDirection turns them for other directions; the curved arrow is mirrored for LEFT
 * instead.
 */
package com.evbetia.player.ui.widget;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ShapeWidget extends WidgetBase<ShapeWidgetModel> {

    @Override
    protected void updateBackground() {
        ShapeWidgetModel model = getModel();
        ShapeWidgetModel.ShapeId shapeId = model.getShapeId();
        if(shapeId==null) {
            logError("null shape");
            return;
        }
        // keepAR shrinks the longer side to the shorter in getBoundsF; square and circle force it
        // on, so a 200x100 model still gives a 100x100 shape.
        boolean keepAR = model.keepAspectRatio;
        Drawable shape;
        switch (shapeId) {
            case triangleUp: shape=createTriangle(keepAR, DirectionType.UP); break;
            case triangleDown: shape=createTriangle(keepAR, DirectionType.DOWN); break;
            case triangleLeft: shape=createTriangle(keepAR, DirectionType.LEFT); break;
            case triangleRight: shape=createTriangle(keepAR, DirectionType.RIGHT); break;
            case box: shape=createBox(keepAR); break;
            case square: shape=createBox(true); break;
            case oval: shape=createCircle(model.keepAspectRatio); break;
            case circle: shape=createCircle(true); break;
            case line: shape=createLine(keepAR, DirectionType.RIGHT); break;
            case lineLeft: shape=createLine(keepAR, DirectionType.LEFT); break;
            case lineTop: shape=createLine(keepAR, DirectionType.UP); break;
            case lineBottom: shape=createLine(keepAR, DirectionType.DOWN); break;
            case rightArrow: shape=createArrow(keepAR, DirectionType.RIGHT); break;
            case leftArrow: shape=createArrow(keepAR, DirectionType.LEFT); break;
            case downArrow: shape=createArrow(keepAR, DirectionType.DOWN); break;
            case upArrow: shape=createArrow(keepAR, DirectionType.UP); break;
            case circarrowleftdown: shape=createCircArrow(keepAR, DirectionType.LEFT); break;
            case circarrowrightdown: shape=createCircArrow(keepAR, DirectionType.RIGHT); break;
            default: logError("no shape defined for "+shapeId); return;
        }
        // A zero side skips adding a view, for example a zero model size, or width 0 with keepAR,
        // where top and bottom both meet at height/2.
        Rect bounds = shape.getBounds();
        if(bounds.width()==0 || bounds.height()==0)
            return;

        // The presenter view must be a ViewBridge to supply a Context. Only the bounds' width and
        // height size this view, and Gravity.CENTER positions it.
        View shapeView = new View( ((ViewBridge)getPresenterView()).getContext() );
        FrameLayout.LayoutParams shapeViewLayoutParams = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        shapeViewLayoutParams.gravity=Gravity.CENTER;
        shapeView.setLayoutParams(shapeViewLayoutParams);
        shapeView.setBackground(shape);
        getPresenterView().addView(new ViewBridge(shapeView));
    }

    public Drawable createBox(boolean keepAspectRatio) {
        Drawable result = createRectShape();
        ShapeWidgetModel model = getModel();
        // With keepAspectRatio a 300x100 model gives Rect(100, 0, 200, 100).
        result.setBounds( toRect(getBoundsF(model.width, model.height, keepAspectRatio)) );
        return result;
    }

    public Drawable createCircle(boolean keepAspectRatio) {
        Drawable result = createShape(new OvalShape());
        ShapeWidgetModel model = getModel();
        result.setBounds( toRect(getBoundsF(model.width, model.height, keepAspectRatio)) );
        return result;
    }

    public Drawable createTriangle(boolean keepAspectRatio, DirectionType direction) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width();
        float h = boundsF.height();
        // The base lies on the top edge and the apex is at (w/2, h), so the unrotated triangle
        // points down.
        return createPolygon(new PointF[] { new PointF(0, 0), new PointF(w, 0), new PointF(w / 2, h), new PointF(0, 0) }, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
    }

    public Drawable createArrow(boolean keepAspectRatio, DirectionType direction) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width();
        float h = boundsF.height();
        // The shaft spans x 0.3w to 0.7w from the top down to 0.6h, where the head widens to full
        // width and ends at (w/2, h); with w=h=100 the shaft is x 30..70 and the head starts at y
        // 60.
        float wlb = w * 0.3f;
        float wrb = w - wlb;
        float hb = h * 0.6f; // bottom height
        return createPolygon(new PointF[] { new PointF(wlb, 0), new PointF(wrb, 0), new PointF(wrb, hb), new PointF(w, hb),
                new PointF(w/2, h), new PointF(0, hb), new PointF(wlb, hb), new PointF(wlb, 0) }, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
    }

    public Drawable createCircArrow(boolean keepAspectRatio, DirectionType direction) {

        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width();
        float h = boundsF.height();

        // The path is a band that starts near the top, curves around the left side and ends in an
        // arrowhead pointing right at about 0.71h.
        Path p = new Path();
        p.moveTo(0.602f*w, 0);
        p.lineTo(0.6f*w, 0);
        // The sweep of -180 from the top (-90 degrees) runs counterclockwise through the oval's
        // left side to its bottom at 0.78h, which forms the band's outer edge.
        p.arcTo(new RectF(0.15f*w, 0f, 1.0f*w, 0.78f*h), -90, -180); // outer arc
        p.lineTo(0.7f*w, 0.78f*h);

        // arrow head
        p.lineTo(0.7f*w, 1*h); // arrow bottom
        p.lineTo(1*w, 0.71f*h); // arrow tip
        p.lineTo(0.7f*w, 0.42f*h); // arrow top

        p.lineTo(0.7f*w, 0.645f*h);

        // inside line
        p.lineTo(0.56f*w, 0.645f*h);
        // -270 is the bottom of the inner oval at 0.645h, and the sweep of +180 runs back through
        // the left side to its top at 0.125h, which forms the inner edge.
        p.arcTo(new RectF(0.24f*w, 0.125f*h, 0.9f*w, 0.645f*h), -270, 180); // return to start

        p.lineTo(0.602f*w, 0.125f*h);

        p.moveTo(0.602f*w, 0);
        p.close();

        // Only LEFT changes the path. Scale -1 followed by a translate of w maps x to w - x, so
        // the tip at x = w moves to x = 0.
        if (DirectionType.LEFT.equals(direction)) {

            // mirror horizontally
            Matrix matrix = new Matrix();
            matrix.setScale(-1, 1);
            matrix.postTranslate(w, 0);
            p.transform(matrix);
        }

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds( toRect(boundsF) );
        return result;
    }

    public Drawable createLine(boolean keepAspectRatio, DirectionType direction) {
        Path p = new Path();
        ShapeWidgetModel model = getModel();
        // keepAspectRatio is not consulted. RIGHT draws top-left to bottom-right, LEFT bottom-left
        // to top-right, UP a vertical centre line, and DOWN or any other value a horizontal one.
        RectF boundsF = new RectF(0, 0, model.width, model.height);
        switch (direction) {
            case RIGHT: p.moveTo(0, 0); p.lineTo(boundsF.width(), boundsF.height()); break;
            case LEFT: p.moveTo(0, boundsF.height()); p.lineTo(boundsF.width(), 0); break;
            case UP: p.moveTo(boundsF.width()/2, 0); p.lineTo(boundsF.width()/2, boundsF.height()); break;
            case DOWN: default: p.moveTo(0, boundsF.height()/2); p.lineTo(boundsF.width(), boundsF.height()/2); break;
        }
        p.close();
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds( toRect(boundsF) );
        return result;
    }

    /**
     * points[0] is read unconditionally, so the array needs at least one point. The path is
     * closed, then rotated unless direction is null.
     */
    public Drawable createPolygon(PointF points[], RectF boundsF, boolean keepAspectRatio, DirectionType direction, IFillData fill, IStrokeData stroke) {
        Path p = new Path();
        PointF pf = points[0];
        p.moveTo(pf.x, pf.y);
        for (int i = 1; i < points.length; i++) {
            PointF pt = points[i];
            p.lineTo(pt.x, pt.y);
        }
        p.close();
        if(direction!=null)
            applyDirection(p, boundsF, direction);

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds( toRect(boundsF) );
        return result;
    }

    /**
     * Rotates about the origin, rescales and shifts back into the w-by-h box. For LEFT with w=200
     * and h=100, the apex (100, 100) rotates to (-100, 100), scales to (-200, 50) and moves to (0,
     * 50). UP maps (x, y) to (w - x, h - y).
     */
    private static void applyDirection(Path p, RectF boundsF, DirectionType direction) {
        float w = boundsF.width();
        float h = boundsF.height();
        float angle = 0;
        float sx = 1;
        float sy = 1;
        float moveX = 0;
        float moveY = 0;
        switch (direction) {
            case UP:
                angle = 180;
                moveX = w;
                moveY = h;
                break;
            case LEFT:
                angle = 90;
                moveX = w;
                // A quarter turn leaves the path h wide and w tall, so scaling by w/h and h/w
                // restores w by h.
                sx=w/h;
                sy=h/w;
                break;
            case RIGHT:
                angle = -90;
                moveY = h;
                sx=w/h;
                sy=h/w;
                break;
            case DOWN:
            default: break;
        }
        // rotate
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        // scale after rotation
        matrix.postScale(sx, sy); // deform to correct size
        // move to the same place
        matrix.postTranslate(moveX, moveY);
        p.transform(matrix);
    }

    /**
     * With keepAspectRatio a 200x100 rectangle becomes (50, 0, 150, 100) and a 100x200 one becomes
     * (0, 50, 100, 150). Equal sides, or a width above a zero height, keep the full rectangle.
     */
    public static RectF getBoundsF(float width, float height, boolean keepAspectRatio) {
        RectF bounds = new RectF(0, 0, width, height);
        if(keepAspectRatio) {
            if(width>height && width!=0 && height!=0) {
                bounds.left = (width-height)/2f;
                bounds.right = width - bounds.left;
                bounds.top = 0;
                bounds.bottom = height;
            } else if(width<height) {
                bounds.top = (height-width)/2f;
                bounds.bottom = height - bounds.top;
            }
        }
        return bounds;
    }

    public static Rect toRect(RectF rectf) {
        // Each edge rounds half up, so 101x100 with keepAspectRatio gives left 0.5 to 1 and right
        // 100.5 to 101, which keeps the width at 100.
        return new Rect(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right), Math.round(rectf.bottom));
    }


    private Drawable createRectShape() {
        return AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), getModel().getBackgroundFill(), getModel().getFrameStroke());
    }
    private Drawable createShape(Shape shape) {
        return AndroidGraphicsFactory.instance.createShapeBackground(shape, getModel().getBackgroundFill(), getModel().getFrameStroke());
    }

}
