package org.lorravex.analyzer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;

/**
 * Netpbm portable anymap: PBM (P1, P4), PGM (P2, P5) and PPM (P3, P6). The header is text:
 * white-space-separated decimal width, height and, but for PBM, maxval, with '#' comments that
 * run to the end of the line.
 *
 * <br><a href="https://netpbm.sourceforge.net/doc/pnm.html">https://netpbm.sourceforge.net/doc/pnm.html</a></br>
 */
public class AnalyzePnm extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"PBM", "PGM", "PPM"};
    private static final String MIME_TYPE = "image/x-portable-anymap";
    private static final String[] MIME_TYPES = new String[]{"image/x-portable-bitmap", "image/x-portable-graymap", "image/x-portable-pixmap"};

    public AnalyzePnm() {
        // Detection checks 'P', the digit and a white-space byte. getInfo starts at offset 1, the
        // digit.
        super(FORMAT_NAMES, MIME_TYPE, 3, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detectHeader(byte[] headerBuf) {
        // Only digits 1 to 6 pass, and the next byte must be white space, so "P12" fails.
        return headerBuf[0] == 'P' && headerBuf[1] >= '1' && headerBuf[1] <= '6' && isWhiteSpace(headerBuf[2]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // The stream starts at offset 1, so this is the digit detection has checked.
        final int digit = is.read();
        if (digit < 0) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // 1 and 4 are PBM, 2 and 5 PGM, 3 and 6 PPM.
        final int type = (digit - '1') % 3;
        final ImageInfo imageInfo = new ImageInfo();
        // type is 0 to 2 and indexes both name arrays: digit '5' gives (5 - 1) % 3 = 1, PGM.
        imageInfo.setFormat(FORMAT_NAMES[type]);
        imageInfo.setMimeType(MIME_TYPES[type]);
        // Width, height and maxval come in this order. Comments met on the way are added in stream
        // order.
        final int width = readNumber(is, imageInfo, cfg.isCollectComments());
        final int height = readNumber(is, imageInfo, cfg.isCollectComments());
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        // PBM has no maxval, so nothing more is read.
        if (type == 0) {
            imageInfo.setBitsPerPixel(1);
        } else {
            // Samples wider than a byte when maxval > 255; PPM has three samples a pixel.
            final int sampleBits = readNumber(is, imageInfo, cfg.isCollectComments()) > 255 ? 16 : 8;
            // PGM with maxval 65535 gives 16. PPM with maxval 255 gives 8 x 3 = 24.
            imageInfo.setBitsPerPixel(type == 1 ? sampleBits : sampleBits * 3);
        }
        return imageInfo;
    }

    /**
     * Reads a decimal number after white space and comments, and a comment that directly follows it.
     */
    private static int readNumber(InputStream is, ImageInfo imageInfo, boolean collectComments) throws IOException, InvalidDataException {
        // Skips any mix of white space and comments. End of stream (-1) leaves the loop and throws
        // below.
        int c = is.read();
        while (c == '#' || isWhiteSpace(c)) {
            if (c == '#') {
                readComment(is, imageInfo, collectComments);
            }
            c = is.read();
        }
        if (c < 0) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        if (c < '0' || c > '9') {
            throw new InvalidDataException("Invalid number - " + (char) c);
        }
        // The byte that ends the digits is consumed, and only a '#' there is acted on.
        int value = 0;
        do {
            value = value * 10 + (c - '0');
            c = is.read();
        } while (c >= '0' && c <= '9');
        // In "640#x" the '#' is already read, so its comment must be taken here or it would be
        // lost.
        if (c == '#') {
            readComment(is, imageInfo, collectComments);
        }
        return value;
    }

    /**
     * Reads the rest of the line after '#'; adds it trimmed when comments are collected.
     */
    private static void readComment(InputStream is, ImageInfo imageInfo, boolean collectComments) throws IOException {
        final ByteArrayOutputStream comment = new ByteArrayOutputStream();
        int c;
        // Stops at CR, LF or end of stream and consumes the line end. For CR LF, the LF is left
        // for the white-space skip.
        while ((c = is.read()) >= 0 && c != '\n' && c != '\r') {
            comment.write(c);
        }
        if (collectComments) {
            // ISO-8859-1 maps every byte to one char, so no byte is dropped or rejected.
            imageInfo.addComment(new String(comment.toByteArray(), "iso-8859-1").trim());
        }
    }

    /**
     * -1 gives false, so end of stream ends the skip loop in readNumber.
     */
    private static boolean isWhiteSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x0b || c == 0x0c;
    }
}
