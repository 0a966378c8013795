/*
 * Extends ByteArrayInputStream so callers can jump to any read position by setting the inherited
 * protected pos field.
 */
package org.lorravex.io;

import java.io.ByteArrayInputStream;

public class SeekableByteArrayInputStream extends ByteArrayInputStream {

    public SeekableByteArrayInputStream(byte[] bytes) {
        super(bytes);
    }

    public void seek(int pos) {
        this.pos = pos;
    }

}
