package org.velvevex.wisdom.utils;

import java.io.File;

/**
 * Interface that defines a callback mechanism for managing the outcomes of download operations.
 */
public interface DownloadCallback {
    /**
     * This method is invoked when a downloading operation ends in failure.
     *
     * @param e the exception that caused the download to fail.
     */
    void onError(Exception e);

    /**
     * This method is invoked when a download operation completes successfully.
     *
     * @param downloadedFile the File object representing the downloaded file.
     */
    void onSuccess(File downloadedFile);
}
