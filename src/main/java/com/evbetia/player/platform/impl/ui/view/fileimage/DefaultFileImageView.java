/*
 * Loads an image file into an ImageView in two hops. loadImage hands a BitmapDecoder to the update
 * manager, and the decoder subsamples and decodes the file, stores the result through
 * setDecodedBitmap, then gives UIInovoker a callback that shows the bitmap, reapplies the tint and
 * tells the listener. The isDestroyed flag and the object lock keep the two sides in step: once
 * destroy has run, a bitmap that arrives later is recycled and no callback is sent.
 * FileImageViewBridge is the IFileImageView face of the view and holds the listener, tint,
 * requested size and scale settings.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInovoker;
import com.evbetia.player.ui.view.AdjustmentType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.lang.ref.WeakReference;

/**
 * Image view that decodes a bitmap from a file off the UI thread, subsampled to about the size
 * asked for.
 */
public class DefaultFileImageView extends ImageView {

	/**
	 * Bitmap waiting between decode and display; setDecodedBitmap sets it and updateDecodedBitmap
	 * takes and clears it, both under this object's lock.
	 */
	Bitmap decodedBitmap;
	/**
	 * Volatile because the decoder reads it without the lock before deciding whether to post its
	 * callback.
	 */
	private volatile boolean isDestroyed = false;
	private final FileImageViewBridge bridge;

	public DefaultFileImageView(Context context) {
		super(context);
		bridge = new FileImageViewBridge(this);
	}

	public IFileImageView getFileImageViewBridge() {
		return bridge;
	}

	/**
	 * On a destroyed view nothing would ever show or free the bitmap, so it is recycled at once.
	 */
	private synchronized void setDecodedBitmap(Bitmap decodedBitmap) {
		if (!isDestroyed) {
			this.decodedBitmap = decodedBitmap;
		} else if (decodedBitmap != null) {
			decodedBitmap.recycle();
		}
	}

	/**
	 * Hands the pending bitmap over once: it is shown if the view is alive and recycled if it is
	 * destroyed, and in both cases the field is cleared so a second call does nothing.
	 */
	private synchronized void updateDecodedBitmap() {
		if (!isDestroyed) {
			if (decodedBitmap != null) {
				setImageBitmap(decodedBitmap);
			}
		} else if (decodedBitmap != null) {
			decodedBitmap.recycle();
		}
		decodedBitmap = null;
	}

	/**
	 * If scheduling the decode throws, the failure is reported to the listener at once.
	 */
	public void loadImage(String filePath, int width, int height) {
		try {
			AppContext.getInstance().getUpdateManager().execute(new BitmapDecoder(filePath, this, width, height));
		} catch (Throwable t) {
			// Some throwables have no message, so their toString is reported instead.
			String error = t.getMessage() != null ? t.getMessage() : t.toString();
			AppContext.logger().error(this, "error while loading image " + error);
			IFileImageView.IImageLoadListener listener = bridge.getImageLoadListener();
			if (listener != null) {
				listener.onFailure(bridge, error);
			}
		}
	}

	/**
	 * The image is cleared before recycling so the view never draws a recycled bitmap.
	 */
	public synchronized void destroy() {
		setImageBitmap(null);
		setImageDrawable(null);
		if (decodedBitmap != null) {
			decodedBitmap.recycle();
			decodedBitmap = null;
		}
		isDestroyed = true;
	}

	/**
	 * Runs one decode and holds the view only weakly, so a queued job never keeps a dropped view
	 * alive.
	 */
	private static class BitmapDecoder implements Runnable {
		final String path;
		/**
		 * Not final: the posted callback clears it, so the result is delivered at most once.
		 */
		WeakReference<DefaultFileImageView> sourceRef;
		final int actualWidth;
		final int actualHeight;

		BitmapDecoder(String path, DefaultFileImageView view, int width, int height) {
			this.path = path;
			this.sourceRef = new WeakReference<>(view);
			this.actualWidth = width;
			this.actualHeight = height;
		}

		@Override
		public void run() {
			DefaultFileImageView view = sourceRef.get();
			// If the view was collected before the job ran, nothing is decoded and no listener
			// hears of it.
			if (view == null) {
				return;
			}
			String error = null;
			try {
				Bitmap bitmap = decodeBitmap(path, actualWidth, actualHeight);
				if (bitmap == null) {
					error = "can't decode " + path;
				} else {
					view.setDecodedBitmap(bitmap);
				}
			} catch (Throwable t) {
				AppContext.logger().error(this, "error decoding bitmap ", t);
				error = t.getMessage() != null ? t.getMessage() : t.toString();
			}
			// A destroyed view gets no callback; a bitmap decoded for it was already recycled by
			// setDecodedBitmap.
			if (view.isDestroyed) {
				return;
			}
			final String failure = error;
			new UIInovoker(() -> {
				DefaultFileImageView v = sourceRef != null ? sourceRef.get() : null;
				sourceRef = null;
				if (v == null) {
					return;
				}
				IFileImageView.IImageLoadListener listener = v.bridge.getImageLoadListener();
				// A null failure means the decode succeeded and the bitmap is pending.
				if (failure == null) {
					v.updateDecodedBitmap();
					v.bridge.applyImageTint();
					if (listener != null) {
						listener.onSuccess(v.bridge);
					}
				} else if (listener != null) {
					listener.onFailure(v.bridge, failure);
				}
			}).start();
		}

		private static Bitmap decodeBitmap(String path, int width, int height) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Fresh options make the second pass decode pixels; a file that can't be decoded
			// yields null, which run reports as a failure.
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = calculateInSampleSize(options, width, height);
			return BitmapFactory.decodeFile(path, decodeOptions);
		}

		/**
		 * Largest power of two that keeps both halved sides above the request. Example: 4000x3000
		 * raw, 1000x750 requested gives 2 (decoded 2000x1500).
		 */
		private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
			final int rawHeight = options.outHeight;
			final int rawWidth = options.outWidth;
			int inSampleSize = 1;
			// A zero or negative request, or an image no larger than the request, decodes at full
			// size with 1.
			if (width > 0 && height > 0 && (rawHeight > height || rawWidth > width)) {
				final int halfHeight = rawHeight / 2;
				final int halfWidth = rawWidth / 2;
				// Both halved sides must still exceed the request, so the tighter side stops the
				// doubling. Example: 4000x3000 raw with 500x500 requested gives halves of
				// 2000x1500, which pass at 1 and 2 and fail at 4 (500 is not above 500), so 4 is
				// returned and the decode is 1000x750.
				while (halfHeight / inSampleSize > height && halfWidth / inSampleSize > width) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

		@Override
		public String toString() {
			return "DecoderRun " + path;
		}
	}

	public static class FileImageViewBridge extends ViewBridge implements IFileImageView {

		public final DefaultFileImageView imageView;
		private IImageLoadListener loadListener;
		/**
		 * Null means no tint was set, and getImageTint then reports 0.
		 */
		private Integer imageTintColor;
		private int actualWidth;
		private int actualHeight;
		public ScaleAlignment scaleTypeX;
		public ScaleAlignment scaleTypeY;

		public FileImageViewBridge(DefaultFileImageView imageView) {
			super(imageView);
			this.imageView = imageView;
		}

		@Override
		public void loadImage(String path, int width, int height, boolean keepAspectRatio) {
			// These sizes are what getOriginalWidth and getOriginalHeight report.
			this.actualWidth = width;
			this.actualHeight = height;
			imageView.loadImage(path, width, height);
		}

		@Override
		public IImageLoadListener getImageLoadListener() {
			return loadListener;
		}

		@Override
		public void setImageLoadListener(IImageLoadListener listener) {
			this.loadListener = listener;
		}

		@Override
		public int getImageTint() {
			return imageTintColor != null ? imageTintColor : 0;
		}

		@Override
		public void setImageTint(int color) {
			// The first set or a changed colour reapplies the filter; setting the same colour
			// again does nothing.
			if (imageTintColor == null || imageTintColor != color) {
				imageTintColor = color;
				applyImageTint();
			}
		}

		@Override
		public void clearImageTint() {
			imageTintColor = null;
			imageView.clearColorFilter();
		}

		void applyImageTint() {
			if (imageTintColor != null) {
				// SRC_IN keeps the image's alpha and paints its pixels in the tint colour, so the
				// image acts as a mask.
				imageView.setColorFilter(imageTintColor, PorterDuff.Mode.SRC_IN);
			}
		}

		@Override
		public void setKeepAspectRatio(boolean keepAspectRatio) {
			// Keeping the aspect ratio centres the whole image; otherwise the image is stretched
			// to the view.
			imageView.setScaleType(keepAspectRatio ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
		}

		@Override
		public void setScaleType(ScaleAlignment scaleType) {
			imageView.setScaleType(getNativeScale(scaleType));
		}

		@Override
		public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY) {
			this.scaleTypeX = scaleTypeX;
			this.scaleTypeY = scaleTypeY;
		}

		@Override
		public void setAdjustmentType(AdjustmentType adjustmentType) {
			imageView.setScaleType(AdjustmentTypeExtKt.toScaleType(adjustmentType));
			// Crops scaled content to the padding box, so CENTER_CROP overflow never draws into
			// the padding.
			imageView.setCropToPadding(true);
		}

		private static ScaleType getNativeScale(ScaleAlignment scaleType) {
			if (scaleType == null) {
				// No alignment, or any alignment not matched below, falls back to FIT_CENTER.
				return ScaleType.FIT_CENTER;
			}
			switch (scaleType) {
				case FIT_XY:
					return ScaleType.FIT_XY;
				case FIT_START:
					return ScaleType.FIT_START;
				case FIT_END:
					return ScaleType.FIT_END;
				default:
					return ScaleType.FIT_CENTER;
			}
		}

		@Override
		public double getOriginalWidth() {
			return actualWidth;
		}

		@Override
		public double getOriginalHeight() {
			return actualHeight;
		}

		@Override
		public void destroy() {
			imageView.destroy();
		}
	}
}
