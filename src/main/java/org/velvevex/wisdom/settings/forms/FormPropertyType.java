/*
 * Enumerates the property types, each with the name used in descriptors and the Java class of its
 * values.
 */
package org.velvevex.wisdom.settings.forms;

import java.util.HashMap;
import java.util.Map;

public enum FormPropertyType {
    STRING("String", String.class),
    INTEGER("Integer", Integer.class),
    FLOAT("Float", Float.class),
    BOOLEAN("Boolean", Boolean.class);

    private final String name;
    private final Class<?> dataType;

    private static final Map<String, FormPropertyType> typeByName;

    static {
        // Built once when the enum loads, mapping each constant's name, such as "Integer", to its
        // constant, so lookups are exact and case-sensitive.
        typeByName = new HashMap<>();
        for (FormPropertyType type: values()) {
            typeByName.put(type.getName(), type);
        }
    }

    /**
     * Throws instead of returning null, so callers never receive a null type.
     */
    public static FormPropertyType getByName(String name) {
        FormPropertyType type = typeByName.get(name);
        if (type == null)
            throw new RuntimeException("No such property type '" + name + "'");
        return type;
    }

    FormPropertyType(String name, Class<?> dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }

    public Class<?> getDataType() {
        return dataType;
    }
}
