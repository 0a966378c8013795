package org.lorravex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte helpers shared by the analyzers.
 */
public final class Util {

    private Util() {}

    /**
     * Returns true when length bytes of a from aOffset equal those of b from bOffset.
     */
    public static boolean compare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        // No bounds check: an array shorter than offset plus length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the unsigned 16-bit big-endian value at offset, 0..65535.
     */
    public static int getShortBigEndian(byte[] buf, int offset) {
        // & 0xff drops byte sign extension. Bytes 0x01 0x02 give 258, and 0xff 0xff gives 65535,
        // not -1.
        return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
    }

    /**
     * Returns the unsigned 16-bit little-endian value at offset, 0..65535.
     */
    public static int getShortLittleEndian(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8);
    }

    /**
     * Returns the signed 32-bit big-endian value at offset.
     */
    public static int getIntBigEndian(byte[] buf, int offset) {
        // The high half's top bit becomes the sign: bytes ff ff ff fe give -2.
        return (getShortBigEndian(buf, offset) << 16) | getShortBigEndian(buf, offset + 2);
    }

    /**
     * Returns the signed 32-bit little-endian value at offset.
     */
    public static int getIntLittleEndian(byte[] buf, int offset) {
        return getShortLittleEndian(buf, offset) | (getShortLittleEndian(buf, offset + 2) << 16);
    }

    /**
     * Returns true when value is one of values.
     */
    public static boolean isIn(int value, int... values) {
        // An empty values list gives false.
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips n bytes and returns the number skipped, fewer only at the end of the stream. One
     * InputStream.skip call may move fewer bytes than asked, e.g. at the end of a buffer.
     */
    public static long skip(InputStream is, long n) throws IOException {
        // n of 0 or less returns 0 without touching the stream.
        long skipped = 0;
        while (skipped < n) {
            long step = is.skip(n - skipped);
            // skip may return 0 before the end. One read() tells the end of the stream from a
            // stall, and otherwise moves one byte.
            if (step <= 0) {
                if (is.read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
