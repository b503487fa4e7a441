package org.velvevex.wisdom.data;

import java.util.List;

/**
 * Descriptor listing known versions and the latest app release.
 */
public class DescriptorsVersionsDescriptor extends DataDescriptor {
    public List<VersionInfo> versions;
    public String latestAppVersion;
    public String appDownloadFilename; // filename for download of latest app version
}
