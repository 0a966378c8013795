package org.lorravex;

/**
 * Base implementation for {@link org.lorravex.ImageAnalyzer} contract with final fields that
 * can be fed to super constructor at subclass constructor level.
 */
public abstract class AbstractImageAnalyzer implements ImageAnalyzer {

    private final String[] formatNames;
    private final String mimeType;
    private final int streamStartPosition;
    private final int headerBufSize;


    /**
     * headerBufSize is how many leading bytes detectHeader needs. streamStartPosition is the
     * stream offset where getInfo starts reading. The array is stored as passed and returned as is
     * by getFormatNames.
     */
    public AbstractImageAnalyzer(String[] formatNames, String mimeType, int headerBufSize, int streamStartPosition) {
        this.formatNames = formatNames;
        this.mimeType = mimeType;
        this.headerBufSize = headerBufSize;
        this.streamStartPosition = streamStartPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getFormatNames() {
        return formatNames;
    }

    /**
     * Returns the MIME type of the supported format.
     *
     * @return MIME type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStreamStartPosition() {
        return streamStartPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeaderBufSize() {
        return headerBufSize;
    }

}
