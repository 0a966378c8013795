/*
 * Holds the header values that one analyzer fills in and that callers read back through getters.
 * It does no checking of its own, so each analyzer checks ranges, such as a width of at least 1,
 * before it calls the setters. Format and MIME type stay null until they are set.
 */
package org.lorravex;

import java.util.ArrayList;
import java.util.List;

/**
 * What {@link org.lorravex.LorraVex#analyze} found in an image header. Values the format or the
 * configuration does not give stay 0, false or an empty comment list.
 */
public class ImageInfo {

    private String format;
    private String mimeType;
    private int width;
    private int height;
    private int bitsPerPixel;
    private boolean progressive;
    /**
     * The SWF and TIFF analyzers set this only when cfg.isDetermineNumberOfImages() is true, and
     * otherwise it stays 0.
     */
    private int numberOfImages;
    /**
     * PCX sets this only when the header value is positive. TIFF multiplies a per-centimetre
     * resolution by 2.54, so 118.11 per cm gives about 300 DPI.
     */
    private float physicalWidthDpi;
    private float physicalHeightDpi;
    /**
     * Created once and final, so every addComment appends to this same list. getComments hands out
     * the list itself, so changes a caller makes to it show up here.
     */
    private final List<String> comments = new ArrayList<String>();

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public void setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
    }

    public boolean isProgressive() {
        return progressive;
    }

    public void setProgressive(boolean progressive) {
        this.progressive = progressive;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public void setNumberOfImages(int numberOfImages) {
        this.numberOfImages = numberOfImages;
    }

    public float getPhysicalWidthDpi() {
        return physicalWidthDpi;
    }

    public void setPhysicalWidthDpi(float physicalWidthDpi) {
        this.physicalWidthDpi = physicalWidthDpi;
    }

    public float getPhysicalHeightDpi() {
        return physicalHeightDpi;
    }

    public void setPhysicalHeightDpi(float physicalHeightDpi) {
        this.physicalHeightDpi = physicalHeightDpi;
    }

    /**
     * Returns the collected comments in the order found, empty when none.
     */
    public List<String> getComments() {
        return comments;
    }

    /**
     * Appends in call order and keeps duplicates; the PNM analyzer passes each comment already
     * trimmed.
     */
    public void addComment(String comment) {
        comments.add(comment);
    }
}
