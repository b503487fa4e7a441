/*
 * Holds the download manager's settings: CDN base URL, remote episode and infra paths, worker
 * limit, and metadata auto-download flag.
 */
package org.velvevex.wisdom.facilities.downloads;

import org.velvevex.wisdom.facilities.FacilityConfig;

/***
 * Configuration class for the download manager.
 */
public class DownloadManagerConfig extends FacilityConfig {

    public String cdnBaseUrl;
    public String remoteEpisodesPath;
    public String remoteInfraVersionsPath;
    public int maxDownloadWorkers;
    public boolean autoDownloadMetaData;

}
