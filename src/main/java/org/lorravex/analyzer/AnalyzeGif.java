/*
 * Parses a GIF stream from just after its three-byte signature; the version and logical screen
 * descriptor give format, size and colour resolution. The block sequence is walked only when the
 * configuration asks for an image count or comments. Extension blocks go to getExtension and image
 * descriptors to getImageDescriptor, until the trailer byte 0x3b. These helpers share the
 * ImageInfo, which collects the image count, comments, the largest colour depth seen and the
 * interlace flag of the last image.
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
 * GIF Graphics Interchange Format - supports unlimited palettes, certain alpha transparency.
 *
 * <br>General Exchange Image File Format (GIF) spec<br>
 * <a href="http://www.w3.org/Graphics/GIF/spec-gif89a.txt">http://www.w3.org/Graphics/GIF/spec-gif89a.txt</a></br>
 */
public class AnalyzeGif extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"GIF"};
    private static final String MIME_TYPE = "image/gif";
    private static final byte[] SIGNATURE = new byte[]{0x47, 0x49, 0x46};
    private static final byte[] GIF_MAGIC_87A = new byte[]{0x38, 0x37, 0x61};
    private static final byte[] GIF_MAGIC_89A = new byte[]{0x38, 0x39, 0x61};

    public AnalyzeGif() {
        // The start position equals the signature length, so getInfo sees the stream beginning at
        // byte 3, right after the signature.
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
        // These ten bytes hold the three version bytes and width and height as 16-bit
        // little-endian values at 3 and 5. They also hold the packed flags at 7 and two bytes not
        // read here.
        final byte[] curBuf = new byte[10];
        if (is.readNBytes(curBuf, 0, curBuf.length) != curBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        boolean isGif89a = Util.compare(curBuf, 0, GIF_MAGIC_89A, 0, GIF_MAGIC_89A.length);
        if (!isGif89a && !Util.compare(curBuf, 0, GIF_MAGIC_87A, 0, GIF_MAGIC_87A.length)) {
            throw new InvalidDataException("Unknown format signature");
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(Util.getShortLittleEndian(curBuf, 3));
        imageInfo.setHeight(Util.getShortLittleEndian(curBuf, 5));
        int globFlgs = curBuf[7] & 0xff;
        boolean isGlobalColorTable = (globFlgs & 0x80) != 0;
        // Bits 4 to 6 of the flags hold the colour resolution minus one. For example, flags 0xF7
        // give 7 + 1 = 8 bits.
        int globalColorResolution = ((globFlgs >> 4) & 0x7) + 1;
        imageInfo.setBitsPerPixel(globalColorResolution);

        if (cfg.isDetermineNumberOfImages() || cfg.isCollectComments()) {
            if (isGlobalColorTable) {
                // The table holds 2^(n+1) RGB triples, where n is the low three flag bits. For
                // example, n = 7 gives 256 * 3 = 768 bytes. It must be skipped to reach the first
                // block.
                int globalColorTableSize = (1 << ((globFlgs & 0x7) + 1)) * 3;
                if (Util.skip(is, globalColorTableSize) != globalColorTableSize) {
                    throw new InvalidDataException("Unexpected end of stream");
                }
            }
            // The count starts at 0 here and each image descriptor adds one, so it is set only
            // when this loop runs.
            imageInfo.setNumberOfImages(0);
            boolean extractComment = cfg.isCollectComments();
            int type;
            // Any byte other than 0x21 or 0x2c throws, including -1 at end of stream. A stream
            // without a trailer therefore fails instead of looping forever.
            while ((type = is.read()) != 0x3b) {
                switch (type) {
                    case 0x21:
                        getExtension(is, imageInfo, extractComment);
                        break;
                    case 0x2c:
                        getImageDescriptor(is, imageInfo);
                        break;
                    default:
                        throw new InvalidDataException("Unknown blockType");
                }
            }
        }
        return imageInfo;
    }


    private void getExtension(InputStream is, ImageInfo imageInfo, boolean extractComment) throws IOException, InvalidDataException {
        int extensionType = is.read();
        // Only comment extensions, label 0xfe, are read, and only when comments are requested.
        // Every other extension's sub-blocks are skipped.
        if (extensionType == 0xfe && extractComment) {
            getComment(is, imageInfo);
        } else {
            skipData(is);
        }
    }

    /**
     * Each data sub-block is a length byte of 1 to 255 followed by that many bytes. Each one
     * becomes its own trimmed comment, decoded with the platform default charset. A zero length
     * ends the chain.
     */
    private void getComment(InputStream is, ImageInfo imageInfo) throws IOException, InvalidDataException {
        byte[] data = new byte[255];
        int n;
        while ((n = is.read()) != 0) {
            if (n < 0) {
                throw new InvalidDataException("Unexpected end of stream");
            }
            is.readNBytes(data, 0, n);
            imageInfo.addComment(new String(data, 0, n).trim());
        }
    }

    /**
     * Walks the same length-prefixed sub-block chain, skipping each payload, up to the zero
     * terminator; end of stream throws.
     */
    private void skipData(InputStream is) throws IOException, InvalidDataException {
        int n;
        while ((n = is.read()) != 0) {
            if (n < 0) {
                throw new InvalidDataException("Unexpected end of stream");
            }
            Util.skip(is, n);
        }
    }

    private void getImageDescriptor(InputStream is, ImageInfo imageInfo) throws IOException, InvalidDataException {
        byte[] descriptorBuf = new byte[9];
        if (is.readNBytes(descriptorBuf, 0, descriptorBuf.length) != descriptorBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // The descriptor's last byte holds the flags. Bit 0x40 is the interlace flag, reported as
        // progressive, and each image overwrites the previous value.
        int colorFlgs = descriptorBuf[8] & 0xff;
        imageInfo.setProgressive((colorFlgs & 0x40) != 0);
        // The low three bits plus one give the local table's bit depth. This raises bitsPerPixel
        // only when it exceeds the value already set.
        int localColorResolution = (colorFlgs & 0x7) + 1;
        if (localColorResolution > imageInfo.getBitsPerPixel()) {
            imageInfo.setBitsPerPixel(localColorResolution);
        }
        if ((colorFlgs & 0x80) != 0) {
            // A local table has 2^bits RGB triples; for example, 8 bits gives 768 bytes.
            Util.skip(is, (1 << localColorResolution) * 3);
        }
        // Skips the single byte before the image data sub-blocks, then the sub-blocks themselves.
        // This leaves the stream at the next block type byte.
        Util.skip(is, 1);
        skipData(is);
        imageInfo.setNumberOfImages(imageInfo.getNumberOfImages() + 1);
    }
}
