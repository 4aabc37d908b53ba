/*
 * Decodes an image file on a worker thread and shows it in this ImageView, downsampled toward the
 * requested size. loadImage submits a BitmapDecoder to ConfManager's update manager. The decoder
 * holds the view only weakly, hands the result to setDecodedBitmap, then uses UIInovoker to run
 * updateDecodedBitmap and the listener. decodedBitmap and isDestroyed are shared across threads
 * under the view's lock, and after destroy any late bitmap is recycled instead of shown.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evbetia.player.app.conf.ConfManager;

import java.lang.ref.WeakReference;

/**
 * Image view able to load asynchronously a bitmap from file.
 * 
 */
public class FileImageView extends ImageView {

	/**
	 * Pending bitmap between the worker's hand-off and its display; null when none is waiting.
	 */
	Bitmap decodedBitmap;

	private volatile boolean isDestroyed = false;
	/**
	 * Runs on the decoding thread; after destroy the new bitmap is recycled at once so it is never
	 * displayed.
	 */
	private synchronized void setDecodedBitmap(Bitmap decodedBitmap) {
		if (!isDestroyed) {
			this.decodedBitmap = decodedBitmap;
		} else {
			decodedBitmap.recycle();
	    }
	}

	/**
	 * Clears the field after display so a bitmap is set only once; after destroy it recycles the
	 * pending bitmap instead.
	 */
	private synchronized void updateDecodedBitmap() {
		if (!isDestroyed) {
			if (decodedBitmap != null) {
				setImageBitmap(decodedBitmap);
			}
		    decodedBitmap = null;
		} else {
			if (decodedBitmap != null) {
				decodedBitmap.recycle();
				decodedBitmap = null;
		    }
        }
	}

	public FileImageView(Context context) {
		super(context);
	}

	/**
	 * A second call replaces the listener, and any decode still running will then notify the new
	 * one.
	 */
	public void loadImage(String filePath, int width, int height, boolean keepRatio, ImageLoadListener loadListener) {
		imageLoadListener = loadListener;
		try {
			ConfManager.getInstance().getUpdateManager().execute(new BitmapDecoder(filePath, this, width, height, keepRatio));
		} catch (Throwable t) {
			try {
			  String error = t.getMessage();
			  if (error == null) {
				  error = t.toString();
			  }
			  ConfManager.logger().error(this, "error while loading image "+error);
			  loadListener.onFailure(this, error);
			} catch (Exception e) {
				ConfManager.logger().error(this, "error "+e.getMessage()+" while calling loading image listener, "+e.getMessage());
			}
		}
	}

	ImageLoadListener imageLoadListener;

	public static interface ImageLoadListener {
		public void onSuccess(FileImageView imageView);
		public void onFailure(FileImageView imageView,String error);
	}


	/**
	 * Recycles a pending bitmap under the same lock as the setters, then marks the view destroyed
	 * for later arrivals.
	 */
	public synchronized void destroy() {
		ConfManager.logger().trace(this, "destroy()");
		setImageBitmap(null);
		setImageDrawable(null);
		setImageResource(0);
		if (decodedBitmap != null) {
			decodedBitmap.recycle();
			decodedBitmap = null;
		}
		isDestroyed = true;
	}

	/**
	 * The weak reference keeps a queued decode from holding a discarded view in memory.
	 */
	private static class BitmapDecoder implements Runnable {

		String path;
		WeakReference<FileImageView> sourceRef;
		int actualWidth;
		int actualHeight;
		boolean keepAspectRatio;

		public BitmapDecoder(String path, FileImageView imageView, int width, int height, boolean keepRatio) {
			this.path = path;
			this.sourceRef = new WeakReference<FileImageView>(imageView);
			this.actualWidth = width;
			this.actualHeight = height;
			this.keepAspectRatio = keepRatio;
		}

		@Override
		public void run() {
			FileImageView imageView = sourceRef.get();
			if (imageView != null) {
				try {
					final Bitmap bitmap = decodeBitmap(path,actualWidth, actualHeight,keepAspectRatio);
					if (bitmap == null) {
						throw new IllegalStateException("unable to decode image " + path);
					}
					imageView.setDecodedBitmap(bitmap);
					// Checked without the lock; if destroy runs after this, updateDecodedBitmap
					// recycles the bitmap instead of displaying it.
					if (!imageView.isDestroyed) {
						new UIInovoker<Object>(new Runnable() {
							@Override
							public void run() {
								FileImageView imageView = null;
								if (sourceRef != null) {
								  imageView = sourceRef.get();
								}
								if (sourceRef != null) {
									sourceRef.clear();
								}
								sourceRef = null;
								if (imageView != null) {
								  try {
									 imageView.updateDecodedBitmap();
									 if (imageView.imageLoadListener != null) {
										 imageView.imageLoadListener.onSuccess(imageView);
									 }
								  } catch (Exception e) {
									  ConfManager.logger().error(this,"error updating decoded bitmap ",e);
								  }
								}
							}
						}).start();
					}
				} catch (final Throwable t) {
					ConfManager.logger().error(this,"error decoding bitmap ",t);
					// A null decode result arrives here as IllegalStateException naming the path;
					// failures are reported only when a listener is set.
					if (imageView.imageLoadListener != null) {
						new UIInovoker<Object>(new Runnable() {
							@Override
							public void run() {
								FileImageView imageView = null;
								if (sourceRef != null) {
								  imageView = sourceRef.get();
								}
								if (sourceRef != null) {
									sourceRef.clear();
								}
								sourceRef = null;
								if (imageView != null && imageView.imageLoadListener != null) {
									try {
									   imageView.imageLoadListener.onFailure(imageView, t.getMessage());
									} catch (Exception e1) {
										ConfManager.logger().error(this, "error calling onFailure listener", e1);
									}
							    }
							}
						  }).start();

					}
				}
			}
		}

		/**
		 * The first pass reads only the image bounds; the second decodes pixels at the computed
		 * sample size.
		 */
		private static Bitmap decodeBitmap(String path, int width, int height, boolean keepRatio) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = calculateInSampleSize(options, width, height);
		    return BitmapFactory.decodeFile(path, decodeOptions);
		}

		/**
		 * Doubles the size while both halved dimensions, divided by it, exceed the request.
		 * Example: 4000x3000 requested at 1000x750 gives halves 2000x1500; both exceed, so 2; then
		 * 1000 does not exceed 1000, so 2 is returned and pixels decode at 2000x1500. Images
		 * within the request keep 1.
		 */
		private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
			// Raw height and width of image
			final int rawHeight = options.outHeight;
			final int rawWidth = options.outWidth;
			int inSampleSize = 1;

			if (rawHeight > height || rawWidth > width) {
				final int halfHeight = rawHeight / 2;
				final int halfWidth = rawWidth / 2;

				// Largest power of two that keeps both dimensions above the requested size
				while (halfHeight / inSampleSize > height && halfWidth / inSampleSize > width) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}

		@Override
		public String toString() {
			return "DecoderRun " +path;
		}

	}

}
