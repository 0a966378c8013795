/*
 * Feeds hand-built headers of the added formats to the default instance. Each case checks the
 * values the analyzer reports and the exact InvalidDataException message for the header fields it
 * rejects. TIFF runs in both byte orders and SWF both plain and deflated. The netpbm case spans
 * three subtypes, comments and maxval.
 */
package org.lorravex.analyzer;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lorravex.TestImages.allOptions;
import static org.lorravex.TestImages.analyze;
import static org.lorravex.TestImages.bytes;
import static org.lorravex.TestImages.ints;
import static org.lorravex.TestImages.shorts;
import static org.lorravex.TestImages.values;
import static org.lorravex.analyzer.FirstAnalyzersTest.expected;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.lorravex.InvalidDataException;

/**
 * The analyzers added beside the first commit's, through LorraVexFactory.getDefaultInstance().
 */
class NewAnalyzersTest {

    /**
     * The signature, IHDR length 13, 40 by 30, depth 8 and the given colour type. Then come
     * compression and filter 0, interlace 1 and four zero CRC bytes.
     */
    private static byte[] png(int colorType) {
        return bytes(0x89, "PNG\r\n", 0x1a, "\n", ints(BIG_ENDIAN, 13), "IHDR", ints(BIG_ENDIAN, 40, 30),
                8, colorType, 0, 0, 1, new byte[4]);
    }

    @Test
    void pngIhdrAndItsColourType() throws Exception {
        // Colour type 6 at depth 8 gives 32 bits, and interlace 1 gives progressive true.
        assertEquals(expected("PNG", "image/png", 40, 30, 32, true, 0, 0f, 0f), values(analyze(png(6))));
        assertEquals("Invalid color type - 5",
                assertThrows(InvalidDataException.class, () -> analyze(png(5))).getMessage());
    }

    /**
     * Two IFDs; the first has 40 x 30, 8+8+8 bits, 100 x 50 pixels a centimetre.
     */
    private static byte[] tiff(ByteOrder order, int firstIfd) {
        // The header takes 8 bytes; at offset 8 a count and six 12-byte entries end at 82, where
        // 108 names the next IFD. Bits per sample sit at 86 and the rationals at 92 and 100. The
        // empty IFD at 108 ends the chain with next offset 0.
        return bytes(order == BIG_ENDIAN ? "MM" : "II", shorts(order, 42), ints(order, firstIfd),
                shorts(order, 6),
                shorts(order, 256, 3), ints(order, 1), shorts(order, 40, 0),
                shorts(order, 257, 4), ints(order, 1, 30),
                shorts(order, 258, 3), ints(order, 3, 86),
                shorts(order, 282, 5), ints(order, 1, 92),
                shorts(order, 283, 5), ints(order, 1, 100),
                shorts(order, 296, 3), ints(order, 1), shorts(order, 3, 0),
                ints(order, 108), shorts(order, 8, 8, 8), ints(order, 100, 1, 50, 1),
                shorts(order, 0), ints(order, 0));
    }

    @Test
    void tiffInBothByteOrdersWithTwoPagesAndCentimetreResolution() throws Exception {
        for (ByteOrder order : new ByteOrder[]{LITTLE_ENDIAN, BIG_ENDIAN}) {
            // Resolution unit 3 turns 100 and 50 pixels per centimetre into 254 and 127 dpi, and
            // the two IFDs make 2 images.
            assertEquals(expected("TIFF", "image/tiff", 40, 30, 24, false, 2, 254f, 127f),
                    values(analyze(allOptions(), tiff(order, 8))), order.toString());
            // An offset of 1000 points past the end of the data.
            assertEquals("Unexpected end of stream",
                    assertThrows(InvalidDataException.class, () -> analyze(tiff(order, 1000))).getMessage());
        }
    }

    @Test
    void swfPlainAndCompressed() throws Exception {
        // Nbits 15: Xmin 0, Xmax 11000, Ymin 0, Ymax 8000 twips; frame rate 24, 7 frames.
        byte[] body = bytes(0x78, 0x00, 0x05, 0x5f, 0x00, 0x00, 0x0f, 0xa0, 0x00, 0x00, 0x18, 7, 0, new byte[8]);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
            out.write(body);
        }
        // The length counts the 8 header bytes plus the body, and CWS carries the same body
        // deflated. 11000 by 8000 twips divide by 20 into 550 by 400.
        for (byte[] swf : new byte[][]{bytes("FWS", 10, ints(LITTLE_ENDIAN, 8 + body.length), body),
                bytes("CWS", 10, ints(LITTLE_ENDIAN, 8 + body.length), compressed.toByteArray())}) {
            assertEquals(expected("SWF", "application/x-shockwave-flash", 550, 400, 0, false, 7, 0f, 0f),
                    values(analyze(allOptions(), swf)));
        }
    }

    @Test
    void pcxHeader() throws Exception {
        // The window runs from 10,20 to 49,49 inclusive, with densities 300 and 150. Then come 49
        // palette and filler bytes, 3 planes, and 62 bytes to reach 128.
        byte[] pcx = bytes(0x0a, 5, 1, 8, shorts(LITTLE_ENDIAN, 10, 20, 49, 49, 300, 150), new byte[49], 3,
                new byte[62]);
        // Width 49 - 10 + 1 = 40, height 49 - 20 + 1 = 30, and 8 bits times 3 planes = 24.
        assertEquals(expected("PCX", "image/x-pcx", 40, 30, 24, false, 0, 300f, 150f), values(analyze(pcx)));
    }

    @Test
    void pnmTypesCommentsAndMaxval() throws Exception {
        assertEquals(expected("PPM", "image/x-portable-pixmap", 40, 30, 24, false, 0, 0f, 0f),
                values(analyze(bytes("P6\n40 30\n255\n", new byte[20]))));
        // The comment comes back trimmed, and maxval 65535 gives 16 bits.
        assertEquals(expected("PGM", "image/x-portable-graymap", 40, 30, 16, false, 0, 0f, 0f, "made by hand"),
                values(analyze(allOptions(), bytes("P2\n# made by hand \n40 30\n65535\n0 0 0"))));
        // Single spaces separate the tokens and a comment may follow the height directly; without
        // allOptions it is not collected.
        assertEquals(expected("PBM", "image/x-portable-bitmap", 4, 3, 1, false, 0, 0f, 0f),
                values(analyze(bytes("P1 4 3#no comments collected\n", new byte[12]))));
        assertEquals("Invalid number - x",
                assertThrows(InvalidDataException.class, () -> analyze(bytes("P1\nx 3\n", new byte[20]))).getMessage());
    }

    @Test
    void psdHeaderAndVersion() throws Exception {
        // 4 channels of depth 8 give 32 bits; the height field precedes the width.
        assertEquals(expected("PSD", "image/vnd.adobe.photoshop", 40, 30, 32, false, 0, 0f, 0f),
                values(analyze(bytes("8BPS", shorts(BIG_ENDIAN, 1), new byte[6], shorts(BIG_ENDIAN, 4),
                        ints(BIG_ENDIAN, 30, 40), shorts(BIG_ENDIAN, 8)))));
        assertEquals("Invalid version - 2", assertThrows(InvalidDataException.class,
                () -> analyze(bytes("8BPS", shorts(BIG_ENDIAN, 2), new byte[20]))).getMessage());
    }

    @Test
    void rasHeaderAndDepth() throws Exception {
        byte[] ras = bytes(0x59, 0xa6, 0x6a, 0x95, ints(BIG_ENDIAN, 40, 30, 8, 0, 1));
        assertEquals(expected("RAS", "image/x-sun-raster", 40, 30, 8, false, 0, 0f, 0f), values(analyze(ras)));
        // Byte 15 is the low byte of the big-endian depth field at 12 to 15.
        ras[15] = 4;
        assertEquals("Invalid bitsPerPixel - 4",
                assertThrows(InvalidDataException.class, () -> analyze(ras)).getMessage());
    }

    @Test
    void plainTgaStartingLikeACursorIsTga() throws Exception {
        // As little-endian shorts the first four bytes read 0 and 2, as the cursor in
        // FirstAnalyzersTest starts. The rest is a type 2 TGA header of 40 by 30 at depth 24.
        byte[] tga = bytes(0, 0, 2, new byte[9], shorts(LITTLE_ENDIAN, 40, 30), 24, 0, new byte[8]);
        assertEquals(expected("TGA", "image/x-tga", 40, 30, 24, false, 0, 0f, 0f), values(analyze(tga)));
    }
}
