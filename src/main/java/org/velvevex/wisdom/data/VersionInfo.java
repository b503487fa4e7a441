/*
 * Describes one data version by number, hash and creation time, and supplies the comparisons that
 * decide which data is current. VersionInfo values compare by creation time alone, while
 * DataDescriptor values also weigh the numeric version. In the newer checks a null first argument
 * is never newer, and any non-null first argument is newer than a null second.
 */
package org.velvevex.wisdom.data;

import java.util.Objects;

import org.velvevex.wisdom.utils.Debug;

@SuppressWarnings("UnclearExpression")
public class VersionInfo {
    public String name;
    public double version;
    public String versionHash;
    public long creationDate;
    public String creationDateFormatted;
    public boolean bundled; // When true, the version is bundled with the App
    public String infraVersion;  // Required infra version

    public VersionInfo(double version, String versionHash, long creationDate) {
        this.version = version;
        this.versionHash = versionHash;
        this.creationDate = creationDate;
    }

    public VersionInfo() {
    }

    @Override
    public String toString() {
        // Shows the formatted date when it is set, else the raw creationDate as text, so 42 prints
        // as "42".
        return Objects.requireNonNullElseGet(creationDateFormatted, () -> "" + creationDate);
    }

    public static VersionInfo deriveVersionInfo(DataDescriptor descriptor) {
        // Copies the number, hash, both dates and the bundled flag; name and infraVersion stay
        // null.
        VersionInfo version = new VersionInfo(descriptor.version, descriptor.versionHash, descriptor.creationDate);
        version.creationDateFormatted = descriptor.creationDateFormatted;
        version.bundled = descriptor.bundled;
        return version;
    }

    // //////////////////////////////////////////////////////////////////////////
    // The following methods determine what data are current:
    public static boolean isNewer(VersionInfo desc1, VersionInfo desc2) {
        if (desc1 == null)
            return false;
        if (desc2 == null)
            return true;
        // Equal creation times give false, so a version is never newer than itself.
        return desc1.creationDate > desc2.creationDate;
    }

    public static boolean isNewer(DataDescriptor desc1, DataDescriptor desc2) {
        if (desc1 == null)
            return false;
        if (desc2 == null)
            return true;
        // Either field being larger is enough: {version 2, date 100} against {version 1, date 200}
        // returns true, and so does the reversed call.
        return desc1.version > desc2.version
               || desc1.creationDate > desc2.creationDate;
    }

    public static boolean isSameVersion(DataDescriptor desc1, DataDescriptor desc2) {
        // The identity check comes first, so two nulls count as the same version, while a single
        // null does not.
        if (desc1 == desc2)
            return true;
        if (desc1 == null || desc2 == null)
            return false;
        // The version is compared by exact double equality, and versionHash is not compared at
        // all.
        return desc1.version == desc2.version
                && desc1.creationDate == desc2.creationDate;
    }

    public static boolean isSameOrNewer(DataDescriptor desc1, DataDescriptor desc2) {
        return isSameVersion(desc1, desc2)
               || isNewer(desc1, desc2);
    }

    public static void debugCompare(String category, String prompt1, DataDescriptor desc1, String prompt2, DataDescriptor desc2) {
        // A missing descriptor is logged with creation time 0, both in its own value and in the
        // difference.
        Debug.info("DESCRIPTORS", "Comparing " + category + " descriptor versions " +
                prompt1 + ": " + (desc1 == null ? 0 : desc1.creationDate) + " " +
                prompt2 + ": " + (desc2 == null ? 0 : desc2.creationDate) + " " +
                "difference: " + ((desc1 == null ? 0 : desc1.creationDate) - (desc2 == null ? 0 : desc2.creationDate)) + " " +
                "isNewer: " + isNewer(desc1, desc2) + " " +
                "isSame: " + isSameVersion(desc1, desc2)
        );
    }

}
