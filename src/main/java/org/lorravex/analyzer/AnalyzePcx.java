package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * PCX ZSoft Paintbrush image. The 128-byte header is little-endian.
 *
 * <br><a href="https://www.fileformat.info/format/pcx/egff.htm">https://www.fileformat.info/format/pcx/egff.htm</a></br>
 */
public class AnalyzePcx extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"PCX"};
    private static final String MIME_TYPE = "image/x-pcx";

    public AnalyzePcx() {
        // Detection checks the manufacturer, version and encoding bytes. getInfo starts at offset
        // 3, the bits per plane.
        super(FORMAT_NAMES, MIME_TYPE, 3, 3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        // Only the listed version bytes pass. Any other value, 1 among them, fails detection.
        return headerBuf[0] == 0x0a && Util.isIn(headerBuf[1], 0, 2, 3, 4, 5) && headerBuf[2] == 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // 63 bytes from offset 3: bits per plane at 0, Xmin, Ymin, Xmax, Ymax at 1, 3, 5, 7,
        // horizontal and vertical DPI at 9 and 11, planes at 62.
        final byte[] headerBuf = new byte[63];
        // readNBytes returns early only at the end of the stream, so a short count means a cut-off
        // header.
        if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Bounds are inclusive, hence + 1: Xmin 0 and Xmax 639 give 640. Xmax below Xmin gives 0
        // or less and throws.
        final int width = Util.getShortLittleEndian(headerBuf, 5) - Util.getShortLittleEndian(headerBuf, 1) + 1;
        final int height = Util.getShortLittleEndian(headerBuf, 7) - Util.getShortLittleEndian(headerBuf, 3) + 1;
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        // Bits per plane times planes: 8 bits in 3 planes give 24.
        imageInfo.setBitsPerPixel((headerBuf[0] & 0xff) * (headerBuf[62] & 0xff));
        final int x = Util.getShortLittleEndian(headerBuf, 9);
        // The fields are unsigned, so only 0 is skipped, and the DPI stays 0.
        if (x > 0) {
            imageInfo.setPhysicalWidthDpi(x);
        }
        final int y = Util.getShortLittleEndian(headerBuf, 11);
        if (y > 0) {
            imageInfo.setPhysicalHeightDpi(y);
        }
        return imageInfo;
    }
}
