/*
 * Declares the operations for reading, recording, comparing and downloading versions of named
 * descriptor files, with the instance found through a facility registry. Downloads come in
 * callback and blocking forms. Both forms report a result through a Consumer of DataDescriptor and
 * report absence through a separate Runnable.
 */
package org.velvevex.wisdom.facilities.descriptors;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.velvevex.wisdom.data.DataDescriptor;
import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.facilities.Facilities;

public interface DescriptorManager {
    String FACILITY_NAME = "DescriptorManager";
    String LOCAL = "LOCAL";
    String REMOTE = "REMOTE";
    String USED = "USED";

    /**
     * Looks up whatever object Facilities holds under FACILITY_NAME and casts it. If an object of
     * another type is registered under that name, the cast throws a ClassCastException.
     */
    static DescriptorManager getInstance() {
        return (DescriptorManager) Facilities.getFacility(FACILITY_NAME);
    }

    DataDescriptor initializeDescriptor(Class<? extends DataDescriptor> clazz, String fileName);
    void markAppliedLocalVersion(String fileName);
    VersionInfo getDescriptorVersion(String fileName, String versionHolderName);
    /**
     * There are two overloads: one stores an explicit VersionInfo, and the other takes the version
     * from a DataDescriptor.
     */
    void setDescriptorVersion(String fileName, String versionHolderName, VersionInfo versionInfo);
    void setDescriptorVersion(String fileName, String versionHolderName, DataDescriptor descriptor);

    List<String> getVersionedDescriptorKeys();
    boolean isNewerRemoteVersionAvailable(String fileName);
    boolean isNewerVersionToDownload(String fileName);
    boolean isNewerVersionToApply(String fileName);

    void downloadDescriptorNewVersionIfNeeded(Class<? extends DataDescriptor> descriptorClazz, String fileName, String versionHolderName, Consumer<DataDescriptor> consumer, Runnable onNoDescriptor);
    void downloadDescriptorNewVersion(Class<? extends DataDescriptor> descriptorClazz, String fileName, String versionHolderName, VersionInfo srcVersion, Consumer<DataDescriptor> consumer, Runnable onNoDescriptor);
    void downloadDescriptorsInfo(Consumer<Boolean> onCompleted, Runnable onFailed);
    /**
     * This is the blocking counterpart of downloadDescriptorNewVersion. It declares IOException,
     * so callers must handle I/O failure themselves instead of getting a callback.
     */
    void downloadDescriptorSync(Class<? extends DataDescriptor> descriptorClazz, String fileName, String versionHolderName, VersionInfo srcVersionInfo, Consumer<DataDescriptor> consumer, Runnable onNoDescriptor) throws IOException;
    void downloadDescriptorSyncIfNeeded(Class<? extends DataDescriptor> descriptorClazz, String fileName, String versionKey, Consumer<DataDescriptor> onDataDescriptorDownloaded, Runnable onNoDescriptor) throws IOException;
    /**
     * This is the blocking form of downloadDescriptorsInfo. It keeps the same success and failure
     * callbacks but may also throw IOException.
     */
    void downloadDescriptorsInfoSync(Consumer<Boolean> onCompleted, Runnable onFailed) throws IOException;
    String getLatestKnownAvailableAppVersion();
    String getLatestKnownAppDownloadFilename();
}
