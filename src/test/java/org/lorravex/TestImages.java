package org.lorravex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Builds image headers for the tests and analyzes them as a user does.
 */
public final class TestImages {

    private TestImages() {}

    public static ImageInfo analyze(byte[] data) throws IOException, InvalidDataException {
        return analyze(new Configuration(), data);
    }

    /**
     * The stream is plain, with no buffering; a default Configuration collects no comments and
     * counts no images.
     */
    public static ImageInfo analyze(Configuration cfg, byte[] data) throws IOException, InvalidDataException {
        return LorraVexFactory.getDefaultInstance().analyze(cfg, new ByteArrayInputStream(data));
    }

    /**
     * Analyzes the data through a BufferedInputStream, as analyze(File) reads a file.
     */
    public static ImageInfo analyzeBuffered(Configuration cfg, byte[] data) throws IOException, InvalidDataException {
        // BufferedInputStream's default buffer holds 8192 bytes, which the 9000-byte segments in
        // the tests exceed.
        return LorraVexFactory.getDefaultInstance().analyze(cfg, new BufferedInputStream(new ByteArrayInputStream(data)));
    }

    public static Configuration allOptions() {
        Configuration cfg = new Configuration();
        cfg.setCollectComments(true);
        cfg.setDetermineNumberOfImages(true);
        return cfg;
    }

    /**
     * Concatenates the parts: a byte[] as is, a String as ISO-8859-1, an Integer as one byte.
     */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // write keeps only the low 8 bits, so 0xff and 255 give the same byte; a part of
                // any other type throws ClassCastException.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    public static byte[] shorts(ByteOrder order, int... values) {
        ByteBuffer buf = ByteBuffer.allocate(2 * values.length).order(order);
        for (int v : values) {
            // The cast keeps the low 16 bits, so 65535 is written as 0xffff.
            buf.putShort((short) v);
        }
        return buf.array();
    }

    public static byte[] ints(ByteOrder order, int... values) {
        ByteBuffer buf = ByteBuffer.allocate(4 * values.length).order(order);
        for (int v : values) {
            buf.putInt(v);
        }
        return buf.array();
    }

    /**
     * Format, MIME type, width, height, bits per pixel, progressive, number of images, DPI, comments.
     */
    public static List<Object> values(ImageInfo info) {
        // The order matches FirstAnalyzersTest.expected, so the two lists compare element by
        // element; comments come last, as a list.
        return Arrays.asList(info.getFormat(), info.getMimeType(), info.getWidth(), info.getHeight(),
                info.getBitsPerPixel(), info.isProgressive(), info.getNumberOfImages(),
                info.getPhysicalWidthDpi(), info.getPhysicalHeightDpi(), info.getComments());
    }
}
