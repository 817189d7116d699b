package com.google.android.exoplayer2.video;

import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;

/**
 * A listener for video frames about to be rendered.
 */
public interface VideoFrameMetadataListener {

  /**
   * Called when a frame is about to be rendered.
   *
   * @param presentationTimeUs The presentation time of the frame.
   * @param releaseTimeNs The time at which the frame should be displayed.
   * @param format The format associated with the frame.
   * @param mediaFormat The framework media format associated with the frame.
   */
  void onVideoFrameAboutToBeRendered(
      long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
