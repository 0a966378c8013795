package org.lorravex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image analyzer contract. Implement this interface if you want add support of another image format.
 */
public interface ImageAnalyzer {

    /**
     * Returns supported format name(s).
     *
     * @return array of the supported format
     */
    String[] getFormatNames();

    /**
     * Returns number of available data bytes to detect image header.
     * @return number of available data
     */
    int getHeaderBufSize();

    /**
     * Returns position in the data where available metadata begins.
     *
     * @return zero based position in the image stream
     */
    int getStreamStartPosition();

    /**
     * Detects if the data is the header of the format implemented by this interface.
     *
     * @param headerBuf image header data
     * @return true if the data is with corresponding header format
     */
    boolean detectHeader(byte[] headerBuf);

    /**
     * Returns an {@link org.lorravex.ImageInfo} instance which contains image information
     * parsed from the format implemented by this analyzer.
     *
     * @param cfg configuration
     * @param is  image stream
     * @return metadata information
     * @throws IOException          if requested IO operation fails
     * @throws InvalidDataException if the stream is invalid from the source format view
     */
    ImageInfo getInfo(Configuration cfg, InputStream is) throws IOException, InvalidDataException;
}
