/*
 * Recognises a bitmap by its two-byte signature and reads width, height, bit depth and resolution
 * from fixed fields. The start position is 18, so LorraVex skips or rewinds the stream until
 * getInfo starts reading at byte 18 of the file. All offsets into dibBuf count from there.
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
 * WINDOWS .BMP format. Windows 3.x or Windows NT image only.
 *
 * <br><a href="https://www.fileformat.info/format/bmp/egff.htm">https://www.fileformat.info/format/bmp/egff.htm</a></br>
 * <br><a href="https://wiki.whatwg.org/wiki/Sniffing#Unknown">https://wiki.whatwg.org/wiki/Sniffing#Unknown</a></br>
 */
public class AnalyzeBmp extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"BMP"};
    private static final String MIME_TYPE = "image/bmp";
    private static final byte[] SIGNATURE = new byte[]{0x42, 0x4D};

    public AnalyzeBmp() {
        // Detection needs only the two signature bytes, while parsing starts at byte 18, past
        // fields this analyzer does not read.
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE.length, 18);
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
        // The 28 bytes cover every field read below, the last being the vertical density at
        // offsets 24 to 27. A shorter stream is rejected before any field is decoded.
        final byte[] dibBuf = new byte[28];
        if (is.readNBytes(dibBuf, 0, dibBuf.length) != dibBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        final int width = Util.getIntLittleEndian(dibBuf, 0);
        // A negative height marks a top-down bitmap; its size is the absolute value.
        final int height = Math.abs(Util.getIntLittleEndian(dibBuf, 4));
        // Zero and negative values are rejected.
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        // Only the listed depths are accepted; any other value, including 0, fails the file.
        final int bitsPerPixel = Util.getShortLittleEndian(dibBuf, 10);
        if (!Util.isIn(bitsPerPixel, 1, 4, 8, 16, 24, 32)) {
            throw new InvalidDataException("Invalid bitsPerPixel - " + bitsPerPixel);
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfo.setBitsPerPixel(bitsPerPixel);
        // The densities are taken as pixels per metre and multiplied by 0.0254, the metres in an
        // inch, to give dots per inch. For example, 2835 gives about 72. Zero or negative values
        // leave the DPI unset.
        int x = Util.getIntLittleEndian(dibBuf, 20);
        if (x > 0) {
            imageInfo.setPhysicalWidthDpi(x * 0.0254f);
        }
        int y = Util.getIntLittleEndian(dibBuf, 24);
        if (y > 0) {
            imageInfo.setPhysicalHeightDpi(y * 0.0254f);
        }
        return imageInfo;
    }
}
