/*
 * Matches a Sun Raster file by its four-byte magic number and reads the three big-endian 32-bit
 * values that follow it: width, height and depth. Short data, a width or height below 1, or a
 * depth other than 1, 8, 24 or 32 raise InvalidDataException. The header values after the depth
 * are not read.
 */
package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * Sun Raster image. The header is eight big-endian 32-bit values, the magic number first.
 */
public class AnalyzeRas extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"RAS"};
    private static final String MIME_TYPE = "image/x-sun-raster";
    private static final byte[] SIGNATURE = new byte[]{0x59, (byte) 0xa6, 0x6a, (byte) 0x95};

    public AnalyzeRas() {
        // getInfo starts right after the magic number, at the width.
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE.length, SIGNATURE.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        return Util.compare(headerBuf, 0, SIGNATURE, 0, SIGNATURE.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // Width, height and depth from offset 4.
        final byte[] headerBuf = new byte[12];
        // A count below 12 means the stream ended inside the header.
        if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        final int width = Util.getIntBigEndian(headerBuf, 0);
        final int height = Util.getIntBigEndian(headerBuf, 4);
        // The values are read as signed, so a top-bit-set width such as 0x80000000 is negative and
        // rejected here.
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        // The depth is the whole pixel size, so it is stored unchanged as bits per pixel.
        final int bitsPerPixel = Util.getIntBigEndian(headerBuf, 8);
        // Only exact matches pass, so a depth of 4 or 16 is rejected.
        if (!Util.isIn(bitsPerPixel, 1, 8, 24, 32)) {
            throw new InvalidDataException("Invalid bitsPerPixel - " + bitsPerPixel);
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfo.setBitsPerPixel(bitsPerPixel);
        return imageInfo;
    }
}
