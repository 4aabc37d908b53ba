package com.evbetia.player.ui.view;

public interface IFileImageView extends IImageView {

	public interface IImageLoadListener {
		void onSuccess(IFileImageView view);
		/**
		 * On failure the listener also gets the url that could not be loaded.
		 */
		void onFailure(IFileImageView view, String url);
	}

	int getImageTint();
	void setImageTint(int color);
	void clearImageTint();

    IImageLoadListener getImageLoadListener();
    void setImageLoadListener(IImageLoadListener listener);

	void loadImage(String path, int width, int height, boolean keepAspectRatio);

}
