package com.evbetia.player.ui.view;

/**
 * A web page that plays a video through a script injected into it.
 */
public interface IWebVideoPageView extends IWebPageView {
}
