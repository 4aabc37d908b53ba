package com.evbetia.player.ui.view;

public interface IFileImageView extends IImageView {

	public interface IImageLoadListener {
		void onSuccess(IFileImageView view);
		/**
		 * On failure the listener also gets the reason the image could not be loaded.
		 */
		void onFailure(IFileImageView view, String errorReason);
	}

	int getImageTint();
	void setImageTint(int color);
	void clearImageTint();

    IImageLoadListener getImageLoadListener();
    void setImageLoadListener(IImageLoadListener listener);

	void loadImage(String path, int width, int height, boolean keepAspectRatio);

}
