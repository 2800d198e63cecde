/*
 * Callbacks a FileLoader invokes on the UI thread for one download.
 */
package com.fenrebex.trackkit.internet;

import java.io.File;

public interface FileLoaderHandler {
    void compleat(File outputFile);
    void canceled();
    void error(Exception exception);
    void progressChange(Integer progress);
}
