package org.velvevex.wisdom.data;

/**
 * Metadata for a data set. VersionInfo compares descriptors by version and creationDate.
 */
public class DataDescriptor {
    public String name;
    public String type;
    public double version;
    public String schema;
    public String description;
    public long creationDate;
    public String creationDateFormatted;
    public String versionHash;
    public boolean bundled; // when true, it means this version is included in the bundle.
}
