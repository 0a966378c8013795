/*
 * Builds and caches one shared LorraVex with every built-in format analyzer registered. The cache
 * is a weak reference, so a new instance is built whenever the previous one has been garbage
 * collected. The getter is synchronized, so two threads never build instances at the same time.
 */
package org.lorravex;

import java.lang.ref.WeakReference;

import org.lorravex.analyzer.AnalyzeBmp;
import org.lorravex.analyzer.AnalyzeGif;
import org.lorravex.analyzer.AnalyzeIco;
import org.lorravex.analyzer.AnalyzeIff;
import org.lorravex.analyzer.AnalyzeJpeg;
import org.lorravex.analyzer.AnalyzePcx;
import org.lorravex.analyzer.AnalyzePng;
import org.lorravex.analyzer.AnalyzePnm;
import org.lorravex.analyzer.AnalyzePsd;
import org.lorravex.analyzer.AnalyzeRas;
import org.lorravex.analyzer.AnalyzeSwf;
import org.lorravex.analyzer.AnalyzeTga;
import org.lorravex.analyzer.AnalyzeTiff;
import org.lorravex.analyzer.AnalyzeXcf;

/**
 * LorraVexFactory.
 */
public final class LorraVexFactory {
    /**
     * Starts empty, so the first call always builds the instance. Analyzers a caller adds to the
     * returned instance last only while some caller keeps it strongly reachable.
     */
    private static WeakReference<LorraVex> defaultInstance = new WeakReference<LorraVex>(null);

    private LorraVexFactory() {}

    /**
     * Returns the {@link org.lorravex.LorraVex} instance with all built-in supported
     * formats as analyzers.
     *
     * <p>New image format analyzers can be added with {@link LorraVex#registerImageAnalyzer(org.lorravex.ImageAnalyzer)}.
     * After this step no need to implement configuration handling.</p>
     *
     * @return instance
     */
    public static synchronized LorraVex getDefaultInstance() {
        // Copying the referent into a local strong reference before the null test means it cannot
        // be cleared between the test and the return.
        LorraVex imageAnalyst = defaultInstance.get();
        if (imageAnalyst == null) {
            imageAnalyst = new LorraVex();
            // LorraVex.analyze tries detectHeader in this registration order and the first match
            // wins. Each registration may also raise the size of the shared header buffer.
            imageAnalyst.registerImageAnalyzer(new AnalyzeJpeg());
            imageAnalyst.registerImageAnalyzer(new AnalyzeGif());
            imageAnalyst.registerImageAnalyzer(new AnalyzePng());
            imageAnalyst.registerImageAnalyzer(new AnalyzeTiff());
            imageAnalyst.registerImageAnalyzer(new AnalyzeSwf());
            imageAnalyst.registerImageAnalyzer(new AnalyzeBmp());
            imageAnalyst.registerImageAnalyzer(new AnalyzeIff());
            imageAnalyst.registerImageAnalyzer(new AnalyzePcx());
            imageAnalyst.registerImageAnalyzer(new AnalyzePnm());
            imageAnalyst.registerImageAnalyzer(new AnalyzePsd());
            imageAnalyst.registerImageAnalyzer(new AnalyzeRas());
            imageAnalyst.registerImageAnalyzer(new AnalyzeTga());
            imageAnalyst.registerImageAnalyzer(new AnalyzeIco());
            imageAnalyst.registerImageAnalyzer(new AnalyzeXcf());
            defaultInstance = new WeakReference<LorraVex>(imageAnalyst);
        }
        return imageAnalyst;
    }

}
