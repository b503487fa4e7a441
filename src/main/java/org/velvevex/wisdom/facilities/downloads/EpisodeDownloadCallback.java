package org.velvevex.wisdom.facilities.downloads;

import java.io.File;

/***
 * Defines a callback when an episode downloading job finishes.
 */
public interface EpisodeDownloadCallback {

    /**
     * On success it receives the folder the package was unpacked into.
     */
    void onDownloadSucceeded(String episodeName, File unpackedFolder);

    void onDownloadFailed(String episodeName, Exception error);

}
