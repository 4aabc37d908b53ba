package com.evbetia.player.model.item.change;

public interface ContentChangeDispatcher {
    public static class EmbedLimitException extends Exception {
        /**
         * The first %d receives the limit and the second the used count, in the order the
         * constructor passes them.
         */
        static String LIMIT_MESSAGE = "too many external creatives (limit: %d, used: %d). Please add linked creative to the screen playlist (use only on events to avoid item regular playback)";

        public EmbedLimitException(int maxEmbeds, int usedEmbeds){
            super(String.format(LIMIT_MESSAGE, maxEmbeds, usedEmbeds));
        }
    }
    /**
     * The caller's listener is keyed by identity of the listener object, so registering the same
     * listener again replaces its earlier key.
     */
    void addModifiedListener(ContentChangeListener listener, String compositeKey, long lastModified, String label) throws EmbedLimitException;
    void removeModifiedListener(ContentChangeListener listener);
    /**
     * @return screen composite modified if the screen contains the key, else header modified or defaultModified
     */
    long getModified(String compositeKey, long defaultModified);

    public static interface ContentChangeListener {
        void onChange(String compositeKey, Long lastModified);

        /**
         * called for registered header listeners when they are cleared after listener items changed on screen update
         */
        void onReset(String compositeKey, Long lastModified);
    };
}
