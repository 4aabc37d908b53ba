package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.Comparator;
import java.util.List;

/**
 * One item of a social feed (post, photo, RSS entry) as shown by the social widgets.
 */
public interface ISocialData {

	/** Newest first; items without a date go last. */
	Comparator<ISocialData> MEDIA_BY_DATE_COMPARATOR = new Comparator<ISocialData>() {
		@Override
		public int compare(ISocialData lhs, ISocialData rhs) {
			long l = lhs.getDate() != null ? lhs.getDate() : Long.MIN_VALUE;
			long r = rhs.getDate() != null ? rhs.getDate() : Long.MIN_VALUE;
			return l < r ? 1 : (l == r ? 0 : -1);
		}
	};

	String getId();

	MediaType getMediaType();

	void setMediaType(MediaType mediaType);

	CharSequence getContentUrl();

	CharSequence getStaticImageUrl();

	Long getDate();

	int getCommentCount();

	int getLikeCount();

	String getText();

	String getTextTitle();

	String getUserId();

	String getUserName();

	CharSequence getUserPicUrl();

	List<CharSequence> getImageSources();

	/** Takes over the content of another item with the same id. */
	void assignSocialData(ISocialData another);
}
