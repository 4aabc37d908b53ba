/*
 * Device families that commands and dispatch calls target.
 */
package com.evbetia.player.app.service.devicemanagement

enum class DeviceModel {
    MINIX,
    AMAZON,
    SONY,
    PHILIPS,
    QBIC,
    GENIATECH,
    TCL,
    TCLDS,
}
