/*
 * Tests the public entry points: bytes with no known signature, or too few for any header, give
 * null. A file and a stream of the same bytes give equal results. A recognised but cut-off header
 * throws InvalidDataException. An analyzer registered on a new LorraVex answers for its own
 * signature.
 */
package org.lorravex;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lorravex.TestImages.analyze;
import static org.lorravex.TestImages.bytes;
import static org.lorravex.TestImages.ints;
import static org.lorravex.TestImages.shorts;
import static org.lorravex.TestImages.values;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LorraVexTest {

    /**
     * A 46-byte bitmap header: the signature, 16 filler bytes, width 40, height 30, 1 plane and 24
     * bits. Then come compression and image size of 0 and 2835 pixels per metre on each axis.
     */
    private static final byte[] BMP = bytes("BM", new byte[16], ints(LITTLE_ENDIAN, 40, 30), shorts(LITTLE_ENDIAN, 1, 24),
            ints(LITTLE_ENDIAN, 0, 0, 2835, 2835));

    @Test
    void unknownOrShortContentGivesNull() throws Exception {
        assertNull(analyze(bytes("This is plain text, no image.")));
        // A JPEG signature, but fewer bytes than the largest header.
        assertNull(analyze(bytes(0xff, 0xd8, 0xff, 0xe0)));
    }

    @Test
    void fileAndStreamGiveTheSameResult(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("a.bmp"), BMP).toFile();
        ImageInfo fromFile = LorraVexFactory.getDefaultInstance().analyze(file);
        ImageInfo fromStream = LorraVexFactory.getDefaultInstance().analyze(new ByteArrayInputStream(BMP));
        // Only the first five values are fixed here; the rest need only agree between file and
        // stream.
        assertEquals(Arrays.asList("BMP", "image/bmp", 40, 30, 24), values(fromFile).subList(0, 5));
        assertEquals(values(fromFile), values(fromStream));
    }

    @Test
    void truncatedKnownFormatThrows() {
        // The first 30 bytes end right after the bit count, so the four fields that follow are
        // missing once the format has been recognised.
        InvalidDataException e = assertThrows(InvalidDataException.class, () -> analyze(Arrays.copyOf(BMP, 30)));
        assertEquals("Unexpected end of stream", e.getMessage());
    }

    @Test
    void customAnalyzerAnswersForItsSignatureFromItsStartPosition() throws Exception {
        LorraVex lorraVex = new LorraVex();
        lorraVex.registerImageAnalyzer(new AbstractImageAnalyzer(new String[]{"LVX"}, "image/x-lvx", 4, 2) {
            @Override
            public boolean detectHeader(byte[] headerBuf) {
                return headerBuf[0] == 'L' && headerBuf[1] == 'V';
            }

            @Override
            public ImageInfo getInfo(Configuration cfg, InputStream is) throws IOException {
                ImageInfo info = new ImageInfo();
                info.setFormat(getFormatNames()[0]);
                // The stream handed over starts after the two signature bytes, so the two reads
                // give 7 and 9.
                info.setWidth(is.read());
                info.setHeight(is.read());
                return info;
            }
        });
        ImageInfo info = lorraVex.analyze(new ByteArrayInputStream(bytes("LV", 7, 9)));
        assertEquals(Arrays.asList("LVX", 7, 9), Arrays.asList(info.getFormat(), info.getWidth(), info.getHeight()));
        // A first byte other than L fails detectHeader, nothing claims the data and the result is
        // null.
        assertNull(lorraVex.analyze(new ByteArrayInputStream(bytes("XV", 7, 9))));
    }
}
