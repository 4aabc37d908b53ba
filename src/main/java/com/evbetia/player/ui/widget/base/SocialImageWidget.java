/*
 * Lays out a social-image container whose first three children are a photo, a user picture and a
 * text label. On the first item update it binds these children. When both the user picture and the
 * label exist, it moves the label's TextView into its own FrameLayout, sized from measured text
 * and shifted up by the gap between the line's laid-out height and its glyph height. Each layout
 * pass then sets the photo's scale type from the user picture side. It also places the label frame
 * and user picture so that the frame ends where the user picture begins.
 */
package com.evbetia.player.ui.widget.base;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.ui.widget.TextWidget;
import com.evbetia.player.ui.widget.WebImageWidget;

public class SocialImageWidget extends ContainerWidget<SocialImage> {

	/**
	 * Children are bound once in updateItemView by index 0, 1 and 2; userpic and userLabel stay
	 * null when fewer children exist.
	 */
	WebImageWidget photo;
	WebImageWidget userpic;
	/**
	 * labelView and labelFrame stay null unless userpic and userLabel are both present; labelView
	 * is then the label widget's TextView reparented into labelFrame.
	 */
	TextView labelView;
	FrameLayout labelFrame;

	TextWidget userLabel;

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends SocialImage> updateInfo) {
		super.updateItemView(updateInfo);

		// The photo null check makes binding and reparenting run only on the first update that has
		// children; the casts throw ClassCastException if the children are of other types.
		if (photo == null && getChildren().size() >= 1) {
			photo = (WebImageWidget) getChildren().get(0);

			if (getChildren().size() > 1) {
				userpic = (WebImageWidget) getChildren().get(1);
			}

			if (getChildren().size() > 2) {
				userLabel = (TextWidget) getChildren().get(2);
			}


			if (userpic != null && userLabel != null) {

				// move the label's text view out of its own widget into a dedicated frame
				labelView = userLabel.getTextView();
				// Detaching the label widget's view from the presenter and the TextView from that
				// view leaves labelFrame as the only place the text is shown.
				getPresenterView().removeView(userLabel.getView());
				((ViewGroup) userLabel.getView()).removeView(labelView);

				labelFrame = new FrameLayout(getView().getContext());
				labelFrame.setId(102);
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

				int left = userLabel.getModel().intLeft();
				frameParams.setMargins(left, 0, 0, 0);
				labelFrame.setLayoutParams(frameParams);
				labelFrame.setPadding(0, 0, 0, 0);



				// Temporary params using the container's width; they are replaced below by
				// wrap-content params that carry the vertical offset.
				FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(getModel().intWidth(), WRAP_CONTENT);
				labelLayout.setMargins(0, 0, 0, 0);

				labelView.setIncludeFontPadding(false);
				labelView.setLayoutParams(labelLayout);
				labelView.setLineSpacing(0, 1f);
				labelView.setPadding(0, 0, 0, 0);
				labelView.setGravity(Gravity.TOP);

				labelFrame.addView(labelView);


				// Only the first line is measured here; the text is trimmed, so a newline can't
				// sit at index 0, and any newline keeps the full text for a later multiline pass.
				String text = labelView.getText().toString().trim();
				String restoreText = null;
				int breakIdx = text.indexOf('\n');
				if (breakIdx > 0) {
					restoreText = text;
					text = text.substring(0, breakIdx);
				}

				TextPaint textPaint = labelView.getPaint();
				Rect bounds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), bounds);
				// Ink height of the first line's glyphs, which is usually smaller than the
				// laid-out line height that includes font ascent and descent.
				int actualLineHeight = bounds.height();

				labelView.setSingleLine(true);
				labelView.setText(text);
				labelFrame.measure(MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int measuredLineHeight = labelFrame.getMeasuredHeight();

				// For example, an ink height of 20 and a measured line height of 28 give -8, used
				// below as a negative top margin that lifts the text 8 pixels inside the frame.
				int heightDiff = actualLineHeight - measuredLineHeight;

				// if text have \n symbol measure multiline layout
				int measuredHeight = measuredLineHeight;
				if (restoreText != null) {
					labelView.setSingleLine(false);
					labelView.setText(restoreText);

					labelFrame.measure(MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					measuredHeight = labelFrame.getMeasuredHeight();
				}


				frameParams.width = WRAP_CONTENT;
				// The frame takes the final measured height plus 6 pixels, so 28 becomes 34;
				// updateLayout uses this height to stack the user picture.
				frameParams.height = measuredHeight + 6;


				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
				lParams.setMargins(0, heightDiff, 0, 0);
				labelView.setLayoutParams(lParams);

				labelFrame.setLayoutParams(frameParams);

				getPresenterView().addView(labelFrame);


			}

		}
	}

	@Override
	public void updateScale(float rootScaleX, float rootScaleY) {
		super.updateScale(rootScaleX, rootScaleY);
	}

	@Override
	public boolean updateLayout(boolean force) {
		boolean result = super.updateLayout(force);

		// photo must already be bound by updateItemView, because it is dereferenced below without
		// a null check.
		ISocialLayout layout = getModel().getLayout();

		if (layout.isUserPicLeft()) {
			photo.setScaleType(ImageView.ScaleType.FIT_END);
		} else {
			photo.setScaleType(ImageView.ScaleType.FIT_START);
		}

		if (userpic != null && userLabel != null) {

			if (layout.isUserPicTop()) {

				// The label frame starts at the user picture's model top, and the user picture
				// moves below it: with top 10 and frame height 34, its new top margin is 44.
				FrameLayout.LayoutParams labelLayoutParams = (FrameLayout.LayoutParams) labelFrame.getLayoutParams();
				labelLayoutParams.topMargin = userpic.getModel().intTop();
				labelFrame.setLayoutParams(labelLayoutParams);

				// Resetting the translation keeps the margin-based placement from being offset by
				// an earlier translation.
				userpic.getView().setTranslationY(0);

				// place the userpic right below the label frame
				FrameLayout.LayoutParams userpicLayoutParams = (FrameLayout.LayoutParams) userpic.getView().getLayoutParams();
				// The fresh params copy only width and height, so other margins or gravity from
				// the old params are dropped.
				FrameLayout.LayoutParams newUserpicLayoutParams = new FrameLayout.LayoutParams(userpicLayoutParams.width, userpicLayoutParams.height);
				newUserpicLayoutParams.topMargin = labelLayoutParams.topMargin + labelLayoutParams.height;
				userpic.getView().setLayoutParams(newUserpicLayoutParams);

			} else {

				// Sets the frame's translation to the user picture's minus the frame height, so
				// 200 and 34 give 166, and with equal margins the frame ends where the user
				// picture begins.
				labelFrame.setTranslationY(userpic.getView().getTranslationY() - labelFrame.getLayoutParams().height);

			}

		}

		return result;
	}

	@Override
	protected ViewGroup.MarginLayoutParams createLayoutParams() {
		// Zeroes the margins of the params the base class creates.
		ViewGroup.MarginLayoutParams layoutParams = super.createLayoutParams();
		layoutParams.setMargins(0,0,0,0);
		return layoutParams;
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
