/*
 * Parses a source string "id;forceId". "2;forceId" gives deviceId 2 and forceDeviceId true, "2"
 * gives 2 and false, and null or an empty id gives -1 and false. A non-numeric id throws
 * IllegalArgumentException.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import org.apache.commons.lang3.StringUtils;

class CameraCaptureSource {
    public final int deviceId;
    public final boolean forceDeviceId;

    public CameraCaptureSource(final String typeInfo) {
        String[] params = typeInfo != null ? typeInfo.split(";") : new String[]{};
        if (params.length > 0 && !StringUtils.isEmpty(params[0])) {
            try {
                deviceId = Integer.parseInt(params[0]);
                forceDeviceId = params.length > 1 && "forceId".equals(params[1]);
            } catch (Exception ex) {
                throw new IllegalArgumentException("invalid source id: " + params[0]);
            }
        } else {
            deviceId = -1;
            forceDeviceId = false;
        }
    }
}
