package org.velvevex.wisdom.activities.prefetch;

/**
 * Interface for listening to download requests (start/pause) on Grades
 */
public interface GradeDownloadRequestListener {

    /**
     * Called with the name of the grade whose download button was pressed.
     */
    void onStartDownloadRequest(String grade);

    void onStopDownloadRequest(String grade);
}
