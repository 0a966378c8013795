package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * JPEG/JFIF, JVT, JPG, JP2K or JPEG 2000, JTIF or JPEG-0. JPEG/JFIF Compressed study image,
 * lossless and lossy modes. JVT is the JPEG Video Team joint JPEG standards team. JPEG-2000
 * supports both lossless and lossy compression in a single bitstream. Supports 24-bit color, 16
 * million colors, grayscale, CMYK, YCCK color models, no alpha transparency. The format JTIF is
 * implicitly used as an extension of the JPG format. JTIP is the JPEG Tiled Image Pyramid
 * (ISO/IEC 16924) standard specified as an extension of JP2 (JPEG 2000). Although the specification
 * of JTIF is similar to JTIP and may be used in similar applications, they are different formats.
 * All lossless JPEG is named -0.<br>
 * <br>
 * Marker codes are always 2 bytes long, the first byte is X'FF' and the second one is between X'01'
 * and X'FE'<br>
 * <br><a href="https://www.w3.org/Graphics/JPEG/jfif3.pdf" /> https://www.w3.org/Graphics/JPEG/jfif3.pdf</br>
 * <br><a href="https://en.wikipedia.org/wiki/JPEG_File_Interchange_Format" />
 * https://en.wikipedia.org/wiki/JPEG_File_Interchange_Format</br>
 */
public class AnalyzeJpeg extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"JPEG"};
    private static final String MIME_TYPE = "image/jpeg";
    private static final byte[] SIGNATURE = new byte[]{(byte) 0xff, (byte) 0xd8};
    private static final byte[] APP0_ID = new byte[]{0x4a, 0x46, 0x49, 0x46, 0x00};

    public AnalyzeJpeg() {
        // Start position 2 equals the header size, so the stream is used as read, right after the
        // signature.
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
    @SuppressWarnings("squid:S3776")
    public ImageInfo getInfo(final Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        final byte[] sizeBuf = new byte[4];
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        boolean collectComments = cfg.isCollectComments();
        while (true) {
            // Each segment starts with a 2-byte marker and a 2-byte length. The length counts
            // itself but not the marker, hence the size - 2 skips.
            if (is.readNBytes(sizeBuf, 0, sizeBuf.length) != sizeBuf.length) {
                throw new InvalidDataException("Unexpected end of stream");
            }
            int marker = Util.getShortBigEndian(sizeBuf, 0);
            // Only the high byte is checked, so any 0xffXX value passes.
            if ((marker & 0xff00) != 0xff00) {
                throw new InvalidDataException("Invalid marker - " + marker);
            }
            int size = Util.getShortBigEndian(sizeBuf, 2);
            if (marker == 0xffe0) {
                getAPPx(is, imageInfo, size);
            } else if (collectComments && size > 2 && marker == 0xfffe) {
                getComment(is, imageInfo, size);
            } else if (marker >= 0xffc0 && marker <= 0xffcf && marker != 0xffc4 && marker != 0xffc8) {
                getFrameHeader(is, imageInfo, marker);
                break;
            } else {
                int skipSize = size - 2;
                if (Util.skip(is, skipSize) != skipSize) {
                    throw new InvalidDataException("Unexpected end of stream");
                }
            }
        }
        return imageInfo;
    }

    private static void getAPPx(InputStream is, ImageInfo imageInfo, int size) throws InvalidDataException, IOException {
        // 14 is the 2 length bytes plus the 12 read below. Any shorter 0xffe0 segment throws,
        // whether or not it matches APP0_ID.
        if (size < 14) {
            throw new InvalidDataException("Invalid header size - " + size);
        } else {
            final byte[] headerBuf = new byte[12];
            if (is.readNBytes(headerBuf, 0, headerBuf.length) != headerBuf.length) {
                throw new InvalidDataException("Unexpected end of stream");
            }

            // Density is set only when the first 5 bytes match APP0_ID. Units are in byte 7, x and
            // y densities at 8 and 10.
            if (Util.compare(APP0_ID, 0, headerBuf, 0, APP0_ID.length)) {
                int x = Util.getShortBigEndian(headerBuf, 8);
                int y = Util.getShortBigEndian(headerBuf, 10);

                // Density given per centimetre, convert to dots per inch
                if (headerBuf[7] == 2) {
                    // Truncates, e.g. 28 per centimetre gives (int) 71.12 = 71.
                    x = (int) (x * 2.54f);
                    y = (int) (y * 2.54f);
                }
                imageInfo.setPhysicalWidthDpi(x);
                imageInfo.setPhysicalHeightDpi(y);
            }
            // The rest of the segment, e.g. size 16 skips 2 bytes.
            int skipSize = size - 14;
            if (Util.skip(is, skipSize) != skipSize) {
                throw new InvalidDataException("Unexpected end of stream");
            }
        }
    }

    private static void getComment(InputStream is, ImageInfo imageInfo, int size) throws IOException, InvalidDataException {
        // The caller's size > 2 check keeps commentSize positive. Bytes are decoded as ISO-8859-1
        // and trimmed.
        int commentSize = size - 2;
        byte[] chars = new byte[commentSize];
        if (is.readNBytes(chars, 0, chars.length) != commentSize) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        imageInfo.addComment(new String(chars, "iso-8859-1").trim());
    }

    private static void getFrameHeader(InputStream is, ImageInfo imageInfo, int marker) throws IOException, InvalidDataException {
        final byte[] frameBuf = new byte[6];
        if (is.readNBytes(frameBuf, 0, frameBuf.length) != frameBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // Byte 0 times byte 5, e.g. 8 x 3 = 24.
        imageInfo.setBitsPerPixel((frameBuf[0] & 0xff) * (frameBuf[5] & 0xff));
        // Only these four markers set progressive; the rest clear it.
        imageInfo.setProgressive(Util.isIn(marker, 0xffc2, 0xffc6, 0xffca, 0xffce));
        // Height is stored before width: height at offset 1, width at 3.
        imageInfo.setWidth(Util.getShortBigEndian(frameBuf, 3));
        imageInfo.setHeight(Util.getShortBigEndian(frameBuf, 1));
    }
}
