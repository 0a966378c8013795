package org.lorravex;

/**
 * LorraVex run time configuration.
 */
public class Configuration {
    /**
     * Both flags start false. getInfo then skips optional work such as walking GIF blocks until a
     * caller enables them.
     */
    private boolean determineNumberOfImages;
    private boolean collectComments;

    public boolean isCollectComments() {
        return collectComments;
    }

    /**
     * Configuration property.
     *
     * @param collectComments set true to calling getInfo methods to collect comments.
     */
    public void setCollectComments(boolean collectComments) {
        this.collectComments = collectComments;
    }

    public boolean isDetermineNumberOfImages() {
        return determineNumberOfImages;
    }

    /**
     * Configuration property.
     *
     * @param determineNumberOfImages set true to calling getInfo methods to determine the number of images.
     */
    public void setDetermineNumberOfImages(boolean determineNumberOfImages) {
        this.determineNumberOfImages = determineNumberOfImages;
    }
}
