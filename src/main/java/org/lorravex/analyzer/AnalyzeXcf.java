/*
 * Recognizes GIMP XCF images by their nine-byte magic and extracts size and resolution into an
 * ImageInfo. getInfo reads the fixed header that follows, checks its version tag and dimensions,
 * then walks the property list until it reaches the resolution property or the terminating entry.
 * Resolution stays zero if no such property appears, and 24 bits per pixel is always reported.
 */
package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

public class AnalyzeXcf extends AbstractImageAnalyzer {

    private static final String FORMAT_NAMES[] = { "XCF" };
    private static final String MIME_TYPE = "application/x-xcf";

    private static final byte[] SIGNATURE           = new byte[] { 'g', 'i', 'm', 'p', ' ', 'x', 'c', 'f', ' ' };
    private static final byte[] SIGNATURE_FILE      = new byte[] { 'f', 'i', 'l', 'e' };
    private static final byte[] SIGNATURE_V001      = new byte[] { 'v', '0', '0', '1' };
    private static final byte[] SIGNATURE_V002      = new byte[] { 'v', '0', '0', '2' };

    public AnalyzeXcf() {
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE.length, SIGNATURE.length);
    }

    @Override
    public boolean detectHeader(byte[] bytes) {
        return Util.compare(bytes, 0, SIGNATURE, 0, SIGNATURE.length);
    }

    @Override
    public ImageInfo getInfo(Configuration configuration, InputStream source) throws IOException, InvalidDataException {
        byte[] data;
        int width, height;
        int xResolutionBits, yResolutionBits;

        // Holds the version tag at offset 0, then big-endian width at offset 5 and height at
        // offset 9.
        data = new byte[17];

        if (source.readNBytes(data, 0, data.length) != data.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        
        if (!Util.compare(data, 0, SIGNATURE_FILE, 0, SIGNATURE_FILE.length)
                && !Util.compare(data, 0, SIGNATURE_V001, 0, SIGNATURE_V001.length)
                && !Util.compare(data, 0, SIGNATURE_V002, 0, SIGNATURE_V002.length)) {
            throw new InvalidDataException("Invalid signature");
        }

        width = Util.getIntBigEndian(data, 5);
        height = Util.getIntBigEndian(data, 9);

        // The values are signed ints, so a size with its top bit set is rejected here as well as
        // zero.
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }

        xResolutionBits = 0;
        yResolutionBits = 0;

        /* TODO: This needs rework. Correct a way to do this would be to
           implement an InputStream wrapper that delegates to the original
           InputStream and handles one property at a time. */
        while (true) {
            byte[] buffer;

            buffer = new byte[8];
            if (source.readNBytes(buffer, 0, buffer.length) != buffer.length) {
                throw new InvalidDataException("Unexpected end of stream");
            }

            // Each property starts with an 8-byte header: type, then payload length, both
            // big-endian.
            int prop_type = Util.getIntBigEndian(buffer, 0);
            int prop_len = Util.getIntBigEndian(buffer, 4);

            // An all-zero header marks the end of the list.
            if (prop_type == 0 && prop_len == 0) {
                break;
            }

            switch (prop_type) {
            // Reuses the header buffer and reads exactly 8 payload bytes as two raw float bit
            // patterns, whatever prop_len says.
            case 19:
                if (source.readNBytes(buffer, 0, buffer.length) != buffer.length) {
                    throw new InvalidDataException("Unexpected end of stream");
                }

                xResolutionBits = Util.getIntBigEndian(buffer, 0);
                yResolutionBits = Util.getIntBigEndian(buffer, 4);
                break;
            default:
                // Discards the payload by its declared length, so the next read starts at the
                // following header.
                Util.skip(source, prop_len);
            }

            // Stops after the resolution property, so the rest of the list is never read.
            if (prop_type == 19) {
                break;
            }
        }
        
        ImageInfo info = new ImageInfo();
        info.setFormat(FORMAT_NAMES[0]);
        info.setMimeType(MIME_TYPE);
        info.setWidth(width);
        info.setHeight(height);
        // If no resolution property was found, the bits are still 0, which gives 0.0 DPI.
        info.setPhysicalWidthDpi(Float.intBitsToFloat(xResolutionBits));
        info.setPhysicalHeightDpi(Float.intBitsToFloat(yResolutionBits));
        info.setBitsPerPixel(24);

        return info;
    }

}
