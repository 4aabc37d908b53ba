/*
 * Binds one social media item to the renderable children of a group widget. Each child's render id
 * selects a getter from a fixed map. The getter supplies the data, a model label and a cache id,
 * which are passed to the child's setRenderData. The map is filled once in the constructor, so
 * setMedia can only serve render ids registered there. Each getter is a small stateless object
 * that reads one property of the item, and the last item given to setMedia is kept for getMedia.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

import java.util.HashMap;
import java.util.Map;

public class SocialMediaWidgetModel extends GroupWidgetModelBase<SocialMediaWidgetModel> {
	
	public static final String RENDER_ID_SOCIAL_MEDIA="SocialMedia";
	public static final String RENDER_ID_USER_PICTURE="SocialUserPicture";
	public static final String RENDER_ID_USER_LABEL="SocialUserLabel";
	public static final String RENDER_ID_PHOTO="SocialPhoto";
	public static final String RENDER_ID_VIDEO="SocialVideo";
	public static final String RENDER_ID_STATIC_IMAGE = "SocialStaticImage";
	public static final String RENDER_ID_PHOTO_COLLECTION = "SocialPhotoCollection";
	public static final String RENDER_ID_TEXT_MESSAGE="SocialMessage";
	public static final String RENDER_ID_TEXT_MESSAGE_TITLE="SocialMessageTitle";	
	public static final String RENDER_ID_ENTRY_DATE="SocialDate";
	public static final String[] RENDER_ID_ALL=new String[] {
			RENDER_ID_PHOTO,
			RENDER_ID_VIDEO,
			RENDER_ID_USER_LABEL,
			RENDER_ID_USER_PICTURE,
			RENDER_ID_ENTRY_DATE,
			RENDER_ID_TEXT_MESSAGE,
			RENDER_ID_SOCIAL_MEDIA
	};
	
	/**
	 * Maps a render id to its getter; in setMedia, a child whose id has no entry here gets error
	 * text instead of data.
	 */
	Map<String, IMediaDataGetter> renderGetterMap;
	
	private ISocialData _media;

	public SocialMediaWidgetModel () {
		super();
		// Registers nine getters. The video render id is served by VideoCollectionGetter. Photo
		// and video both read the item's content URL but build different cache ids.
		renderGetterMap = new HashMap<String, SocialMediaWidgetModel.IMediaDataGetter>();
		renderGetterMap.put(RENDER_ID_PHOTO, new PhotoGetter());
		renderGetterMap.put(RENDER_ID_USER_PICTURE, new UserpicGetter());
		renderGetterMap.put(RENDER_ID_STATIC_IMAGE, new StaticImageGetter());
		renderGetterMap.put(RENDER_ID_USER_LABEL, new UserNameGetter());
		renderGetterMap.put(RENDER_ID_ENTRY_DATE, new PublishDateGetter());
		renderGetterMap.put(RENDER_ID_TEXT_MESSAGE, new TextMessageGetter());
		renderGetterMap.put(RENDER_ID_TEXT_MESSAGE_TITLE, new TextMessageTitleGetter());		
		renderGetterMap.put(RENDER_ID_PHOTO_COLLECTION, new PhotoCollectionGetter());
		renderGetterMap.put(RENDER_ID_VIDEO, new VideoCollectionGetter());
	}
	
	/** Assigns data to renderable children */
	public void setMedia( ISocialData media, String cachePrefix ) {
		_media = media;
		// Only children that have a render id and implement IRenderTargetModel are updated; other
		// children are left as they are.
		for (WidgetModel<?> m : getChildren()) {
			if ( m.getRenderId() != null && m instanceof IRenderTargetModel ) {
				// With a null media every lookup returns null, so every matching child takes the
				// else branch and gets error text and null render data.
				IMediaDataGetter getter = getDataGetter(m.getRenderId(), media) ;
				IRenderTargetModel rt = (IRenderTargetModel) m;
				if ( getter != null ) {
					rt.setRenderData(getter.getData(media), getter.getModelLabel(), cachePrefix, getter.getId(media) );
				}
				else {
					String errorMessage = "no mapping for renderId " + m.getRenderId() + " of " +m.getClass();
					logError( errorMessage );
					m.setErrorText(errorMessage);
					// Data, label and id are cleared, but the cache prefix is still passed
					// through.
					rt.setRenderData(null, null, cachePrefix, null );
				}
			}
		}
	}
	
	public ISocialData getMedia() {
		return _media;
	}
	
	/**
	 * Returns null when media is null or the render id is not a key of renderGetterMap. A returned
	 * getter may therefore be called with that same non-null media.
	 */
	public IMediaDataGetter getDataGetter(String targetRenderId, ISocialData media) {
		 return media!=null? renderGetterMap.get(targetRenderId): null;
	}


	public interface IMediaDataGetter {		
		Object getData(ISocialData media);	
		String getModelLabel();
		String getId(ISocialData media);
	}
	
	public static class StaticImageGetter implements IMediaDataGetter {

		private StaticImageGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return media.getStaticImageUrl() ;
		}		
		
		@Override
		public String getModelLabel() {
			return "Common Static Image";
		}

		@Override
		public String getId(ISocialData media) {
			// The cache id is derived from the static image URL by
			// HttpBinaryUpdateHandler.createCacheName, so items sharing one URL share one id;
			// without a URL the fixed id "nullurl" is returned.
			if ( media.getStaticImageUrl()!=null ) {										
				return HttpBinaryUpdateHandler.createCacheName(media.getStaticImageUrl().toString());				
			}
			return "nullurl";
		}
	}
	
	public static class PhotoCollectionGetter implements IMediaDataGetter {

		private PhotoCollectionGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return  media.getImageSources();
		}		
		
		@Override
		public String getModelLabel() {
			return "Photo Collection";
		}
		
		@Override
		public String getId(ISocialData media) {
			// Uses the item id, so each item gets its own id even when two items hold the same
			// images.
			return media.getId();
		}
	}
	
	public static class PhotoGetter implements IMediaDataGetter {

		private PhotoGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return  media.getContentUrl() ;
		}		
		
		@Override
		public String getModelLabel() {
			return "Photo";
		}

		@Override
		public String getId(ISocialData media) {
			return media.getId();
		}
	}
	
	public static class UserpicGetter implements IMediaDataGetter {

		private UserpicGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return  media.getUserPicUrl();
		}
		
		@Override
		public String getModelLabel() {
			return "User Picture";
		}
		
		/**
		 * Keyed by user id rather than item id, so one user's picture gets the same id across all
		 * of that user's items.
		 */
		@Override
		public String getId(ISocialData media) {
			return media.getUserId();
		}
	}
	
	public static class VideoCollectionGetter implements IMediaDataGetter {

		private VideoCollectionGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return  media.getContentUrl() ;
		}		
		
		@Override
		public String getModelLabel() {
			return "Video";
		}

		@Override
		public String getId(ISocialData media) {
			// Like the static image getter, the id comes from the URL rather than the item id,
			// while PhotoGetter uses the item id for the same content URL.
			CharSequence url = media.getContentUrl();
			if ( url!=null ) {										
				return HttpBinaryUpdateHandler.createCacheName(url.toString());				
			}
			return "nullurl";
		}
	}
	
	public static class UserNameGetter implements IMediaDataGetter {

		private UserNameGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return  media.getUserName();
		}	
		
		@Override
		public String getId(ISocialData media) {
			return media.getUserId();
		}
		
		@Override
		public String getModelLabel() {
			return "User Name";
		}
	}
	
	
	public static class PublishDateGetter implements IMediaDataGetter {

		private PublishDateGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {
			return media.getDate();
		}		
		
		@Override
		public String getModelLabel() {
			return "Date";
		}

		@Override
		public String getId(ISocialData media) {
			return media.getId();
		}
	}
	
	public static class TextMessageGetter implements IMediaDataGetter {

		private TextMessageGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {			
			return  media.getText();
		}		
		
		@Override
		public String getModelLabel() {
			return "Message";
		}

		@Override
		public String getId(ISocialData media) {
			return media.getId();
		}
	}
	
	public static class TextMessageTitleGetter implements IMediaDataGetter {

		private TextMessageTitleGetter() {
			super();
		}
		
		@Override
		public Object getData(ISocialData media) {			
			return  media.getTextTitle();
		}		
		
		@Override
		public String getModelLabel() {
			return "MessageTitle";
		}

		@Override
		public String getId(ISocialData media) {
			return media.getId();
		}
	}
}
