/*
 * Matches a PSD by its four-byte signature, then reads the fixed header after it: a version that
 * must be 1, then channel count, height, width and depth. Truncated data, another version or a
 * width or height below 1 raise InvalidDataException. Otherwise a new ImageInfo gets the format,
 * MIME type, size, and channels times depth as bits per pixel.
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
 * PSD Adobe Photoshop document, version 1. All header values are big-endian.
 *
 * <br><a href="https://www.adobe.com/devnet-apps/photoshop/fileformatashtml/">https://www.adobe.com/devnet-apps/photoshop/fileformatashtml/</a></br>
 */
public class AnalyzePsd extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"PSD"};
    private static final String MIME_TYPE = "image/vnd.adobe.photoshop";
    private static final byte[] SIGNATURE = new byte[]{0x38, 0x42, 0x50, 0x53};

    public AnalyzePsd() {
        // getInfo starts right after the signature, at the version.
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
        // 20 bytes from offset 4: version at 0, 6 reserved bytes, channels at 8, height at 10,
        // width at 14 and depth at 18.
        final byte[] headerBuf = new byte[20];
        // readNBytes keeps reading until it has 20 bytes or reaches the end of the stream, so a
        // smaller count means the header is cut off.
        if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        final int version = Util.getShortBigEndian(headerBuf, 0);
        if (version != 1) {
            throw new InvalidDataException("Invalid version - " + version);
        }
        // The header stores height before width, which is why width comes from offset 14 and
        // height from 10.
        final int width = Util.getIntBigEndian(headerBuf, 14);
        final int height = Util.getIntBigEndian(headerBuf, 10);
        // getIntBigEndian is signed, so a value with the top bit set comes out negative and fails
        // here just as 0 does.
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        // Channels times bits per channel: 3 channels of depth 8 give 24, and 4 channels of depth
        // 16 give 64.
        imageInfo.setBitsPerPixel(Util.getShortBigEndian(headerBuf, 8) * Util.getShortBigEndian(headerBuf, 18));
        return imageInfo;
    }
}
