/*
 * One deprecated static method takes a listener and format; its body is empty.
 */
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.Format;

public final class VideoFormatUtil {

  @Deprecated
  public static void onVideoFormatChanged(VideoRendererEventListener eventListener, Format format) {
  }
}
