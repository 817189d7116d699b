package com.google.android.exoplayer2.video;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import com.google.android.exoplayer2.ParserException;

/**
 * Represents HEVC initialization data.
 */
public final class HevcConfig {

  /**
   * The initialization data for the HEVC decoder. When non-empty it holds a single buffer with all
   * NAL units of the configuration, each preceded by a start code.
   */
  public final List<byte[]> nalUnits;

  /** The same list under the name ExoPlayer's MP4 and Matroska readers use. */
  public final List<byte[]> initializationData;

  /**
   * The length of the size field in HEVC file samples.
   */
  public final int nalUnitLengthFieldLength;

  /**
   * The codec string built from the first SPS NAL unit, or null if there is none.
   */
  public final String codecs;

  /**
   * The width of the video, in pixels, or -1 if unknown.
   */
  public final int width;

  /**
   * The height of the video, in pixels, or -1 if unknown.
   */
  public final int height;

  /**
   * The pixel width height ratio.
   */
  public final float pixelWidthHeightRatio;

  /** The color space, range and transfer of the SPS, or -1 if unknown. */
  public final int colorSpace;
  public final int colorRange;
  public final int colorTransfer;

  /**
   * Instances are only built by parse, which passes an empty list or a single buffer for nalUnits.
   */
  private HevcConfig(List<byte[]> nalUnits, int nalUnitLengthFieldLength, int width, int height,
                     float pixelWidthHeightRatio, String codecs, int colorSpace, int colorRange,
                     int colorTransfer) {
    this.nalUnits = nalUnits;
    this.initializationData = nalUnits;
    this.colorSpace = colorSpace;
    this.colorRange = colorRange;
    this.colorTransfer = colorTransfer;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
    this.width = width;
    this.height = height;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    this.codecs = codecs;
  }

  /** Creates an instance from the contents of {@code data}, starting at its current position. */
  public static HevcConfig parse(ParsableByteArray data) throws ParserException {
    // Truncated or inconsistent input overruns an array or the data's limit during the reads,
    // skips or copies, and is reported as a malformed container instead.
    try {
      // Skip to the byte holding lengthSizeMinusOne.
      data.skipBytes(21);
      // Only the low two bits hold lengthSizeMinusOne, so the field length returned below is 1 to
      // 4. For example, 0xFF gives 3, so the length is 4.
      int lengthSizeMinusOne = data.readUnsignedByte() & 3;

      // Calculate the combined size of all NAL units, including their start codes.
      int numberOfArrays = data.readUnsignedByte();
      // The first pass only measures the units. The position is saved so the second pass re-reads
      // the same arrays from the start.
      int csdStartPosition = data.getPosition();
      int nalUnitsTotalLength = 0;
      for (int i = 0; i < numberOfArrays; i++) {
        data.skipBytes(1); // Array header byte.
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          int nalUnitLength = data.readUnsignedShort();
          // Four bytes are reserved ahead of each unit for its start code. For example, two units
          // of 10 and 20 bytes give 4 + 10 + 4 + 20 = 38.
          nalUnitsTotalLength += 4 + nalUnitLength;
          data.skipBytes(nalUnitLength);
        }
      }

      // Rewind to the first array header for the copying pass.
      data.setPosition(csdStartPosition);

      // Search through the NAL units for data required to populate codecs.
      byte[] buffer = new byte[nalUnitsTotalLength];
      int bufferPosition = 0;
      String codecs = null;
      int width = -1;
      int height = -1;
      // These defaults are kept when no array of type 0x21 is present.
      float pixelWidthHeightRatio = 1.0f;
      int colorSpace = -1;
      int colorRange = -1;
      int colorTransfer = -1;
      for (int i = 0; i < numberOfArrays; i++) {
        // The top bit of the header byte is dropped, so only the low seven bits are compared with
        // 0x21.
        int nalUnitType = data.readUnsignedByte() & 0x7F;
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          // Copy a start code followed by the NAL unit data into the buffer.
          int nalUnitLength = data.readUnsignedShort();
          System.arraycopy(NalUnitUtil.NAL_START_CODE, 0, buffer, bufferPosition,
              NalUnitUtil.NAL_START_CODE.length);
          bufferPosition += NalUnitUtil.NAL_START_CODE.length;
          // Copies from the backing array at the current position without advancing it. The skip
          // after the parse is what moves past the unit.
          System.arraycopy(data.getData(), data.getPosition(), buffer, bufferPosition, nalUnitLength);
          // Only the first unit of each 0x21 array is parsed. If several such arrays exist, the
          // last one's values win.
          if (nalUnitType == 0x21 && j == 0) {
            // Parses the copy in buffer, in the range after the start code.
            NalUnitUtil.H265SpsData hevcSpsData = NalUnitUtil.parseH265SpsNalUnit(buffer,
                bufferPosition,
                bufferPosition + nalUnitLength);
            width = hevcSpsData.width;
            height = hevcSpsData.height;
            pixelWidthHeightRatio = hevcSpsData.pixelWidthHeightRatio;
            colorSpace = hevcSpsData.colorSpace;
            colorRange = hevcSpsData.colorRange;
            colorTransfer = hevcSpsData.colorTransfer;
            codecs = CodecSpecificDataUtil.buildHevcCodecString(hevcSpsData.generalProfileSpace,
                hevcSpsData.generalTierFlag, hevcSpsData.generalProfileIdc,
                hevcSpsData.generalProfileCompatibilityFlags,
                hevcSpsData.constraintBytes, hevcSpsData.generalLevelIdc);
          }
          bufferPosition += nalUnitLength;
          data.skipBytes(nalUnitLength);
        }
      }

      // An empty list is returned when there are no units, either because there are no arrays or
      // because all units are zero length.
      List<byte[]> initializationData =
          nalUnitsTotalLength == 0 ? Collections.<byte[]>emptyList()
              : Collections.singletonList(buffer);
      return new HevcConfig(initializationData, lengthSizeMinusOne + 1, width, height,
          pixelWidthHeightRatio, codecs, colorSpace, colorRange, colorTransfer);
    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
      throw ParserException.createForMalformedContainer("Error parsing HEVC config", e);
    }
  }

}
