/*
 * Download states for episodes, voiceovers and infra versions.
 */
package org.velvevex.wisdom.data.downloads;

public enum DownloadStatus {
    NOT_REGISTERED,
    REGISTERED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED
}
