/*
 * Runs each command-line path through the default LorraVex instance with one shared configuration
 * that asks for an image count and comments. It prints the reported format, MIME type, size,
 * depth, progressive flag, count, DPI and comments. A null result is reported as unsupported, and
 * an InvalidDataException prints its message before the loop moves to the next path. Any other
 * exception leaves main.
 */
import java.io.File;

import org.lorravex.Configuration;
import org.lorravex.ImageInfo;
import org.lorravex.InvalidDataException;
import org.lorravex.LorraVex;
import org.lorravex.LorraVexFactory;

/**
 * Prints what LorraVex reports for each image file named on the command line.
 */
public class Analyze {
    public static void main(String[] args) throws Exception {
        LorraVex lorraVex = LorraVexFactory.getDefaultInstance();
        Configuration cfg = new Configuration();
        // When these two settings are false, the SWF and TIFF analyzers leave the image count at 0
        // and the PNM analyzer adds no comments.
        cfg.setDetermineNumberOfImages(true);
        cfg.setCollectComments(true);
        for (String path : args) {
            try {
                ImageInfo info = lorraVex.analyze(cfg, new File(path));
                if (info == null) {
                    System.out.println(path + ": not a supported image");
                    continue;
                }
                System.out.println(path + ": " + info.getFormat() + " (" + info.getMimeType() + ")"
                        + "\n  width: " + info.getWidth() + ", height: " + info.getHeight()
                        + "\n  bits per pixel: " + info.getBitsPerPixel() + ", progressive: " + info.isProgressive()
                        + "\n  number of images: " + info.getNumberOfImages()
                        + "\n  DPI: " + info.getPhysicalWidthDpi() + " x " + info.getPhysicalHeightDpi()
                        + "\n  comments: " + info.getComments());
            } catch (InvalidDataException e) {
                // Analyzers throw this for a cut-off header or for a width or height below 1, so
                // one bad file does not stop the rest.
                System.out.println(path + ": " + e.getMessage());
            }
        }
    }
}
