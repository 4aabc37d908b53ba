package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Helper class with base constants and utilities to access twitter collected data
 */
public class TwitterApi {

    // Search uri
    private static final String TWITTER_API_URL = "https://api.twitter.com/1.1/";
    /**
     * The search and timeline paths are relative to TWITTER_API_URL and are joined to it in
     * TwitterRequest.init.
     */
    private static final String TWITTER_SEARCH_URI = "search/tweets.json";
    private static final String TWITTER_USER_TIMELINE_URI = "statuses/user_timeline.json";

    // Constants to parse json from twitter
    static final String JSON_TW_ID = "id";
    static final String JSON_TW_TEXT = "text";
    static final String JSON_TW_DATE = "created_at";
    static final String JSON_TW_USER = "user";
    static final String JSON_TW_USER_ID = "id";
    static final String JSON_TW_USER_NAME = "screen_name";
    static final String JSON_TW_USER_IMAGE = "profile_image_url";
    static final String JSON_TW_ENTITIES = "entities";
    static final String JSON_TW_ENTITY_MEDIA = "media";
    static final String JSON_TW_ENTITY_MEDIA_TYPE = "type";
    static final String JSON_TW_ENTITY_MEDIA_PHOTO_TYPE = "photo";
    static final String JSON_TW_ENTITY_MEDIA_URL = "media_url";
    static final String JSON_TW_ENTITY_URLS = "urls";
    /**
     * A top-level field with this name marks a stored result as a failed fetch; parseTweets checks
     * it before looking for tweets.
     */
    static String FIELD_RESULT_ERROR = "nverror";
    // Twitter date parser helper
    final static FastDateFormat TWITTER_DATE_PARSER =
            FastDateFormat.getInstance("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

    /**
     * Request object with parsing data and uri
     */
    public static class TwitterRequest {

        /**
         * request is the path and query relative to the API base, url the full address, and
         * tweetsField the name of the array holding tweets, null when the response itself is the
         * array.
         */
        String request;
        String url;
        String tweetsField;

        public TwitterRequest(String request, String tweetsField) {
            init(request, tweetsField);
        }

        public TwitterRequest() {
        }

        /**
         * May be called again to point an existing request at a new query; all three fields are
         * replaced.
         */
        public void init(String request, String tweetsField) {
            this.request = request;
            this.url = TWITTER_API_URL + request;
            this.tweetsField = tweetsField;
        }

        public String getRequest() {
            return request;
        }

        public String getUrl() {
            return url;
        }

        public List<TwitterEntry> parseResult(File resultFile, int limit)
                throws IOException {
            return parseTweets(resultFile, limit, this.tweetsField);
        }

        /**
         * Adds no headers in this class.
         */
        public void getRequestHeaders(IAppContext ctx, TwitterTokenData tokenData,
                                      Map<String, String> requestHeaders) {
        }

        /**
         * Does nothing in this class.
         */
        public void initToken(TwitterTokenData tokenData) {

        }
    }

    /**
     * Init request to search by query expression
     *
     * @param query  query to search
     * @param number search results amount
     * @param searchRequest request to init
     */
    public void search(String query, int number, TwitterRequest searchRequest) {
        // Any '+' left in the encoded query is rewritten as %20, so the query string carries
        // spaces in that form.
        String twQuery = "q=" + Strings.encodeUrl(query).replace("+", "%20");
        // Extended mode puts the untruncated text in "full_text", which parseTwitterItem reads; a
        // number of 10 ends the request with "&count=10".
        String request =
                TWITTER_SEARCH_URI + '?' + twQuery + "&include_entities=true&tweet_mode=extended" +
                        "&result_type=recent" +
                        "&count=" + Integer.toString(number);
        searchRequest.init(request, "statuses");

    }

    /**
     * Init request for the user timeline
     *
     * @param number request limit
     * @param timelineRequest request to init
     */
    public void getUserTimeline(int number, TwitterRequest timelineRequest) {
        // Retweets and replies are left out; tweetsField is null because the timeline answer is a
        // top-level array.
        String request =
                TWITTER_USER_TIMELINE_URI + '?' +
                        "include_rts=false&include_entities=true&tweet_mode=extended" +
                        "&exclude_replies=true&count=" +
                        Integer.toString(number);
        timelineRequest.init(request, null);

    }

    /**
     * Parse json search result, from file
     *
     * @param resultFile json containing stored twitter result
     * @param limit      maximum items to parse
     * @param tweetsParentField field parent for array of tweets
     * @return list of parsed items
     * @throws IOException if the file can't be read or contains an error
     */
    public static List<TwitterEntry> parseTweets(File resultFile, int limit, String tweetsParentField)
            throws IOException {
        // The reader is closed in the finally block even when parsing throws.
        Reader jsonReader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile),
                Strings.UTF8));
        try {
            return parseTweets(jsonReader, limit, tweetsParentField);
        } finally {
            jsonReader.close();
        }
    }

    public static List<TwitterEntry> parseTweets(Reader searchResultJson, int limit)
            throws IOException {
        return parseTweets(searchResultJson, limit, null);
    }
    /**
     * Parse json search result items
     *
     * @param searchResultJson json containing search result
     * @param limit            maximum items to parse
     * @param tweetsParentField field parent for array of tweets
     * @return list of parsed items
     * @throws IOException if the result contains an error or can't be parsed
     */
    public static List<TwitterEntry> parseTweets(Reader searchResultJson, int limit, String tweetsParentField)
            throws IOException {
        final JsonParser parser = new JsonParser();
        final JsonElement searchJson = parser.parse(searchResultJson);
        // The error field is checked only when the document is an object, and before any tweets
        // are read, so a stored failure is reported as an IOException.
        if (searchJson.isJsonObject() && searchJson.getAsJsonObject().get(FIELD_RESULT_ERROR) != null) {
            throw new IOException("error fetching twitter data: " +
                    searchJson.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());
        }
        // With a parent field such as "statuses" the tweets are read from that field of the
        // top-level object; otherwise the whole document must be an array.
        final JsonArray statuses = !StringUtils.isEmpty(tweetsParentField) ? searchJson.getAsJsonObject().
                getAsJsonArray(tweetsParentField) : searchJson.getAsJsonArray();
        return parseTweets(statuses, limit);
    }

    /**
     * Parse json search result items
     *
     * @param statuses json array to parse
     * @param limit    maximum items to parse
     * @return list of parsed items
     * @throws IOException if an item can't be parsed
     */
    public static List<TwitterEntry> parseTweets(JsonArray statuses, int limit) throws IOException {
        // Initial capacity is capped at 20 so a large limit does not preallocate; limit must not
        // be negative.
        final List<TwitterEntry> tweets = new ArrayList<TwitterEntry>(Math.min(limit, 20));
        // Dropped entries still count toward the limit: with limit 5 and two entries lacking text
        // among the first five, at most 3 tweets come back.
        for (int i = 0; i < statuses.size() && i < limit; ++i) {
            TwitterEntry item = parseTwitterItem(statuses.get(i).getAsJsonObject());
            if (item != null) {
                tweets.add(item);
            }
        }
        return tweets;
    }

    /**
     * Parse json object to twitter item
     *
     * @param statusObject json object with twitter entry
     * @return parsed item, or null if it has no text or user
     * @throws IOException if the entry date can't be parsed
     */
    public static TwitterEntry parseTwitterItem(JsonObject statusObject) throws IOException {
        try {
            final JsonElement userElement = statusObject.get(JSON_TW_USER);
            // Read from "full_text" because the requests ask for extended tweet mode.
            String text = statusObject.get("full_text").getAsString();
            // Entries with empty text or no user object are skipped and return null rather than
            // failing.
            if (StringUtils.isEmpty(text) || userElement == null || !userElement.isJsonObject()) {
                return null;
            }
            TwitterEntry twItem = new TwitterEntry();
            twItem.setId(statusObject.get(JSON_TW_ID).getAsString());
            // The date is parsed with an English locale whatever the device locale is; a
            // ParseException becomes an IOException below.
            twItem.setDate(TWITTER_DATE_PARSER.parse(statusObject.get(JSON_TW_DATE).getAsString()).getTime());
            final JsonObject userObject = userElement.getAsJsonObject();
            twItem.setUserId(userObject.get(JSON_TW_USER_ID).getAsString());
            twItem.setUserName(userObject.get(JSON_TW_USER_NAME).getAsString());
            String userPicUrl = userObject.get(JSON_TW_USER_IMAGE).getAsString();
            // Removing "_normal" from the profile image url turns ".../abc_normal.jpg" into
            // ".../abc.jpg".
            twItem.setUserPicUrl(userPicUrl != null ? userPicUrl.replace("_normal", "") : userPicUrl);
            final JsonObject entities = statusObject.getAsJsonObject(JSON_TW_ENTITIES);
            final List<CharSequence> images = new ArrayList<CharSequence>();
            if (entities != null) {
                final JsonArray media = entities.getAsJsonArray(JSON_TW_ENTITY_MEDIA);
                if (media != null && media.size() > 0) {
                    for (int i = 0; i < media.size(); ++i) {
                        JsonElement mediaEl = media.get(i);
                        if (mediaEl.isJsonObject()) {
                            JsonObject mediaObj = mediaEl.getAsJsonObject();
                            // Only media of type "photo" are kept, in their original order.
                            if (JSON_TW_ENTITY_MEDIA_PHOTO_TYPE.equals(mediaObj.get(JSON_TW_ENTITY_MEDIA_TYPE)
                                    .getAsString())) {
                                images.add(mediaObj.get(JSON_TW_ENTITY_MEDIA_URL).getAsString());
                            }
                        }
                    }
                }
                final JsonArray urls = entities.getAsJsonArray(JSON_TW_ENTITY_URLS);
                if (urls != null && urls.size() > 0) {
                    for (int i = 0; i < urls.size(); ++i) {
                        final JsonObject urlObject = urls.get(i).getAsJsonObject();
                        final String shortUrl = urlObject.get("url").getAsString();
                        final String expandedUrl = urlObject.get("expanded_url").getAsString();
                        // Each shortened link in the text is replaced everywhere it appears by its
                        // expanded form.
                        text = text.replace(shortUrl, expandedUrl);
                    }
                }
            }

            twItem.setImageSources(images);
            if (!images.isEmpty()) {
                // The first photo becomes the content url; with no photos the content url is left
                // unset.
                twItem.setContentUrl(images.get(0));
            }
            twItem.setText(text);
            return twItem;
        } catch (ParseException e) {
            AppContext.logger().error(TwitterApi.class, "can't parse json entry", e);
            String message = "can't parse json entry '" + statusObject.toString().substring(0, 10) +
                    "...' to twitter item";
            AppContext.logger()
                    .error(TwitterApi.class, message + ", full entry: " + statusObject.toString());
            throw new IOException(message, e);
        }
    }

}
