/*
 * Lays out a social image from up to three children, read in order as photo, user picture and user
 * label. On the first item update that finds children, the label's text view is moved into a new
 * frame sized to the text height, and that frame is added to the presenter view. Each layout pass
 * then aligns the photo away from the user picture and places the label frame directly above the
 * picture.
 */
package com.evbetia.player.ui.widget;

import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ContainerWidget;

public class SocialImageWidget extends ContainerWidget<SocialImage> {

    WebImageWidget photo;
    WebImageWidget userpic;

    TextWidget userLabel;
    TextView labelView;
    FrameLayout labelFrame;

    @Override
    protected void initMargins(IContainerView view) {
        // nothing to adjust
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends SocialImage> updateInfo) {
        super.updateItemView(updateInfo);

        // photo works as a done flag, so setup runs once; with no children, setup waits for a
        // later update.
        if(photo != null || getChildren().size() < 1) {
            return;
        }

        photo = (WebImageWidget) getChildren().get(0);
        if (getChildren().size() > 1) {
            userpic = (WebImageWidget) getChildren().get(1);
        }
        if (getChildren().size() > 2) {
            userLabel = (TextWidget) getChildren().get(2);
        }

        // The label frame exists only when both a picture and a label are present, and
        // updateLayout checks the same pair.
        if (userpic != null && userLabel != null) {
            labelView = (TextView) PlatformImpl.convertView(userLabel.getTextView());
            userLabel.getTextView().removeFromParent();
            userLabel.getView().removeFromParent();
            labelFrame = new FrameLayout(labelView.getContext());
            labelFrame.setId(102);

            FrameLayout.LayoutParams labelFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            labelFrameParams.setMargins(userLabel.getModel().intLeft(), 0, 0, 0);
            labelFrame.setLayoutParams(labelFrameParams);
            labelFrame.setPadding(0, 0, 0, 0);

            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(getModel().intWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(0, 0, 0, 0);
            labelView.setIncludeFontPadding(false);
            labelView.setLayoutParams(labelParams);
            labelView.setLineSpacing(0, 1);
            labelView.setPadding(0, 0, 0, 0);
            labelView.setGravity(Gravity.TOP);
            labelFrame.addView(labelView);

            // trim removes leading newlines, so any newline found is past index 0 and splits off
            // the first line.
            String text = labelView.getText().toString().trim();
            String fullText = null;
            int n = text.indexOf('\n');
            if (n > 0) {
                fullText = text;
                text = text.substring(0, n);
            }

            TextPaint textPaint = labelView.getPaint();
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int height = bounds.height();

            // measure the first line alone to find the offset between glyph height and line height
            labelView.setSingleLine(true);
            labelView.setText(text);
            labelFrame.measure(View.MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int measuredHeight = labelFrame.getMeasuredHeight();
            // Glyph height minus line height: with 20 px glyphs on a 26 px line this is -6, which
            // pulls the text up so its glyph tops meet the frame top.
            int margin = height - measuredHeight;

            if (fullText != null) {
                labelView.setSingleLine(false);
                labelView.setText(fullText);
                labelFrame.measure(View.MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredHeight = labelFrame.getMeasuredHeight();
            }

            labelFrameParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            // The frame height is the full text height plus 6 px. textParams replace labelParams
            // so that the negative margin takes effect.
            labelFrameParams.height = measuredHeight + 6;
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0, margin, 0, 0);
            labelView.setLayoutParams(textParams);
            labelFrame.setLayoutParams(labelFrameParams);
            getPresenterView().addView( new ContainerViewBridge(labelFrame) );
        }
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {

        super.updateScale(rootScaleX, rootScaleY);

    }

    @Override
    public boolean updateLayout(boolean force) {
        // Positions the children only once updateItemView has assigned photo.
        boolean result = super.updateLayout(force);

        ISocialLayout layout = getModel().getLayout();
        if (photo == null) {
            return result;
        }
        // The photo aligns to the end when the picture is on the left, and to the start otherwise.
        if (layout.isUserPicLeft()) {
            photo.setScaleType(ScaleAlignment.FIT_END);
        } else {
            photo.setScaleType(ScaleAlignment.FIT_START);
        }

        if (userpic != null && userLabel != null) {
            ViewBridge userPicViewBridge = (ViewBridge) userpic.getView();
            View userPicView = (View) userPicViewBridge.getView();

            // Picture on top: the frame takes the picture's model top, and the picture moves just
            // below the frame. Its new params carry only width, height and top margin.
            if (layout.isUserPicTop()) {
                FrameLayout.LayoutParams textExtParams = (FrameLayout.LayoutParams) labelFrame.getLayoutParams();
                textExtParams.topMargin = userpic.getModel().intTop();
                labelFrame.setLayoutParams(textExtParams);
                userPicView.setTranslationY(0f);

                FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) userPicView.getLayoutParams();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(picParams.width, picParams.height);
                params.topMargin = textExtParams.topMargin + textExtParams.height;
                userPicView.setLayoutParams(params);
            } else {
                // Shifts the frame up by its own height from the picture's translation, so it sits
                // directly above the picture.
                labelFrame.setTranslationY(userPicView.getTranslationY() - labelFrame.getLayoutParams().height);
            }
        }
        return result;
    }

    @Override
    public void start() {
        super.start();

    }

    @Override
    public void stop() {
        super.stop();
    }
}
