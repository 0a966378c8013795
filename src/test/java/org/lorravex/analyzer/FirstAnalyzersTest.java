/*
 * Feeds hand-built headers of the original formats to the default instance and compares the ten
 * values from TestImages.values with expected lists. Some cases push an APP1 segment, GIF frame
 * data or an XCF property past the read buffer. Those cases read through analyzeBuffered, as
 * analyze(File) does, to show the oversized part is skipped or counted rather than cutting the
 * parse short. Comment collection and image counting show up only under allOptions.
 */
package org.lorravex.analyzer;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lorravex.TestImages.allOptions;
import static org.lorravex.TestImages.analyze;
import static org.lorravex.TestImages.analyzeBuffered;
import static org.lorravex.TestImages.bytes;
import static org.lorravex.TestImages.ints;
import static org.lorravex.TestImages.shorts;
import static org.lorravex.TestImages.values;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;

/**
 * The analyzers of the first commit, through LorraVexFactory.getDefaultInstance().
 */
class FirstAnalyzersTest {

    /**
     * Keeps the same order as TestImages.values; the comments vararg becomes a list, so a case
     * with no comments expects an empty list.
     */
    static List<Object> expected(String format, String mimeType, int width, int height, int bitsPerPixel,
            boolean progressive, int numberOfImages, float dpiX, float dpiY, String... comments) {
        return Arrays.asList(format, mimeType, width, height, bitsPerPixel, progressive, numberOfImages, dpiX, dpiY,
                Arrays.asList(comments));
    }

    @Test
    void jpegJfifDensityProgressiveAndComment() throws Exception {
        // APP0 of length 16 holds JFIF, units 1 and densities 300 by 150, and COM of length 10
        // holds eight text bytes. The 0xC2 frame gives precision 8, height 30, width 40 and 3
        // components, hence 24 bits and progressive true.
        byte[] jpeg = bytes(0xff, 0xd8,
                0xff, 0xe0, shorts(BIG_ENDIAN, 16), "JFIF", 0, 1, 1, 1, shorts(BIG_ENDIAN, 300, 150), 0, 0,
                0xff, 0xfe, shorts(BIG_ENDIAN, 10), "hi there",
                0xff, 0xc2, shorts(BIG_ENDIAN, 17), 8, shorts(BIG_ENDIAN, 30, 40), 3);
        assertEquals(expected("JPEG", "image/jpeg", 40, 30, 24, true, 0, 300f, 150f, "hi there"),
                values(analyze(allOptions(), jpeg)));
        // An APP1 segment longer than the read buffer is skipped whole.
        byte[] exif = bytes(0xff, 0xd8, 0xff, 0xe1, shorts(BIG_ENDIAN, 9002), new byte[9000],
                0xff, 0xc0, shorts(BIG_ENDIAN, 17), 8, shorts(BIG_ENDIAN, 30, 40), 3);
        // Length 9002 counts its own two bytes plus the 9000 filler bytes; the width comes from
        // the 0xC0 frame behind them.
        assertEquals(40, analyzeBuffered(new Configuration(), exif).getWidth());
    }

    @Test
    void gifCountsFramesAndCollectsCommentsOnlyWhenAsked() throws Exception {
        // A descriptor at 0,0 sized 40 by 30 with no local table, then LZW code size 2, one 2-byte
        // sub-block and the terminator.
        byte[] frame = bytes(0x2c, shorts(LITTLE_ENDIAN, 0, 0, 40, 30), 0, 2, 2, 0x4c, 0x01, 0);
        // Global colour table of 2 entries, colour resolution 8 bits.
        byte[] gif = bytes("GIF89a", shorts(LITTLE_ENDIAN, 40, 30), 0xf0, 0, 0, new byte[6],
                0x21, 0xfe, 5, "hello", 0, frame, frame, 0x3b);
        assertEquals(expected("GIF", "image/gif", 40, 30, 8, false, 2, 0f, 0f, "hello"),
                values(analyze(allOptions(), gif)));
        // Under the default Configuration the frame count stays 0 and no comment is returned.
        assertEquals(expected("GIF", "image/gif", 40, 30, 8, false, 0, 0f, 0f), values(analyze(gif)));
        // Frames whose data runs past the read buffer are still counted.
        byte[] bigFrame = bytes(0x2c, shorts(LITTLE_ENDIAN, 0, 0, 40, 30), 0, 2,
                bytes(Collections.nCopies(40, bytes(255, new byte[255])).toArray()), 0);
        // Each big frame carries forty sub-blocks of 255 data bytes before its terminator.
        byte[] bigGif = bytes("GIF89a", shorts(LITTLE_ENDIAN, 40, 30), 0xf0, 0, 0, new byte[6], bigFrame, bigFrame, 0x3b);
        assertEquals(2, analyzeBuffered(allOptions(), bigGif).getNumberOfImages());
    }

    @Test
    void bmpSizeBitsAndDpi() throws Exception {
        byte[] bmp = bytes("BM", new byte[16], ints(LITTLE_ENDIAN, 40, 30), shorts(LITTLE_ENDIAN, 1, 8),
                ints(LITTLE_ENDIAN, 0, 0, 3937, 1968));
        ImageInfo info = analyze(bmp);
        // 3937 pixels per metre times 0.0254 is about 100.0 dpi, and 1968 about 49.99.
        assertEquals(expected("BMP", "image/bmp", 40, 30, 8, false, 0, 3937 * 0.0254f, 1968 * 0.0254f), values(info));
        assertEquals(100f, info.getPhysicalWidthDpi(), 0.01f);
        // A negative height marks a top-down bitmap.
        byte[] topDown = bytes("BM", new byte[16], ints(LITTLE_ENDIAN, 40, -30), shorts(LITTLE_ENDIAN, 1, 8), new byte[16]);
        assertEquals(30, analyze(topDown).getHeight());
    }

    @Test
    void iffIlbmBitmapHeader() throws Exception {
        // ANNO's odd length 3 is padded by one byte. BMHD then gives width 40, height 30, two zero
        // origin shorts and 5 planes, reported as 5 bits per pixel.
        byte[] iff = bytes("FORM", ints(BIG_ENDIAN, 60), "ILBM", "ANNO", ints(BIG_ENDIAN, 3), "abc", 0,
                "BMHD", ints(BIG_ENDIAN, 20), shorts(BIG_ENDIAN, 40, 30, 0, 0), 5, new byte[11]);
        assertEquals(expected("IFF", "image/iff", 40, 30, 5, false, 0, 0f, 0f), values(analyze(iff)));
    }

    @Test
    void icoAndCurStillReadAsIconAndCursor() throws Exception {
        // 32 x 32, 0 colours (so the bit count at 12 is used), planes 1, 32 bits.
        byte[] ico = bytes(shorts(LITTLE_ENDIAN, 0, 1, 1), 32, 32, 0, 0, shorts(LITTLE_ENDIAN, 1, 32),
                ints(LITTLE_ENDIAN, 0x1080, 22));
        // Offset 22 is the end of the 6-byte directory header plus one 16-byte entry.
        assertEquals(expected("ICO", "image/vnd.microsoft.icon", 32, 32, 32, false, 1, 0f, 0f),
                values(analyze(ico)));
        // The hot spot (5, 7) stands where an icon has planes and bit count.
        byte[] cur = bytes(shorts(LITTLE_ENDIAN, 0, 2, 1), 48, 16, 0, 0, shorts(LITTLE_ENDIAN, 5, 7),
                ints(LITTLE_ENDIAN, 0x1030, 22));
        // Type 2 gives CUR under the same MIME type and 0 bits per pixel.
        assertEquals(expected("CUR", "image/vnd.microsoft.icon", 48, 16, 0, false, 1, 0f, 0f),
                values(analyze(cur)));
        // Width and height bytes of 0 stand for 256.
        byte[] ico256 = bytes(shorts(LITTLE_ENDIAN, 0, 1, 1), 0, 0, 0, 0, shorts(LITTLE_ENDIAN, 1, 32),
                ints(LITTLE_ENDIAN, 0x1080, 22));
        assertEquals(Arrays.asList(256, 256), values(analyze(ico256)).subList(2, 4));
    }

    @Test
    void icoWith16ColoursHas4BitsPerPixel() throws Exception {
        byte[] ico = bytes(shorts(LITTLE_ENDIAN, 0, 1, 1), 32, 32, 16, 0, shorts(LITTLE_ENDIAN, 1, 4),
                ints(LITTLE_ENDIAN, 0x2e8, 22));
        // Colour count 16 and bit count 4 both agree with the 4 expected here.
        assertEquals(4, analyze(ico).getBitsPerPixel());
    }

    @Test
    void xcfResolutionProperty() throws Exception {
        // The magic text and its zero byte come first, then width 64, height 48 and base type 0,
        // with 24 bits expected. Property 17 follows with one byte, property 19 with the floats
        // 150 and 75, and an end property of type and length 0.
        byte[] xcf = bytes("gimp xcf file", 0, ints(BIG_ENDIAN, 64, 48, 0),
                ints(BIG_ENDIAN, 17, 1), 0, ints(BIG_ENDIAN, 19, 8, Float.floatToIntBits(150f), Float.floatToIntBits(75f)),
                ints(BIG_ENDIAN, 0, 0));
        assertEquals(expected("XCF", "application/x-xcf", 64, 48, 24, false, 0, 150f, 75f), values(analyze(xcf)));
        // A property longer than the read buffer before the resolution is skipped whole.
        byte[] bigProperty = bytes("gimp xcf file", 0, ints(BIG_ENDIAN, 64, 48, 0), ints(BIG_ENDIAN, 21, 9000), new byte[9000],
                ints(BIG_ENDIAN, 19, 8, Float.floatToIntBits(150f), Float.floatToIntBits(75f)), ints(BIG_ENDIAN, 0, 0));
        // Property 21 declares and carries 9000 bytes ahead of the resolution.
        assertEquals(150f, analyzeBuffered(new Configuration(), bigProperty).getPhysicalWidthDpi());
    }
}
