package org.velvevex.wisdom.actions;

import com.google.gson.JsonObject;

/**
 * Deserialization of JSON descriptors for actions.
 * Actions can be described in JSON file.
 */
public class ActionDescriptor {
    // Fully qualified name of the class implementing the callable
    public String classname;
    /**
     * Key under which the manager registers the action; a repeated name is skipped.
     */
    public String name;
    // Name to be displayed
    public String displayName;
    // Optional message; if non-blank, the user will be
    // asked to confirm with a prompt before the action is executed.
    public String confirmMessage;
    /**
     * May be absent; the manager then gives the action an empty object.
     */
    public JsonObject config;

}
