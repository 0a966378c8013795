package org.lorravex;

/**
 * Thrown when the image data does not follow the rules of the format that its header names.
 */
public class InvalidDataException extends Exception {

    /**
     * Exception is Serializable, so a fixed UID keeps serialised forms stable.
     */
    private static final long serialVersionUID = 1L;

    public InvalidDataException(String message) {
        super(message);
    }
}
