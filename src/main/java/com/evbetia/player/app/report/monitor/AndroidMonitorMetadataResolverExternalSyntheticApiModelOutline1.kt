package com.evbetia.player.app.report.monitor

/**
 * Declares no members, constructor or supertype, so it carries no state.
 */
internal class AndroidMonitorMetadataResolverExternalSyntheticApiModelOutline1
