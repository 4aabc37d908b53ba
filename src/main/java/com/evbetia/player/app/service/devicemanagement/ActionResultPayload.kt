/*
 * Marker type shared by result data attached to a finished action.
 */
package com.evbetia.player.app.service.devicemanagement

interface ActionResultPayload
