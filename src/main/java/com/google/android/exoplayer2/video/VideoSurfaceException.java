package com.google.android.exoplayer2.video;

import android.view.Surface;

import com.google.android.exoplayer2.mediacodec.MediaCodecDecoderException;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

/**
 * An exception that occurs when rendering to a {@link android.view.Surface}.
 */
public class VideoSurfaceException extends MediaCodecDecoderException {

  /**
   * The {@link System#identityHashCode(Object)} of the surface.
   */
  public final int surfaceIdentityHashCode;

  /**
   * Whether the surface was valid when the exception was created.
   */
  public final boolean surfaceValid;

  /**
   * The surface may be null. A null surface counts as valid, and its identity hash code is 0.
   */
  public VideoSurfaceException(Throwable cause, MediaCodecInfo codecInfo, Surface surface) {
    super(cause, codecInfo);
    this.surfaceIdentityHashCode = System.identityHashCode(surface);
    this.surfaceValid = surface == null || surface.isValid();
  }
}
