/*
 * Reads an MP4's total video track duration with jcodec and returns it multiplied by 1000 and
 * floored, so 12.3456 becomes 12345. Any failure is logged as a warning and yields 0.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;

public class Mp4Extractor {
	
		
	public static long getDuration(File mp4) {
		long duration = 0;
		
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			 return (long) Math.floor(FrameGrab.createFrameGrab(ch).getVideoTrack().getMeta().getTotalDuration() * 1000);

        }catch (Throwable th) {
        	AppContext.logger().warn(Mp4Extractor.class, "can't parse "+mp4+" for duration");
        }
	
		return duration;
	}	

}
