/*
 * Enumerates user roles with their names and maps a name back to a role. Lookup is exact and
 * case-sensitive, and a null or unknown name falls back to STUDENT.
 */
package org.velvevex.wisdom.data.users;

import java.util.HashMap;
import java.util.Map;

public enum UserRole {
    STUDENT("STUDENT"),
    TEACHER("TEACHER"),
    COORDINATOR("COORDINATOR"),
    SUPERUSER("SUPERUSER"),
    ;

    private final String name;
    private static final Map<String, UserRole> typeByName;
    static {
        typeByName = new HashMap<>();
        for (UserRole role : values()) {
            typeByName.put(role.getName(), role);
        }
    }

    /**
     * For example, "teacher" gives STUDENT, not TEACHER.
     */
    public static UserRole getByName(String name) {
        if (name == null) {
            return STUDENT;
        }
        UserRole type = typeByName.get(name);
        return type == null ? STUDENT : type;
    }

    UserRole(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
