/*
 * Holds what is needed to download one descriptor and name it in logs.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import org.velvevex.wisdom.data.DataDescriptor;

/**
 * Partial info about a descriptor update.
 *
 */
class UpdateRecord {

    String displayName;
    Class<? extends DataDescriptor> schema;
    String path;
    String remotePath;

    /**
     * The schema comes first among the arguments, before the order in which the fields are
     * declared.
     */
    public UpdateRecord(Class<? extends DataDescriptor> schema, String displayName, String path, String remotePath) {
        this.displayName = displayName;
        this.schema = schema;
        this.path = path;
        this.remotePath = remotePath;
    }
}
