/*
 * Mutable holder of one social feed item. Parsers fill it through the setters, and
 * assignSocialData overwrites all thirteen fields from another item, so an existing instance can
 * take over refreshed content. It keeps no other state and checks no values.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Social item filled by the feed parsers.
 */
public class SocialMedia implements ISocialData {

	private String id;
	private MediaType mediaType;
	private CharSequence contentUrl;
	private CharSequence staticImageUrl;
	/**
	 * Null when the feed gives no date; MEDIA_BY_DATE_COMPARATOR then sorts the item last.
	 */
	private Long date;
	/**
	 * Both counts are 0 until set.
	 */
	private int commentCount;
	private int likeCount;
	private String text;
	private String textTitle;
	private String userId;
	private String userName;
	private CharSequence userPicUrl;
	/**
	 * Starts as an empty list, so getImageSources returns a list until setImageSources or
	 * assignSocialData replaces it.
	 */
	private List<CharSequence> imageSources = new ArrayList<CharSequence>();

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public CharSequence getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(CharSequence contentUrl) {
		this.contentUrl = contentUrl;
	}

	@Override
	public CharSequence getStaticImageUrl() {
		return staticImageUrl;
	}

	public void setStaticImageUrl(CharSequence staticImageUrl) {
		this.staticImageUrl = staticImageUrl;
	}

	@Override
	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	@Override
	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@Override
	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getTextTitle() {
		return textTitle;
	}

	public void setTextTitle(String textTitle) {
		this.textTitle = textTitle;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public CharSequence getUserPicUrl() {
		return userPicUrl;
	}

	public void setUserPicUrl(CharSequence userPicUrl) {
		this.userPicUrl = userPicUrl;
	}

	@Override
	public List<CharSequence> getImageSources() {
		return imageSources;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show here.
	 */
	public void setImageSources(List<CharSequence> imageSources) {
		this.imageSources = imageSources;
	}

	@Override
	public void assignSocialData(ISocialData another) {
		// The id is overwritten too, not kept, so after the call this item answers with the other
		// item's id.
		id = another.getId();
		mediaType = another.getMediaType();
		contentUrl = another.getContentUrl();
		staticImageUrl = another.getStaticImageUrl();
		date = another.getDate();
		commentCount = another.getCommentCount();
		likeCount = another.getLikeCount();
		text = another.getText();
		textTitle = another.getTextTitle();
		userId = another.getUserId();
		userName = another.getUserName();
		userPicUrl = another.getUserPicUrl();
		// The list reference is taken over, so both items share one image list after the call.
		imageSources = another.getImageSources();
	}
}
