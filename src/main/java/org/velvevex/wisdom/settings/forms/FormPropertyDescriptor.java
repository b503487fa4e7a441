/*
 * Data for one form property: its identifiers, type name, static or named options, cheat flag, tip
 * text and facility.
 */
package org.velvevex.wisdom.settings.forms;

import java.util.List;

public class FormPropertyDescriptor {
    public String name;
    public String displayName;
    public String type;
    public List<Object> options;
    public String namedOptions;
    public boolean cheat;
    public String tipText;
    public String facility;
}
