package org.velvevex.wisdom.actions;

import java.util.List;

/**
 * Deserialization of a top level JSON descriptors
 * for actions's JSON descriptors.
 */
public class ActionsDescriptor {
    /**
     * Top-level "actions" array; entries are registered in list order.
     */
    public List<ActionDescriptor> actions;
}
