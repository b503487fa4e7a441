/*
 * Data describing a form: its names, required role, cheat flag and property list.
 */
package org.velvevex.wisdom.settings.forms;

public class FormDescriptor {
    public String name;
    public String displayName;
    public String requiredRole;
    public boolean cheat;
    public FormPropertyDescriptor[] properties;
}
