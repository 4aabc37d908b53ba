/*
 * Reads an MP4 file's movie metadata through jcodec, picks the first track whose stsd entry is a
 * sample entry and whose box reports video, and gives its duration in milliseconds. The
 * constructor parses the movie and chooses the video track at once, so later getters only read
 * stored fields. The static helper opens the file, builds an extractor and turns any failure into
 * a logged warning and zero.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.IOException;

import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.FramesMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;

public class Mp4Extractor {

  MovieBox movie;
  AbstractMP4DemuxerTrack videoTrack;
  private SeekableByteChannel input;

  /**
   * Parsing happens here, so a channel with no movie box fails construction with an IOException.
   */
  public Mp4Extractor(SeekableByteChannel input) throws IOException {
    this.input = input;
    findMovieBox(input);
  }

  public AbstractMP4DemuxerTrack create(TrakBox trak) {
    // A zero default sample size means per-sample sizes (frames); otherwise fixed-size PCM samples
    SampleSizesBox stsz = Box.findFirst(trak, SampleSizesBox.class, "mdia", "minf", "stbl", "stsz");
    return stsz.getDefaultSize() == 0 ? new FramesMP4DemuxerTrack(movie, trak, input)
        : new PCMMP4DemuxerTrack(movie, trak, input);
  }

  private void findMovieBox(SeekableByteChannel input) throws IOException {
    movie = MP4Util.parseMovie(input);
    if (movie == null)
      throw new IOException("Could not find movie meta information box");
    processHeader(movie);
  }

  public long getDuration() {
    AbstractMP4DemuxerTrack track = getVideoTrack();
    // Duration is a rational num/den in seconds, scaled before dividing to keep precision:
    // 450000/90000 gives 450000*1000/90000 = 5000 ms. No video track yields 0.
    return track != null ? track.getDuration().getNum() * 1000L / track.getDuration().getDen() : 0L;
  }

  public AbstractMP4DemuxerTrack getVideoTrack() {
    return videoTrack;
  }

  private void processHeader(NodeBox moov) throws IOException {
    for (TrakBox trak : Box.findAll(moov, TrakBox.class, "trak")) {
      Box box = Box.findFirst(trak, Box.class, "mdia", "minf", "stbl", "stsd", null);
      if (box != null && box instanceof SampleEntry) {
        AbstractMP4DemuxerTrack track = create(trak);

        if (track.getBox().isVideo()) {
          videoTrack = track;
          // Stopping here keeps the first video track when several exist.
          break;
        }
      }
    }
  }

  public static long getDuration(File media) {
    final long duration;

    // Try-with-resources closes the channel even when parsing throws.
    try (FileChannelWrapper inputChannel = NIOUtils.readableFileChannel(media)) {
      Mp4Extractor extractor = new Mp4Extractor(inputChannel);

      duration = extractor.getDuration();
    } catch (Throwable th) {
      AppContext.logger().warn(Mp4Extractor.class, "can't parse " + media + " for duration");
      return 0;
    }

    return duration;
  }
}
