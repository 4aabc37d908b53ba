package com.evbetia.player.app.event.camera.sony

/**
 * Action values that SonyCameraManager passes to applyActionWithConfig.
 */
const val START = "start"
const val STOP = "stop"

private const val DEFAULT_CONSOLE_BASE = "https://us.console.aitrios.sony-semicon.com/api/v2"
private const val DEFAULT_TOKEN_URL = "https://auth.aitrios.sony-semicon.com/oauth2/default/v1/token"
private const val DEFAULT_SCOPE = "system"
private const val TAG = "AitriosController"
