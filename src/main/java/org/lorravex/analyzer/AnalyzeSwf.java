package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * SWF Shockwave Flash movie, plain ("FWS") or with a zlib body ("CWS"). The frame size is a RECT
 * of four signed bit fields in twips (1/20 pixel).
 *
 * <br><a href="https://en.wikipedia.org/wiki/SWF">https://en.wikipedia.org/wiki/SWF</a></br>
 */
public class AnalyzeSwf extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"SWF"};
    private static final String MIME_TYPE = "application/x-shockwave-flash";
    private static final byte[] SIGNATURE = new byte[]{0x46, 0x57, 0x53};
    private static final byte[] SIGNATURE_COMPRESSED = new byte[]{0x43, 0x57, 0x53};

    public AnalyzeSwf() {
        // getInfo starts at offset 0 and reads the signature again to know the compression.
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE.length, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        return Util.compare(headerBuf, 0, SIGNATURE, 0, SIGNATURE.length)
                || Util.compare(headerBuf, 0, SIGNATURE_COMPRESSED, 0, SIGNATURE_COMPRESSED.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // Signature (3), version (1) and file length (4) are never compressed.
        final byte[] headerBuf = new byte[8];
        if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Only what follows byte 8 is inflated. The 8 bytes already read stay plain.
        if (Util.compare(headerBuf, 0, SIGNATURE_COMPRESSED, 0, SIGNATURE_COMPRESSED.length)) {
            is = new InflaterInputStream(is);
        }
        // The RECT takes 5 + 4 x Nbits bits, rounded up to whole bytes; the frame rate (2) and
        // frame count (2) follow it.
        final byte[] rectBuf = new byte[17 + 4];
        if (is.readNBytes(rectBuf, 0, 1) != 1) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Nbits is the top 5 bits of the first byte, 0 to 31. At 31 the RECT is (5 + 124 + 7) / 8
        // = 17 bytes, which rectBuf allows with the 4 after it.
        final int nBits = (rectBuf[0] & 0xff) >> 3;
        // Nbits 15 gives (5 + 60 + 7) / 8 = 9 RECT bytes, so size is 13.
        final int size = (5 + 4 * nBits + 7) / 8 + 4;
        // The first byte is already in place, so this reads the rest of the RECT plus frame rate
        // and count.
        if (is.readNBytes(rectBuf, 1, size - 1) != size - 1) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Fields come in the order Xmin, Xmax, Ymin, Ymax, right after the 5-bit Nbits.
        final int xMin = getSignedBits(rectBuf, 5, nBits);
        final int xMax = getSignedBits(rectBuf, 5 + nBits, nBits);
        final int yMin = getSignedBits(rectBuf, 5 + 2 * nBits, nBits);
        final int yMax = getSignedBits(rectBuf, 5 + 3 * nBits, nBits);
        // Integer division truncates: 11000 twips give 550, and 19 twips give 0 and throw.
        final int width = (xMax - xMin) / 20;
        final int height = (yMax - yMin) / 20;
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        if (cfg.isDetermineNumberOfImages()) {
            // The frame count is the last two bytes, little-endian.
            imageInfo.setNumberOfImages(Util.getShortLittleEndian(rectBuf, size - 2));
        }
        return imageInfo;
    }

    /**
     * Returns the signed count-bit value at bitPos, most significant bit first.
     */
    private static int getSignedBits(byte[] buf, int bitPos, int count) {
        int value = 0;
        for (int i = bitPos; i < bitPos + count; i++) {
            // i >> 3 picks the byte and 7 - (i & 7) the bit, high bit first: bit 5 is 0x04 of byte
            // 0.
            value = (value << 1) | ((buf[i >> 3] >> (7 - (i & 7))) & 1);
        }
        // Sign-extends from bit count - 1; a zero count gives 0.
        return count == 0 ? 0 : value << (32 - count) >> (32 - count);
    }
}
