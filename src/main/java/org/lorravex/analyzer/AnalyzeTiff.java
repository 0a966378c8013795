package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;
import org.lorravex.io.SeekableByteArrayInputStream;

/**
 * TIFF Tagged Image File Format, little-endian ("II") or big-endian ("MM"). The values are read
 * from the first image file directory (IFD); the IFDs form a chain, one a page.
 *
 * <br><a href="https://www.itu.int/itudoc/itu-t/com16/tiff-fx/docs/tiff6.pdf">https://www.itu.int/itudoc/itu-t/com16/tiff-fx/docs/tiff6.pdf</a></br>
 */
public class AnalyzeTiff extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"TIFF"};
    private static final String MIME_TYPE = "image/tiff";
    private static final byte[] SIGNATURE_LITTLE_ENDIAN = new byte[]{0x49, 0x49, 0x2a, 0x00};
    private static final byte[] SIGNATURE_BIG_ENDIAN = new byte[]{0x4d, 0x4d, 0x00, 0x2a};
    private static final int TYPE_SHORT = 3;
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TAG_BITS_PER_SAMPLE = 258;
    private static final int TAG_X_RESOLUTION = 282;
    private static final int TAG_Y_RESOLUTION = 283;
    private static final int TAG_RESOLUTION_UNIT = 296;

    public AnalyzeTiff() {
        // getInfo starts at offset 0: IFD offsets count from the start of the file.
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE_LITTLE_ENDIAN.length, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        return Util.compare(headerBuf, 0, SIGNATURE_LITTLE_ENDIAN, 0, SIGNATURE_LITTLE_ENDIAN.length)
                || Util.compare(headerBuf, 0, SIGNATURE_BIG_ENDIAN, 0, SIGNATURE_BIG_ENDIAN.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // The whole stream is read into memory, because IFDs and values are reached by absolute
        // offset and may lie anywhere.
        final SeekableByteArrayInputStream sis = new SeekableByteArrayInputStream(is.readAllBytes());
        // 'M' (0x4d) means big-endian. Any other first byte is read as little-endian.
        final boolean bigEndian = read(sis, 0, 1)[0] == 0x4d;
        // The first IFD offset sits at byte 4. An IFD is a 2-byte entry count and then 12 bytes
        // for each entry.
        int ifdOffset = getInt(read(sis, 4, 4), 0, bigEndian);
        // Entry count 5 reads 60 bytes from ifdOffset + 2. An offset outside the data throws from
        // read.
        final byte[] entries = read(sis, ifdOffset + 2, 12 * getShort(read(sis, ifdOffset, 2), 0, bigEndian));

        int width = 0;
        int height = 0;
        // Absent BitsPerSample means one bit a pixel; absent ResolutionUnit means inch.
        int bitsPerPixel = 1;
        // An absent resolution stays 0 and gives 0 DPI.
        float xResolution = 0;
        float yResolution = 0;
        int resolutionUnit = 2;
        // Entry layout: tag (2), type (2), count (4), then value or offset (4).
        for (int entry = 0; entry < entries.length; entry += 12) {
            final int type = getShort(entries, entry + 2, bigEndian);
            final int count = getInt(entries, entry + 4, bigEndian);
            // A SHORT value sits in the first two bytes of the value field in either byte order.
            final int value = type == TYPE_SHORT ? getShort(entries, entry + 8, bigEndian) : getInt(entries, entry + 8, bigEndian);
            // Unknown tags are skipped, and a repeated tag overwrites the earlier value.
            switch (getShort(entries, entry, bigEndian)) {
                case TAG_IMAGE_WIDTH:
                    width = value;
                    break;
                case TAG_IMAGE_LENGTH:
                    height = value;
                    break;
                case TAG_BITS_PER_SAMPLE:
                    // Up to two SHORTs fit in the entry; more are stored at the offset.
                    final byte[] samples = count <= 2 ? entries : read(sis, getInt(entries, entry + 8, bigEndian), 2 * count);
                    // Inline samples start at entry + 8 in entries, and stored ones at 0 of their
                    // own buffer.
                    final int first = count <= 2 ? entry + 8 : 0;
                    // Sums all samples: RGB 8, 8, 8 gives 24. A count of 0 gives 0.
                    bitsPerPixel = 0;
                    for (int i = 0; i < count; i++) {
                        bitsPerPixel += getShort(samples, first + 2 * i, bigEndian);
                    }
                    break;
                case TAG_X_RESOLUTION:
                    // For a RATIONAL the value field holds the offset of its 8 bytes.
                    xResolution = getRational(sis, value, bigEndian);
                    break;
                case TAG_Y_RESOLUTION:
                    yResolution = getRational(sis, value, bigEndian);
                    break;
                case TAG_RESOLUTION_UNIT:
                    resolutionUnit = value;
                    break;
                default:
                    break;
            }
        }
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfo.setBitsPerPixel(bitsPerPixel);
        // Unit 2 is inch, 3 centimetre; unit 1 leaves the DPI unset.
        final float toDpi = resolutionUnit == 2 ? 1 : resolutionUnit == 3 ? 2.54f : 0;
        if (toDpi > 0) {
            imageInfo.setPhysicalWidthDpi(xResolution * toDpi);
            imageInfo.setPhysicalHeightDpi(yResolution * toDpi);
        }
        if (cfg.isDetermineNumberOfImages()) {
            // Each IFD ends with the offset of the next one; 0 ends the chain.
            int numberOfImages = 0;
            while (ifdOffset != 0) {
                numberOfImages++;
                final int entryCount = getShort(read(sis, ifdOffset, 2), 0, bigEndian);
                // The next-IFD offset follows the last entry, at ifdOffset + 2 + 12 x entryCount.
                // Every read is bounds-checked, so a bad offset throws.
                ifdOffset = getInt(read(sis, ifdOffset + 2 + 12 * entryCount, 4), 0, bigEndian);
            }
            imageInfo.setNumberOfImages(numberOfImages);
        }
        return imageInfo;
    }

    /**
     * Returns length bytes from pos; a position or length past the data throws.
     */
    private static byte[] read(SeekableByteArrayInputStream sis, int pos, int length) throws InvalidDataException {
        // available() is taken after the seek, so it counts the bytes left from pos.
        sis.seek(pos);
        if (pos < 0 || length < 0 || sis.available() < length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        final byte[] buf = new byte[length];
        sis.read(buf, 0, length);
        return buf;
    }

    /**
     * Returns the RATIONAL at offset: numerator / denominator.
     */
    private static float getRational(SeekableByteArrayInputStream sis, int offset, boolean bigEndian) throws InvalidDataException {
        final byte[] buf = read(sis, offset, 8);
        // Float division: 300 / 1 gives 300.0, and a zero denominator gives infinity or NaN rather
        // than throwing.
        return (float) getInt(buf, 0, bigEndian) / getInt(buf, 4, bigEndian);
    }

    private static int getShort(byte[] buf, int offset, boolean bigEndian) {
        return bigEndian ? Util.getShortBigEndian(buf, offset) : Util.getShortLittleEndian(buf, offset);
    }

    private static int getInt(byte[] buf, int offset, boolean bigEndian) {
        return bigEndian ? Util.getIntBigEndian(buf, offset) : Util.getIntLittleEndian(buf, offset);
    }
}
