/*
 * Pairs a package type with a name for download; the constructor leaves language null.
 */
package org.velvevex.wisdom.facilities.downloads;

class ItemForDownload {
    public PackageType type;
    public String name;
    public String language;

    public ItemForDownload(PackageType infra, String latestInfraVersion) {
        this.type = infra;
        this.name = latestInfraVersion;
    }
}
