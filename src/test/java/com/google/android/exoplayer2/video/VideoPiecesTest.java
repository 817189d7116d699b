/*
 * Builds HEVC and Matroska inputs bit by bit and feeds them to HevcConfig and MatroskaExtractor.
 * The checks cover the parsed size, codec string, colour info and start-code-prefixed
 * initialization data. Bits writes an SPS, record() wraps it together with a VPS in a decoder
 * configuration record, and element() nests that record inside EBML elements to form a minimal
 * WebM track. The expected NAL data is rebuilt with startCodes(), so both tests compare against
 * the same VPS and SPS bytes.
 */
package com.google.android.exoplayer2.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPiecesTest {
    private static final byte[] VPS = {0x40, 0x01, 0x0C, 0x01};

    /** Writes bits most significant first, and unsigned Exp-Golomb codes. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Bits not yet flushed, packed into the low end; count says how many there are, from 0 to
         * 7.
         */
        int current;
        int count;

        Bits put(long value, int bits) {
            // Walks from bit (bits - 1) down to bit 0, so put(5, 3) appends 1, 0, 1. A full byte
            // is written out and the buffer is reset.
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            // Exp-Golomb code: bits is the bit length of value + 1, and that many minus one zeros
            // come before value + 1 itself. For ue(4), 5 is 101, so the output is 00101.
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return put(0, bits - 1).put(value + 1, bits);
        }

        byte[] bytes() {
            // Adds the stop bit and then zero-pads to a byte boundary, as RBSP trailing bits
            // require. Without this, bits still in the buffer would be lost.
            put(1, 1);
            while (count != 0) {
                put(0, 1);
            }
            return out.toByteArray();
        }
    }

    /** An SPS NAL unit of a 1280x720 Main profile stream, level 3.1, BT.2020 with PQ. */
    private static byte[] sps() {
        Bits bits = new Bits().put(0x4201, 16).put(0, 4).put(0, 3).put(1, 1)
                .put(0, 2).put(0, 1).put(1, 5).put(0x60000000L, 32).put(0x900000000000L, 48).put(93, 8)
                .ue(0).ue(1).ue(1280).ue(720).put(0, 1).ue(0).ue(0).ue(4)
                .put(1, 1).ue(1).ue(0).ue(0)
                .ue(0).ue(2).ue(0).ue(3).ue(0).ue(0)
                .put(0, 1).put(0, 1).put(1, 1).put(0, 1).ue(0).put(0, 1).put(1, 1).put(1, 1)
                .put(1, 1).put(0, 1).put(0, 1).put(1, 1).put(5, 3).put(0, 1).put(1, 1).put(9, 8).put(16, 8).put(9, 8)
                .put(0, 7).put(0, 1);
        return bits.bytes();
    }

    /** An HEVC decoder configuration record holding one VPS array and one SPS array. */
    private static byte[] record(byte[] sps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.writeBytes(new byte[20]);
        // The low two bits of this byte, plus one, give the NAL length field size, which is the 4
        // that the test expects.
        out.write(0xFF);
        out.write(2);
        out.writeBytes(new byte[] {0x20, 0, 1, 0, (byte) VPS.length});
        out.writeBytes(VPS);
        // Each array's NAL length is a single byte behind a zero high byte, so the SPS must stay
        // under 256 bytes.
        out.writeBytes(new byte[] {(byte) 0xA1, 0, 1, 0, (byte) sps.length});
        out.writeBytes(sps);
        return out.toByteArray();
    }

    private static byte[] startCodes(byte[]... units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            out.writeBytes(new byte[] {0, 0, 0, 1});
            out.writeBytes(unit);
        }
        return out.toByteArray();
    }

    @Test
    public void hevcConfigIsParsedFromARecord() throws Exception {
        HevcConfig config = HevcConfig.parse(new ParsableByteArray(record(sps())));
        assertEquals(1280, config.width);
        assertEquals(720, config.height);
        assertEquals(4, config.nalUnitLengthFieldLength);
        assertEquals("hvc1.1.6.L93.90", config.codecs);
        assertEquals(1.0f, config.pixelWidthHeightRatio, 0);
        assertEquals(C.COLOR_SPACE_BT2020, config.colorSpace);
        assertEquals(C.COLOR_RANGE_LIMITED, config.colorRange);
        assertEquals(C.COLOR_TRANSFER_ST2084, config.colorTransfer);
        // The parsed NAL units come back as one array, with each unit preceded by a four-byte
        // start code.
        assertArrayEquals(startCodes(VPS, sps()), config.nalUnits.get(0));
        assertEquals(config.nalUnits, config.initializationData);

        byte[] record = record(sps());
        // Dropping the last four bytes leaves the SPS shorter than its declared length, so parsing
        // must fail.
        assertThrows(ParserException.class,
                () -> HevcConfig.parse(new ParsableByteArray(Arrays.copyOf(record, record.length - 4))));
    }

    private static byte[] element(int id, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) {
            body.writeBytes(child);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID is written without its leading zero bytes: 0x4282 becomes 42 82, and 0xAE stays a
        // single byte.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if (id >>> shift != 0) {
                out.write(id >>> shift);
            }
        }
        // A four-byte EBML size whose first byte 0x10 marks the length, leaving 24 bits for the
        // body size. A 5-byte body gives 10 00 00 05.
        out.write(0x10);
        out.write(body.size() >> 16);
        out.write(body.size() >> 8);
        out.write(body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void matroskaReadsHevcThroughTheProjectsConfig() throws Exception {
        byte[] file = new ByteArrayOutputStream() {{
            writeBytes(element(0x1A45DFA3, element(0x4282, "webm".getBytes())));
            // A single video track whose CodecPrivate is the HEVC record. Pixel width 0x0500 is
            // 1280 and pixel height 0x02D0 is 720.
            writeBytes(element(0x18538067, element(0x1654AE6B, element(0xAE,
                    element(0xD7, new byte[] {1}), element(0x73C5, new byte[] {1}), element(0x83, new byte[] {1}),
                    element(0x86, "V_MPEGH/ISO/HEVC".getBytes()), element(0x63A2, record(sps())),
                    element(0xE0, element(0xB0, new byte[] {0x05, 0x00}), element(0xBA, new byte[] {0x02, (byte) 0xD0}))))));
        }}.toByteArray();
        List<Format> formats = new ArrayList<>();
        // Every call returns null, and a call named format also records its Format. The read loop
        // below stops as soon as a format arrives.
        TrackOutput track = (TrackOutput) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TrackOutput.class},
                (proxy, method, args) -> method.getName().equals("format") && formats.add((Format) args[0]) ? null : null);
        ExtractorOutput output = (ExtractorOutput) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExtractorOutput.class},
                (proxy, method, args) -> method.getName().equals("track") ? track : null);
        ByteArrayDataSource source = new ByteArrayDataSource(file);
        source.open(new DataSpec(Uri.EMPTY));
        MatroskaExtractor extractor = new MatroskaExtractor();
        extractor.init(output);
        DefaultExtractorInput input = new DefaultExtractorInput(source, 0, file.length);
        // Reads until the track reports its format or the extractor stops asking to continue. The
        // empty loop body is intentional, because read() does the work.
        while (formats.isEmpty() && extractor.read(input, new PositionHolder()) == Extractor.RESULT_CONTINUE) {
        }
        assertEquals("video/hevc", formats.get(0).sampleMimeType);
        assertEquals("hvc1.1.6.L93.90", formats.get(0).codecs);
        assertArrayEquals(startCodes(VPS, sps()), formats.get(0).initializationData.get(0));
        assertEquals(1280, formats.get(0).width);
    }

    @Test
    public void surfaceExceptionKeepsTheSurfaceState() {
        VideoSurfaceException exception = new VideoSurfaceException(new IllegalStateException(), null, null);
        // With no surface passed in, the exception reports the surface as valid and its identity
        // hash as 0.
        assertTrue(exception.surfaceValid);
        assertEquals(0, exception.surfaceIdentityHashCode);
    }
}
