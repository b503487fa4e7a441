/*
 * Receives a row's grade name when its download or pause button is tapped.
 */
package org.velvevex.wisdom.activities.download;

public interface GradeDownloadRequestListener {
    void onStartDownloadRequest(String grade);
    void onStopDownloadRequest(String grade);
}
