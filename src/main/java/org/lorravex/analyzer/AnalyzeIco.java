package org.lorravex.analyzer;

import java.io.IOException;
import java.io.InputStream;

import org.lorravex.AbstractImageAnalyzer;
import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.Util;

/**
 * OS/2, Windows icon image file format (.ico + .cur cursor). Supports binary format.
 *
 * <br><a href="https://docs.microsoft.com/en-us/previous-versions/ms997538(v=msdn.10)">https://docs.microsoft.com/en-us/previous-versions/ms997538(v=msdn.10)</a></br>
 * <br><a href="https://en.wikipedia.org/wiki/ICO_(file_format)">https://en.wikipedia.org/wiki/ICO_(file_format)</a></br>
 * <br><a href="http://www.webopedia.com/DidYouKnow/Internet/2004/windows_icons.asp">http://www.webopedia.com/DidYouKnow/Internet/2004/windows_icons.asp</a></br>
 * <br><a href="http://www.daubnet.com/en/file-format-ico">http://www.daubnet.com/en/file-format-ico</a></br>
 * <br><a href="https://www.fileformat.info/format/ico/egff.htm">https://www.fileformat.info/format/ico/egff.htm</a></br>
 * <br><a href="https://en.wikipedia.org/wiki/Windows_cursor">https://en.wikipedia.org/wiki/Windows_cursor</a></br>
 * <br><a href="http://www.file-recovery.com/cur-signature-format.htm">http://www.file-recovery.com/cur-signature-format.htm</a></br>
 * <br><a href="https://www.fileformat.info/format/cur/egff.htm">https://www.fileformat.info/format/cur/egff.htm</a></br>
 */
public class AnalyzeIco extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[]{"ICO", "CUR"};
    private static final String MIME_TYPE = "image/vnd.microsoft.icon";

    public AnalyzeIco() {
        // Detection needs three bytes. getInfo starts at offset 2, so curBuf[0..1] is the type
        // whose low byte detectHeader already checked.
        super(FORMAT_NAMES, MIME_TYPE, 3, 2);
    }

    /**
     * Detect the header
     */
    @Override
    public boolean detectHeader(final byte[] headerBuf) {
        // Bytes 0-1 must be zero and byte 2 must be 1 or 2. Byte 3 is not checked here; a non-zero
        // byte 3 makes the 16-bit type in getInfo throw "Invalid type".
        return headerBuf[0] == 0x00 && headerBuf[1] == 0x00 && (headerBuf[2] == 0x01 || headerBuf[2] == 0x02);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo getInfo(Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // 12 bytes from offset 2: type, image count, width and height bytes at 4 and 5, a color
        // byte at 6, and a 16-bit value at 10.
        final byte[] curBuf = new byte[12];
        if (is.readNBytes(curBuf, 0, curBuf.length) != curBuf.length) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        int type = Util.getShortLittleEndian(curBuf, 0);
        final ImageInfo imageInfo = new ImageInfo();
        switch (type) {
            case 0x1:
                imageInfo.setFormat(FORMAT_NAMES[0]);
                int bitsPerPixel;
                // A non-zero byte 6 counts the palette colours: its base-2 logarithm is the bits
                // per pixel, e.g. 16 gives 4. A zero byte (256 colours or more) falls back to the
                // 16-bit value at offset 10.
                if (curBuf[6] != 0) {
                    bitsPerPixel = 31 - Integer.numberOfLeadingZeros(curBuf[6] & 0xff);
                } else {
                    bitsPerPixel = Util.getShortLittleEndian(curBuf, 10);
                }
                if (!Util.isIn(bitsPerPixel, 1, 4, 8, 16, 24, 32)) {
                    throw new InvalidDataException("Invalid bitsPerPixel value - " + bitsPerPixel);
                }
                imageInfo.setBitsPerPixel(bitsPerPixel);
                break;
            case 0x2:
                // The second type skips the bits-per-pixel check and leaves it unset.
                imageInfo.setFormat(FORMAT_NAMES[1]);
                break;
            default:
                throw new InvalidDataException("Invalid type");
        }
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setNumberOfImages(Util.getShortLittleEndian(curBuf, 2));
        // Width and height are unsigned single bytes, 1..255, and 0 stands for 256.
        int width = curBuf[4] == 0 ? 256 : curBuf[4] & 0xff;
        int height = curBuf[5] == 0 ? 256 : curBuf[5] & 0xff;
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        return imageInfo;
    }
}
