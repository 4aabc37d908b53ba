package com.evbetia.player.platform.impl.ui.view.render;

public interface IRenderer {
    /**initializes the renderer for the given surface size*/
    void initialize(int width, int height);

    /**
     * Views call this from terminate and also each time their frame thread is torn down, so it can
     * run more than once.
     */
    void destroy();

    /** Called to draw the current frame.
    * <p>
    * This method is always called on the renderer thread.
    * It is safe to perform rendering operations synchronously here
    *
    * @param time the time of frame in nanoseconds.
    */
   void onDrawFrame(long time) throws Exception;

   /**
    * Forwarded from the hosting view's resume and pause.
    */
   void resume();

   void pause();

   /**Renderer with updatable text*/
   interface ITextRenderer extends IRenderer {
      void updateText(CharSequence newText);
   }

}
