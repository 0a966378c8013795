/*
 * Parses IFF FORM files of type ILBM or PBM. LorraVex matches the four-byte signature and then
 * places the stream at byte 8, past the signature and the form length, so getInfo reads the form
 * type first. It then walks the chunk list, skipping each chunk until BMHD. Width, height and
 * plane count come from that chunk's opening bytes.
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
 * EA IFF 85 / Electronic Arts Interchange File Format (used by TPIC). IFF has been used in many
 * systems, Commodore Amiga, Apple IIGS, MacOS, Atari ST, and TI-99/4A. ILBM specifies an IFF "FORM"
 * type. Extension: .iff, .ilbm, .lbm - IFF Interleaved Bitmap image<br>
 * <br>
 * <a href="https://en.wikipedia.org/wiki/Interchange_File_Format" />
 * https://en.wikipedia.org/wiki/Interchange_File_Format</br>
 * <br><a href="http://www.etsimo.uniovi.es/mmfaq/iff.htm" /> http://www.etsimo.uniovi.es/mmfaq/iff.htm</br>
 * <br><a href="https://wiki.whatwg.org/wiki/Sniffing#Unknown" />
 * https://wiki.whatwg.org/wiki/Sniffing#Unknown</br>
 * <br><a href="https://en.wikipedia.org/wiki/General_Interchange_File_Format" />
 * https://en.wikipedia.org/wiki/General_Interchange_File_Format</br>
 */
public class AnalyzeIff extends AbstractImageAnalyzer {

    private static final String[] FORMAT_NAMES = new String[] { "IFF" };
    private static final String MIME_TYPE = "image/iff";
    /**
     * Four-character codes are packed big-endian into an int, so they compare directly with
     * Util.getIntBigEndian over the same four bytes.
     */
    private static final int TYPE_ILBM = ('I' << 24) | ('L' << 16) | ('B' << 8) | 'M';
    private static final int TYPE_PBM = ('P' << 24) | ('B' << 16) | ('M' << 8) | ' ';
    private static final int CHUNK_ID_BMHD = ('B' << 24) | ('M' << 16) | ('H' << 8) | 'D';
    private static final byte[] SIGNATURE = new byte[] { 0x46, 0x4f, 0x52, 0x4d };

    public AnalyzeIff() {
        // Detection needs only four bytes. The start position 8 also skips the 32-bit form length
        // that follows the signature.
        super(FORMAT_NAMES, MIME_TYPE, SIGNATURE.length, 8);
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
    public ImageInfo getInfo(Configuration cfg, InputStream is) throws IOException, InvalidDataException {
        // Nine bytes fit the largest read, the start of the BMHD chunk; the smaller reads reuse
        // the front of the same buffer.
        final byte[] curBuf = new byte[9];
        if (is.readNBytes(curBuf, 0, 4) != 4) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        int type = Util.getIntBigEndian(curBuf, 0);
        if (!Util.isIn(type, TYPE_ILBM, TYPE_PBM)) {
            throw new InvalidDataException("Invalid type - " + type);
        }
        // Each chunk header is a four-byte id and a big-endian length. The loop ends only at BMHD;
        // a stream that runs out first throws at the next header read.
        while (true) {
            if (is.readNBytes(curBuf, 0, 8) != 8) {
                throw new InvalidDataException("Unexpected end of stream");
            }
            final int chunkId = Util.getIntBigEndian(curBuf, 0);
            int size = Util.getIntBigEndian(curBuf, 4);
            // Chunk data is padded to an even length, so an odd size such as 5 becomes 6 before
            // skipping. Otherwise the next header would be read one byte early.
            if ((size & 1) == 1) {
                size++;
            }
            if (chunkId == CHUNK_ID_BMHD) {
                break;
            }
            Util.skip(is, size);
        }
        if (is.readNBytes(curBuf, 0, 9) != 9) {
            throw new InvalidDataException("Unexpected end of stream");
        }
        // BMHD begins with width and height as 16-bit big-endian values. Bytes 4 to 7 are not
        // used, and byte 8 holds the plane count.
        final int width = Util.getShortBigEndian(curBuf, 0);
        final int height = Util.getShortBigEndian(curBuf, 2);
        if (width < 1 || height < 1) {
            throw new InvalidDataException(String.format("Invalid dimension (width: %d, height: %d)", width, height));
        }
        // The plane count is reported as the bit depth and must be 1 to 32; for example, 8 planes
        // give 8 bits per pixel.
        final int bitsPerPixel = curBuf[8] & 0xff;
        if (bitsPerPixel < 1 || bitsPerPixel > 32) {
            throw new InvalidDataException("Invalid bitsPerPixel value - " + bitsPerPixel);
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setFormat(FORMAT_NAMES[0]);
        imageInfo.setMimeType(MIME_TYPE);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfo.setBitsPerPixel(bitsPerPixel);
        return imageInfo;
    }
}
