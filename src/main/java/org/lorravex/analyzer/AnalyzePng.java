package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * PNG Portable Network Graphics. The IHDR chunk, which must come first, holds the dimensions,
 * bit depth, colour type and interlace method.
 *
 * <br><a href="https://www.w3.org/TR/png/">https://www.w3.org/TR/png/</a></br>
 */
public class AnalyzePng extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"PNG"};
    private static final String MIME_TYPE = "image/png";
    private static final byte[] SIGNATURE = new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
    private static final byte[] CHUNK_TYPE_IHDR = new byte[]{0x49, 0x48, 0x44, 0x52};

    public AnalyzePng() {
        // getInfo starts right after the signature, at the IHDR chunk's length.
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
        // Chunk length (4), type (4), then the 13 IHDR bytes: width (4), height (4), bit depth,
        // colour type, compression, filter and interlace method.
        final byte[] chunkBuf = new byte[21];
        if (is.readNBytes(chunkBuf, 0, chunkBuf.length) != chunkBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Only bytes 4 to 7 are checked. The chunk length at 0 is not.
        if (!Util.compare(chunkBuf, 4, CHUNK_TYPE_IHDR, 0, CHUNK_TYPE_IHDR.length)) {
            throw new InvalidDataException("Invalid chunk type - IHDR expected");
        }
        // Offsets from the layout above: width 8, height 12, bit depth 16, colour type 17,
        // interlace 20. A size with the top bit set reads negative and throws.
        final int width = Util.getIntBigEndian(chunkBuf, 8);
        final int height = Util.getIntBigEndian(chunkBuf, 12);
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final int colorType = chunkBuf[17] & 0xff;
        final int samples;
        // Samples a pixel: 0 grey, 2 RGB, 3 palette index, 4 grey with alpha, 6 RGB with alpha.
        // Any other type throws.
        switch (colorType) {
            case 0:
            case 3:
                samples = 1;
                break;
            case 2:
                samples = 3;
                break;
            case 4:
                samples = 2;
                break;
            case 6:
                samples = 4;
                break;
            default:
                throw new InvalidDataException("Invalid color type - " + colorType);
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        // Bit depth times samples: depth 8 with type 6 gives 32. Palette images report the index
        // depth.
        imageInfo.setBitsPerPixel((chunkBuf[16] & 0xff) * samples);
        // Interlace method 1 is Adam7.
        imageInfo.setProgressive(chunkBuf[20] == 1);
        return imageInfo;
    }
}
