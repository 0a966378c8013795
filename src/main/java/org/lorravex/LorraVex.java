package org.lorravex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for gathering info about image metadata.
 * <p>Collects supported {@link org.lorravex.ImageAnalyzer} implementations and routes the
 * image's data stream to format specific parsers.</p>
 */
public class LorraVex {

    private final Configuration defaultConfiguration;
    private final List<ImageAnalyzer> imageAnalyzers;
    /**
     * Largest getHeaderBufSize of all registered analyzers, and zero until the first registration.
     * analyze reads exactly this many bytes so every detectHeader sees enough data.
     */
    private int maxHeaderSize;

    /**
     * Constructs an empty LorraVex. Call this constructor for a custom configuration.
     *
     * <p>
     * Typically, you would rather use the factory method {@link org.lorravex.LorraVexFactory#getDefaultInstance()}.
     * </p>
     */
    public LorraVex() {
        defaultConfiguration = new Configuration();
        imageAnalyzers = new ArrayList<ImageAnalyzer>();
    }

    /**
     * Returns {@link org.lorravex.ImageInfo} about image metadata from data stream previously
     * read by calling instance with default configuration.
     *
     * <p>Use this method only when full source format property collection is not required.</p>
     *
     * @param inputStream input stream to the image data
     * @return {@link org.lorravex.ImageInfo} or null if no proper image content detected
     * @throws IOException          if requested IO operation fails
     * @throws InvalidDataException if the stream is invalid from the source format view
     */
    public ImageInfo analyze(InputStream inputStream) throws IOException, InvalidDataException {
        return analyze(defaultConfiguration, inputStream);
    }

    /**
     * Returns {@link org.lorravex.ImageInfo} about image metadata from data stream previously
     * read by calling instance with user defined configuration.
     *
     * @param inputStream input stream to the image data
     * @param cfg         configuration
     * @return {@link org.lorravex.ImageInfo} or null if no proper image content detected
     * @throws IOException          if requested IO operation fails
     * @throws InvalidDataException if the stream is invalid from the source format view
     */
    public ImageInfo analyze(Configuration cfg, InputStream inputStream) throws IOException, InvalidDataException {
        // With no analyzers registered the buffer is empty, the loop has nothing to try, and null
        // is returned. The buffer size and the analyzers are taken together, so a registration
        // from another thread cannot change them mid-way.
        final byte[] data;
        final ImageAnalyzer[] analyzers;
        synchronized (this) {
            data = new byte[maxHeaderSize];
            analyzers = imageAnalyzers.toArray(new ImageAnalyzer[0]);
        }

        // If the stream ends before maxHeaderSize bytes, no analyzer is tried and null is
        // returned.
        if (inputStream.readNBytes(data, 0, data.length) == data.length) {
            for (ImageAnalyzer analyzer : analyzers) {
                // Analyzers are tried in registration order and the first match wins. An early
                // analyzer with a matching signature shadows later ones.
                if (analyzer.detectHeader(data)) {
                    return analyzer.getInfo(cfg, getDataAccessProxy(inputStream, data, analyzer));
                }
            }
        }
        return null;
    }

    /**
     * Returns {@link org.lorravex.ImageInfo} about image metadata from file with the given
     * name with default configuration.
     *
     * <p>Use this method only when full source format property collection is not required.</p>
     *
     * @param file image file
     * @return {@link org.lorravex.ImageInfo} or null if no proper image content detected
     * @throws IOException          if requested IO operation fails
     * @throws InvalidDataException if the stream is invalid from the source format view
     */
    public ImageInfo analyze(final File file) throws IOException, InvalidDataException {
        return analyze(defaultConfiguration, file);
    }

    /**
     * Returns {@link org.lorravex.ImageInfo} about image metadata from file with the given
     * name with user defined configuration.
     *
     * @param file image file
     * @param cfg  configuration
     * @return {@link org.lorravex.ImageInfo} or null if no proper image content detected
     * @throws IOException          if requested IO operation fails
     * @throws InvalidDataException if the stream is invalid from the source format view
     */
    public ImageInfo analyze(final Configuration cfg, final File file) throws IOException, InvalidDataException {
        // The file is closed when analyze returns or throws.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            return analyze(cfg, inputStream);
        }
    }

    /**
     * Returns proper InputStream instance suits to the selected image analyzer. Unread the consumed
     * header bytes if it is necessary.
     *
     * @param inputStream   input stream
     * @param headerBuf     header data
     * @param imageAnalyzer analyzer
     * @return InputStream instance
     * @throws IOException if requested IO operation fails
     */
    private static InputStream getDataAccessProxy(InputStream inputStream, byte[] headerBuf, ImageAnalyzer imageAnalyzer) throws IOException {
        // Repositions the stream so the analyzer reads from its start position. With 4 header
        // bytes read: start 2 pushes back bytes 2..3, start 8 skips 4 more bytes, start 4 leaves
        // the stream as is.
        final int startPos = imageAnalyzer.getStreamStartPosition();
        if (startPos < headerBuf.length) {
            final int rewindLen = headerBuf.length - startPos;
            final PushbackInputStream pis = new PushbackInputStream(inputStream, rewindLen);
            // Push back only the header tail from startPos on, so the next read begins at
            // startPos.
            pis.unread(headerBuf, headerBuf.length - rewindLen, rewindLen);
            return pis;
        } else if (startPos > headerBuf.length) {
            Util.skip(inputStream, startPos - headerBuf.length);
        }
        return inputStream;
    }

    /**
     * Registers a format analyzer.
     *
     * @param imageAnalyzer {@link org.lorravex.ImageAnalyzer} instance to register
     */
    public synchronized void registerImageAnalyzer(final ImageAnalyzer imageAnalyzer) {
        // The shared header size only grows. One large analyzer makes every analyze call read and
        // require that many bytes.
        if (imageAnalyzer.getHeaderBufSize() > maxHeaderSize) {
            maxHeaderSize = imageAnalyzer.getHeaderBufSize();
        }
        imageAnalyzers.add(imageAnalyzer);
    }
}
