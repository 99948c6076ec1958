/*
 * A process-wide singleton whose synchronized set keeps strong references to downloaders. hold may
 * be called from any thread, and holding the same instance twice keeps one entry.
 */
package ad.reward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds every started {@link ApkDownloader}, so a download keeps its listeners after the
 * screen that started it is gone.
 */
public class ApkDownloaderHolder {
    private static final ApkDownloaderHolder INSTANCE = new ApkDownloaderHolder();

    private final Set<ApkDownloader> downloaders = Collections.synchronizedSet(new HashSet<ApkDownloader>());

    public static ApkDownloaderHolder getInstance() {
        return INSTANCE;
    }

    public void hold(ApkDownloader downloader) {
        downloaders.add(downloader);
    }
}
