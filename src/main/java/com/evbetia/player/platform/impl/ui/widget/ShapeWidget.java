/*
 * Turns a shape widget's model into an Android background view. updateBackground maps the model's
 * shape id to one builder method, then makes the returned Drawable the background of a new View
 * that is sized to the drawable's bounds and centered in the presenter view. Most builders first
 * derive a drawing rectangle from the model's width and height with getBoundsF. They then trace a
 * Path either directly in that rectangle's pixel space or in a design space of about 0 to 100
 * units, which applyScale later stretches to fit. Directional variants come from transforming one
 * base path with applyDirection or a flip matrix. Each builder ends in createShape or
 * createRectShape, which attach the model's background fill and frame stroke through the shared
 * graphics factory, and then sets the drawable bounds that updateBackground reads.
 */
package com.evbetia.player.platform.impl.ui.widget;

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
import com.evbetia.player.ui.widget.base.ShapeWidgetBase;

/**
 * Relies on inherited members for its model, the presenter view, logging and the viewBridge field
 * that holds the shown view.
 */
public class ShapeWidget extends ShapeWidgetBase {
    /**
     * Rebuilds the shape view from the current model on each call, replacing the previous view
     * rather than updating it.
     */
    @Override
    public void updateBackground() {
        // Runs before any check, so a null id, an unknown id or empty bounds leave the widget with
        // no shape view at all.
        removeView();

        ShapeWidgetModel model = getModel();

        ShapeWidgetModel.ShapeId id = model.getShapeId();
        if (id == null) {
            logError("null shape");
            return;
        }

        Drawable shapeDrawable;
        // Most cases pass keepAspectRatio through, but square, circle, rhombus,
        // ellipseSpeechBubble and crossedOutCircle pass true and always draw inside a centered
        // square; box and square, like oval and circle, share one builder and differ only in that
        // flag.
        boolean aspectRatio = model.keepAspectRatio;
        switch (id) {
            case box:
                shapeDrawable = createBox(aspectRatio);
                break;
            case square:
                shapeDrawable = createBox(true);
                break;
            case triangleUp:
                shapeDrawable = createTriangle(aspectRatio, DirectionType.UP);
                break;
            case triangleDown:
                shapeDrawable = createTriangle(aspectRatio, DirectionType.DOWN);
                break;
            case triangleLeft:
                shapeDrawable = createTriangle(aspectRatio, DirectionType.LEFT);
                break;
            case triangleRight:
                shapeDrawable = createTriangle(aspectRatio, DirectionType.RIGHT);
                break;
            case oval:
                shapeDrawable = createCircle(aspectRatio);
                break;
            case circle:
                shapeDrawable = createCircle(true);
                break;
            case line:
                shapeDrawable = createLine(aspectRatio, DirectionType.RIGHT);
                break;
            case lineLeft:
                shapeDrawable = createLine(aspectRatio, DirectionType.LEFT);
                break;
            case lineTop:
                shapeDrawable = createLine(aspectRatio, DirectionType.UP);
                break;
            case lineBottom:
                shapeDrawable = createLine(aspectRatio, DirectionType.DOWN);
                break;
            case rightArrow:
                shapeDrawable = createArrow(aspectRatio, DirectionType.RIGHT);
                break;
            case leftArrow:
                shapeDrawable = createArrow(aspectRatio, DirectionType.LEFT);
                break;
            case downArrow:
                shapeDrawable = createArrow(aspectRatio, DirectionType.DOWN);
                break;
            case upArrow:
                shapeDrawable = createArrow(aspectRatio, DirectionType.UP);
                break;
            case circarrowleftdown:
                shapeDrawable = createCircArrow(aspectRatio, DirectionType.LEFT);
                break;
            case circarrowrightdown:
                shapeDrawable = createCircArrow(aspectRatio, DirectionType.RIGHT);
                break;
            case thinkSouthEastArrow:
                shapeDrawable = createThinkSouthEastArrow(aspectRatio);
                break;
            case rhombus:
                shapeDrawable = createRhombus(true);
                break;
            case pentagon:
                shapeDrawable = createPentagon(aspectRatio);
                break;
            case hexagon:
                shapeDrawable = createHexagon(aspectRatio);
                break;
            case ellipseSpeechBubble:
                shapeDrawable = createEllipseSpeechBubble(true);
                break;
            case rectangleSpeechBubble:
                shapeDrawable = createRectangleSpeechBubble(aspectRatio);
                break;
            case balloonSpeechBubble:
                shapeDrawable = createBalloonSpeechBubble(aspectRatio);
                break;
            case crossedOutCircle:
                shapeDrawable = createCrossedOutCircle(true);
                break;
            case roundedRectangle:
                shapeDrawable = createRoundedRectangle(aspectRatio);
                break;
            default:
                logError("no shape defined for " + id);
                return;
        }

        // These are the bounds each builder set; with aspect ratio kept they are the centered
        // square, so a 200 by 100 widget yields a 100 by 100 view.
        Rect bounds = shapeDrawable.getBounds();
        // A zero side arises, for example, when a lineBottom widget has height 0, or when
        // getBoundsF collapses a zero-width, nonzero-height model.
        if (bounds.width() == 0 || bounds.height() == 0) {
            // Don't create a view if there is nothing to draw
            return;
        }

        // The presenter view must be a ViewBridge here to supply the Android Context; any other
        // implementation throws ClassCastException.
        View v = new View(((ViewBridge) getPresenterView()).getContext());
        // Only the bounds' width and height are used, so the left and top offsets from getBoundsF
        // are dropped and placement comes from Gravity.CENTER instead.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                bounds.width(),
                bounds.height()
        );
        params.gravity = Gravity.CENTER;
        v.setLayoutParams(params);
        v.setBackground(shapeDrawable);

        // Keeps a handle to the added view in the inherited viewBridge field.
        viewBridge = new ViewBridge(v);
        getPresenterView().addView(viewBridge);
    }

    /**
     * Rectangle filling the getBoundsF area; with aspectRatio true a 300 by 120 model gets left 90
     * and right 210, a 120 by 120 square.
     */
    public Drawable createBox(boolean aspectRatio) {
        Drawable shapeDrawable = createRectShape();
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Same bounds logic as createBox with an OvalShape, so aspectRatio true makes a circle whose
     * diameter is the smaller side.
     */
    public Drawable createCircle(boolean aspectRatio) {
        Drawable shapeDrawable = createShape(new OvalShape());
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * The base triangle has its flat side along the top and its apex at the bottom center, so DOWN
     * needs no transform and the other directions are rotations of it. The repeated start point
     * only returns the outline to (0,0).
     */
    public Drawable createTriangle(boolean aspectRatio, DirectionType dir) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        return createPolygon(new PointF[]{new PointF(0, 0), new PointF(w, 0), new PointF(w / 2f, h), new PointF(0, 0)}, bounds, aspectRatio, dir, model.getBackgroundFill(), model.getFrameStroke());
    }

    /**
     * The base arrow points down in a w by h box: a shaft spanning 30% to 70% of the width runs
     * from the top to 60% of the height, then a full-width head narrows to the tip at (w/2, h).
     * For w = 100 and h = 200 the shaft is x 30..70, y 0..120 and the tip is at (50, 200).
     */
    public Drawable createArrow(boolean aspectRatio, DirectionType dir) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        return createPolygon(new PointF[]{
                new PointF(w * 0.3f, 0f),
                new PointF(w - w * 0.3f, 0f),
                new PointF(w - w * 0.3f, h * 0.6f),
                new PointF(w, h * 0.6f),
                new PointF(w / 2f, h),
                new PointF(0, h * 0.6f),
                new PointF(w * 0.3f, h * 0.6f),
                new PointF(w * 0.3f, 0f),
        },
                bounds,
                aspectRatio,
                dir,
                model.getBackgroundFill(),
                model.getFrameStroke());
    }

    /**
     * Traces a thick curved arrow in pixel space: an outer arc bending around the left, an
     * arrowhead with its tip at (w, 0.71h), and an inner arc back toward the top. The
     * untransformed path is the RIGHT variant.
     */
    public Drawable createCircArrow(boolean aspectRatio, DirectionType dir) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(w * 0.602f, 0f);
        path.lineTo(w * 0.6f, 0f);
        // These angles start at the top of the oval and sweep counterclockwise on screen to its
        // bottom; because the move is not forced, arcTo first adds a straight segment from the
        // current point to the arc start.
        path.arcTo(new RectF(w * 0.15f, 0f, w * 1f, h * 0.78f), -90f, -180f);
        path.lineTo(w * 0.7f, h * 0.78f);
        path.lineTo(w * 0.7f, h);
        path.lineTo(w, h * 0.71f);
        path.lineTo(w * 0.7f, h * 0.42f);
        path.lineTo(w * 0.7f, h * 0.645f);
        path.lineTo(w * 0.56f, h * 0.645f);
        // A start of -270 equals 90, the bottom of the smaller oval, and the positive 180 sweep
        // runs clockwise on screen through its left side to its top, forming the inner edge.
        path.arcTo(new RectF(w * 0.24f, h * 0.125f, w * 0.9f, h * 0.645f), -270f, 180f);
        path.lineTo(w * 0.602f, h * 0.125f);
        path.moveTo(w * 0.602f, 0f);
        path.close();

        // LEFT mirrors horizontally: the scale maps x to -x and the translation adds w, so x
        // becomes w - x and the tip at x = w moves to x = 0.
        if (DirectionType.LEFT.equals(dir)) {
            Matrix flipMatrix = new Matrix();
            flipMatrix.setScale(-1, 1);
            flipMatrix.postTranslate(w, 0);
            path.transform(flipMatrix);
        }

        // The PathShape's standard size equals the bounds size, so pixel-space coordinates map one
        // to one when the drawable is drawn at that size.
        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Uses a design path of about 0 to 100 units: an open shaft segment toward the lower right as
     * its own contour, then a separate closed triangular head. applyScale stretches the measured
     * extent of both contours to w by h.
     */
    public Drawable createThinkSouthEastArrow(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(0.5647693f, 0.27604535f);
        path.lineTo(90.18046f, 85.10874f);
        path.moveTo(97.02966f, 92.41444f);
        path.lineTo(86.63132f, 88.66837f);
        path.lineTo(92.572f, 82.3007f);
        path.lineTo(97.02966f, 92.41444f);
        path.close();

        // Scaling is about the origin with no shift, so the shaft's small start offset of about
        // 0.56 units is scaled along with the path rather than removed.
        applyScale(path, w, h);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    public Drawable createRhombus(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        // Pulls the side vertices in from the bounds edges. The first term centers a square of
        // side min(w, h) when the rectangle is wider than tall, and 14.45% of the width is added
        // on each side. For w = h = 100 the offset is 14.45, giving vertices (14.45,50), (50,0),
        // (85.55,50) and (50,100), so the rhombus is taller than it is wide.
        float offset = (w - Math.min(w, h)) / 2;
        offset += w * 0.1445f;

        Path path = new Path();
        path.moveTo(offset, h / 2f);
        path.lineTo(w / 2f, 0);
        path.lineTo(w - offset, h / 2f);
        path.lineTo(w / 2f, h);
        path.close();

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        bounds = getBoundsF(model.width, model.height, aspectRatio);
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Design-space pentagon with a flat bottom edge and its apex at the top; the coordinates run
     * from about -0.9 to 99.4 across and from -0.9 to 99.5 down.
     */
    public Drawable createPentagon(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(18.229383f, 99.5f);
        path.lineTo(-0.8999977f, 37.46423f);
        path.lineTo(49.25f, -0.9000015f);
        path.lineTo(99.4f, 37.46423f);
        path.lineTo(80.27062f, 99.5f);
        path.close();

        // After the measured extent of about 100.3 by 100.4 units is stretched to w by h, the
        // shape moves a fixed 12 pixels right and 9 down at any widget size. For w = 200 the x
        // scale is about 1.99.
        applyScale(path, w, h, 12f, 9f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Design-space square with its four corners cut at 45 degrees, eight vertices in all, spanning
     * about -0.3 to 98.8 units on both axes.
     */
    public Drawable createHexagon(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(28.714571f, 98.700005f);
        path.lineTo(-0.30000195f, 69.71471f);
        path.lineTo(-0.30000195f, 28.685295f);
        path.lineTo(28.714571f, -0.3000018f);
        path.lineTo(69.78542f, -0.3000018f);
        path.lineTo(98.799995f, 28.685295f);
        path.lineTo(98.799995f, 69.71471f);
        path.lineTo(69.78542f, 98.700005f);
        path.close();

        // Shrinks the target by 2% of the width and 2.4% of the height and uses part of that
        // margin as the shift. For w = h = 200 that gives dw = 4 and dh = 4.8, a target of 196 by
        // 195.2, and a shift of about 2.67 pixels on each axis.
        float dw = w * 0.020f;
        float dh = h * 0.024f;

        applyScale(path, w - dw, h - dh, dw / 1.5f, dh / 1.8f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Cubic curves trace an ellipse-like body in design space, with a tail tipped near (-0.8, 100)
     * at the lower left. The last curve ends on the start point, and the curve whose points all
     * coincide adds no length.
     */
    public Drawable createEllipseSpeechBubble(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(-0.81951725f, 99.999985f);
        path.cubicTo(4.828867f, 88.38786f, 10.477251f, 76.77575f, 16.125635f, 65.16363f);
        path.cubicTo(16.125635f, 65.16363f, 16.125635f, 65.16363f, 16.125635f, 65.16363f);
        path.cubicTo(-3.6867425f, 53.07304f, -7.2905836f, 32.298737f, 7.7998714f, 17.169853f);
        path.cubicTo(22.890327f, 2.0409698f, 51.736443f, -2.4912932f, 74.44154f, 6.6992116f);
        path.cubicTo(97.146645f, 15.889716f, 106.28003f, 35.795227f, 95.54195f, 52.685852f);
        path.cubicTo(84.80386f, 69.57648f, 57.708534f, 77.92445f, 32.94504f, 71.97174f);
        path.cubicTo(21.69019f, 81.31449f, 10.435336f, 90.657234f, -0.81951725f, 99.999985f);

        // Stretched to w by h, then shifted a fixed 55 pixels right with no vertical shift.
        applyScale(path, w, h, 55f, 0f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Relative moves trace a rectangle from (-1,-1) to (99.5, 61.56) design units. Partway along
     * the bottom edge the outline jumps to the tail tip at (0.84, 98.1) and comes back to (15.75,
     * 61.56). The zero-length rLineTo calls leave the outline unchanged.
     */
    public Drawable createRectangleSpeechBubble(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(-0.999999f, -1.0f);
        path.rLineTo(16.75f, 0.0f);
        path.rLineTo(0.0f, 0.0f);
        path.rLineTo(25.125f, 0.0f);
        path.rLineTo(58.625f, 0.0f);
        path.rLineTo(0.0f, 36.49378f);
        path.rLineTo(0.0f, 0.0f);
        path.rLineTo(0.0f, 15.64019f);
        path.rLineTo(0.0f, 10.426792f);
        path.rLineTo(-58.625f, 0.0f);
        path.lineTo(0.8391500f, 98.1f);
        path.rLineTo(14.910849f, -36.539238f);
        path.rLineTo(-16.75f, 0.0f);
        path.rLineTo(0.0f, -10.426792f);
        path.rLineTo(0.0f, -15.64019f);
        path.rLineTo(0.0f, 0.0f);
        path.close();

        // Shrinks the target by 0.98% of the width and 2.3% of the height, then shifts by 1.5
        // times the width margin and half the height margin. For w = 200 and h = 100 this gives dw
        // = 1.96, dh = 2.3 and a shift of (2.94, 1.15).
        float dw = w * 0.0098f;
        float dh = h * 0.023f;

        applyScale(path, w - dw, h - dh, dw * 1.5f, dh / 2f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Builds a thought bubble in design space from three contours: a lobed cloud body that ends on
     * its start point, then two small ellipses at the lower left centered near (4.3, 95.7) and
     * (14.1, 80.2). Each ellipse starts with moveTo, and close applies only to the last contour.
     */
    public Drawable createBalloonSpeechBubble(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(59.806374f, 67.91445f);
        path.cubicTo(55.482456f, 74.05937f, 48.76131f, 78.00726f, 41.2132f, 78.00726f);
        path.cubicTo(33.6025f, 78.00726f, 26.832542f, 73.99364f, 22.512964f, 67.761154f);
        path.cubicTo(10.700873f, 66.30825f, 1.5126901f, 55.143276f, 1.5126901f, 41.585476f);
        path.cubicTo(1.5126901f, 32.119728f, 5.991484f, 23.820366f, 12.715067f, 19.178331f);
        path.cubicTo(15.201622f, 7.603757f, 24.542332f, -1f, 35.68528f, -1.0f);
        path.cubicTo(41.53463f, -1.0f, 46.887356f, 1.3708439f, 51.01269f, 5.297721f);
        path.cubicTo(55.138027f, 1.3708439f, 60.490753f, -1f, 66.3401f, -1f);
        path.cubicTo(79.384674f, -1f, 89.95939f, 10.790919f, 89.95939f, 25.335754f);
        path.cubicTo(89.95939f, 26.00612f, 89.93693f, 26.670635f, 89.89279f, 27.328419f);
        path.cubicTo(89.95939f, 26.00612f, 89.93693f, 26.670635f, 89.89279f, 27.328419f);
        path.cubicTo(94.86059f, 32.156425f, 98f, 39.263836f, 98f, 47.188828f);
        path.cubicTo(98f, 61.73366f, 87.425285f, 73.52458f, 74.380714f, 73.52458f);
        path.cubicTo(68.88114f, 73.52458f, 63.82058f, 71.4288f, 59.806374f, 67.91446f);
        path.cubicTo(59.806374f, 67.91446f, 59.806374f, 67.91446f, 59.806374f, 67.91446f);
        path.cubicTo(59.806374f, 67.91446f, 59.806374f, 67.91445f, 59.806374f, 67.91445f);
        path.moveTo(4.276649f, 99.3f);
        path.cubicTo(7.1908627f, 99.3f, 9.553299f, 97.66934f, 9.553299f, 95.65782f);
        path.cubicTo(9.553299f, 93.6463f, 7.1908617f, 92.01564f, 4.276649f, 92.01564f);
        path.cubicTo(1.3624363f, 92.01564f, -1.0f, 93.6463f, -1.0f, 95.65782f);
        path.cubicTo(-1.0f, 97.66934f, 1.362437f, 99.3f, 4.276649f, 99.3f);
        path.cubicTo(4.276649f, 99.3f, 4.276649f, 99.3f, 4.276649f, 99.3f);
        path.moveTo(14.076142f, 86.972626f);
        path.cubicTo(19.34948f, 86.972626f, 23.624365f, 83.96218f, 23.624365f, 80.248604f);
        path.cubicTo(23.624365f, 76.53503f, 19.34948f, 73.52458f, 14.076142f, 73.52458f);
        path.cubicTo(8.802805f, 73.52458f, 4.527919f, 76.53503f, 4.527919f, 80.248604f);
        path.cubicTo(4.527919f, 83.96218f, 8.802804f, 86.972626f, 14.076142f, 86.972626f);
        path.cubicTo(14.076142f, 86.972626f, 14.076142f, 86.972626f, 14.076142f, 86.972626f);
        path.close();

        // Stretched to w by h, then shifted a fixed 13.5 pixels right and 6 down.
        applyScale(path, w, h, 13.5f, 6f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Design-space crossed-out circle: the first contour is a circle of radius about 50 centered
     * near (49.3, 49.3), traced clockwise on screen.
     */
    public Drawable createCrossedOutCircle(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(14.0490000f, 14.0021000f);
        path.cubicTo(33.5093F, -5.4674f, 65.0907f, -5.4674f, 84.5510f, 14.0021000f);
        path.cubicTo(104.0830f, 33.5377f, 104.0830f, 65.1295000f, 84.5510f, 84.5990f);
        path.cubicTo(65.0907f, 104.0670f, 33.5093f, 104.0670f, 14.0490f, 84.5990f);
        path.cubicTo(-5.4830f, 65.1295f, -5.4830f, 33.5377f, 14.0490f, 14.0021f);
        path.close();
        // This contour and the next are the regions on either side of a diagonal band running from
        // upper left to lower right. They are traced opposite to the outer circle, so with Path's
        // default winding fill they are holes, leaving a ring crossed by the band.
        path.moveTo(28.3839000f, 21.2043f);
        path.lineTo(77.42150f, 70.2552f);
        path.cubicTo(87.60060f, 56.4689f, 86.49300f, 37.0023f, 74.0961f, 24.5308f);
        path.cubicTo(61.63150f, 12.0608f, 42.09950f, 10.9542f, 28.3839000f, 21.2043f);
        path.close();
        path.moveTo(70.2161f, 77.3926f);
        path.lineTo(21.184f, 28.4106f);
        path.cubicTo(11.0008f, 42.1293f, 12.107f, 61.6664f, 24.5053f, 74.0674f);
        path.cubicTo(36.974f, 86.5389f, 56.5074f, 87.6468f, 70.2161f, 77.3926f);
        path.close();

        // Targets 60 pixels more than the bounds on each axis, so the sign is stretched past the
        // drawable bounds, and then shifts it 9 pixels down.
        applyScale(path, w + 60f, h + 60f, 0f, 9f);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Design-space rectangle spanning about -1.13 to 99.67 across and 10.78 to 87.72 down, with
     * only its top-left and bottom-right corners rounded by cubic curves.
     */
    public Drawable createRoundedRectangle(boolean aspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF bounds = getBoundsF(model.width, model.height, aspectRatio);
        float w = bounds.width();
        float h = bounds.height();

        Path path = new Path();
        path.moveTo(8.7137000f, 10.7841000f);
        path.lineTo(99.6700f, 10.784100f);
        path.lineTo(99.6700f, 75.387100f);
        path.cubicTo(99.6700f, 82.196100f, 95.2628000f, 87.7159000f, 89.8262000f, 87.7159f);
        path.lineTo(-1.1300f, 87.7159000f);
        path.lineTo(-1.1300f, 23.112900f);
        path.cubicTo(-1.1300f, 16.303900f, 3.2772f, 10.7841f, 8.7137f, 10.7841f);
        path.close();

        // Uses a large height margin of 24.2% and no vertical shift. Because scaling is about the
        // origin, the top edge keeps its design offset times the scale: for h = 100 the target
        // height is 75.8, the y scale about 0.985, and the top edge near y = 10.6.
        float dw = w * 0.0068f;
        float dh = h * 0.2420f;

        applyScale(path, w - dw, h - dh, dw * 2.2f, 0);

        Drawable shapeDrawable = createShape(new PathShape(path, bounds.width(), bounds.height()));
        shapeDrawable.setBounds(toRect(bounds));
        return shapeDrawable;
    }

    /**
     * Returns the path's current bounding box in a fresh RectF; applyScale uses it to measure the
     * design extent.
     */
    public static RectF getAreaFromPath(Path path) {
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        return rectF;
    }

    /**
     * Same as the five-argument form with no shift.
     */
    public static void applyScale(Path path, float w, float h) {
        applyScale(path, w, h, 0, 0);
    }

    /**
     * Scales the path so its measured bounds become w by h, then moves it by (dw, dh). Scaling is
     * about the origin, not the bounds' corner, so a minimum x of m ends at m times wScale plus
     * dw. A path with zero width or height yields an infinite or NaN factor. For bounds 100.3 wide
     * and w = 200, wScale is about 1.994.
     */
    public static void applyScale(Path path, float w, float h, float dw, float dh) {
        RectF rectF = getAreaFromPath(path);

        float wScale = w / rectF.width();
        float hScale = h / rectF.height();
        Matrix matrix = new Matrix();
        matrix.postScale(wScale, hScale);
        // Applied after the scale, so dw and dh are in output pixels and are not scaled.
        matrix.postTranslate(dw, dh);
        path.transform(matrix);
    }

    public Drawable createLine(boolean aspectRatio, DirectionType dir) {
        Path path = new Path();
        ShapeWidgetModel model = getModel();
        // Uses the full model width by height anchored at the origin, so a line always spans the
        // whole widget.
        RectF boundsF = new RectF(0, 0, model.width, model.height);

        // UP draws a vertical center line, LEFT the bottom-left to top-right diagonal, RIGHT the
        // top-left to bottom-right diagonal, and DOWN (via default) a horizontal center line. For
        // a 100 by 40 widget, DOWN runs from (0,20) to (100,20).
        switch (dir) {
            case UP:
                path.moveTo(boundsF.width() / 2, 0);
                path.lineTo(boundsF.width() / 2, boundsF.height());
                break;
            default:
                path.moveTo(0, boundsF.height() / 2);
                path.lineTo(boundsF.width(), boundsF.height() / 2);
                break;
            case LEFT:
                path.moveTo(0, boundsF.height());
                path.lineTo(boundsF.width(), 0);
                break;
            case RIGHT:
                path.moveTo(0, 0);
                path.lineTo(boundsF.width(), boundsF.height());
                break;
        }
        // Closing a two-point contour adds the segment back to the start, so the outline is the
        // same line traced both ways.
        path.close();

        Drawable shapeDrawable = createShape(new PathShape(path, boundsF.width(), boundsF.height()));
        shapeDrawable.setBounds(toRect(boundsF));
        return shapeDrawable;
    }

    /**
     * Needs at least one point, since points[0] is read unchecked. Points are joined in order and
     * closed, so repeating the first point at the end, as the triangle and arrow do, adds only a
     * zero-length segment. Coordinates are expected in boundsF's size from an origin of (0,0),
     * because PathShape is given that width and height.
     */
    public Drawable createPolygon(PointF[] points, RectF boundsF, boolean aspectRatio, DirectionType dir, IFillData fill, IStrokeData stroke) {
        Path path = new Path();
        PointF startPoint = points[0];
        path.moveTo(startPoint.x, startPoint.y);
        for (int i = 1; i < points.length; i++) {
            PointF point = points[i];
            path.lineTo(point.x, point.y);
        }
        path.close();

        // A null direction leaves the path as built, and DOWN is also left unchanged inside
        // applyDirection.
        if (dir != null) {
            applyDirection(path, boundsF, dir);
        }

        Drawable shapeDrawable = createShape(new PathShape(path, boundsF.width(), boundsF.height()));
        shapeDrawable.setBounds(toRect(boundsF));
        return shapeDrawable;
    }

    /**
     * Turns a downward-pointing path in a w by h box toward the requested direction while keeping
     * it inside that box. UP rotates 180 degrees and shifts by (w, h), mapping (x, y) to (w - x, h
     * - y). RIGHT and LEFT rotate a quarter turn and then rescale by w/h and h/w, because the
     * rotated shape would be h wide and w tall. Any other value, DOWN included, gives the
     * identity.
     */
    public static void applyDirection(Path path, RectF boundsF, DirectionType dir) {
        float w, h, scaleX, scaleY, dw, dh, rotateDeg;
        w = boundsF.width();
        h = boundsF.height();
        scaleX = scaleY = 1;
        dw = dh = rotateDeg = 0;
        switch (dir) {
            case RIGHT:
                // RIGHT maps (x, y) to (y·w/h, h - x·h/w), so for w = 100 and h = 50 the apex (50,
                // 50) lands at (100, 25). LEFT maps (x, y) to (w - y·w/h, x·h/w), putting that
                // apex at (0, 25).
                scaleX = w / h;
                scaleY = h / w;
                dh = h;
                rotateDeg = -90;
                break;
            case LEFT:
                scaleX = w / h;
                scaleY = h / w;
                dw = w;
                rotateDeg = 90;
                break;
            default:
                break;
            case UP:
                dw = w;
                dh = h;
                rotateDeg = 180;
                break;
        }

        Matrix matrix = new Matrix();
        // setRotate replaces any earlier matrix content and rotates about the origin; the scale
        // and shift are post-applied, so the shift is in final pixels.
        matrix.setRotate(rotateDeg);
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dw, dh);
        path.transform(matrix);
    }

    /**
     * Returns the full width by height rectangle at the origin or, with aspectRatio, the largest
     * centered square inside it. 250 by 100 gives left 75 and right 175; 100 by 250 gives top 75
     * and bottom 175; equal sides are left unchanged.
     */
    public static RectF getBoundsF(float width, float height, boolean aspectRatio) {
        RectF boundsF = new RectF(0, 0, width, height);
        if (aspectRatio) {
            if (width > height && width != 0 && height != 0) {
                boundsF.left = boundsF.top = (width - height) / 2;
                boundsF.right = width - boundsF.left;
                boundsF.top = 0;
                boundsF.bottom = height;
            } else if (width < height) {
                boundsF.top = (height - width) / 2;
                boundsF.bottom = height - boundsF.top;
            }
        }
        return boundsF;
    }

    /**
     * Rounds each edge separately, so left 0.5 and right 10.4 become 1 and 10, a width of 9, even
     * though the float width rounds to 10.
     */
    public static Rect toRect(RectF boundsF) {
        return new Rect(Math.round(boundsF.left), Math.round(boundsF.top), Math.round(boundsF.right), Math.round(boundsF.bottom));
    }


    /**
     * Makes a rectangle background carrying the model's current background fill and frame stroke
     * through the shared factory instance.
     */
    public final Drawable createRectShape() {
        return AndroidGraphicsFactory.instance.createShapeBackground(
                new RectShape(),
                getModel().getBackgroundFill(),
                getModel().getFrameStroke()
        );
    }

    /**
     * Same as createRectShape for any Shape; every path-based builder passes its PathShape through
     * here, so fill and stroke come from the model at call time.
     */
    public final Drawable createShape(Shape shape) {
        return AndroidGraphicsFactory.instance.createShapeBackground(
                shape,
                getModel().getBackgroundFill(),
                getModel().getFrameStroke()
        );
    }
}
