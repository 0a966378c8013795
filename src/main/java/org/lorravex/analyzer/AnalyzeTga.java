package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * TGA Truevision TARGA image. It has no signature: the 18-byte header is recognised by a colour
 * map type that fits the image type and by a known pixel depth.
 *
 * <br><a href="https://en.wikipedia.org/wiki/Truevision_TGA">https://en.wikipedia.org/wiki/Truevision_TGA</a></br>
 */
public class AnalyzeTga extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"TGA"};
    private static final String MIME_TYPE = "image/x-tga";

    public AnalyzeTga() {
        // Detection needs the whole 18-byte header. getInfo starts at offset 12, the width.
        super(FORMAT_NAMES, MIME_TYPE, 18, 12);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        // Colour-mapped image types 1 and 9 have a colour map, true-colour and grey types 2, 3,
        // 10 and 11 have none. ICO (type 1 without a map) and CUR headers fail this test.
        final int colorMapType = headerBuf[1];
        // Bytes are signed, so a type above 127 reads negative and matches nothing.
        final int imageType = headerBuf[2];
        // Types 1 and 9 need map type 1, and the others listed need 0. Any other type fails.
        final boolean typeMatches = Util.isIn(imageType, 1, 9) ? colorMapType == 1
                : Util.isIn(imageType, 2, 3, 10, 11) && colorMapType == 0;
        // The pixel depth at byte 16 is masked to 0 to 255 before the check.
        return typeMatches && Util.isIn(headerBuf[16] & 0xff, 8, 15, 16, 24, 32);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // Width at 12, height at 14 and pixel depth at 16.
        final byte[] headerBuf = new byte[5];
        if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Offsets count from 12: width 0, height 2, depth 4. Sizes are unsigned 16-bit, so only 0
        // throws.
        final int width = Util.getShortLittleEndian(headerBuf, 0);
        final int height = Util.getShortLittleEndian(headerBuf, 2);
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        // The same byte detection checks, stored as is, 15 and 16 included.
        imageInfo.setBitsPerPixel(headerBuf[4] & 0xff);
        return imageInfo;
    }
}
