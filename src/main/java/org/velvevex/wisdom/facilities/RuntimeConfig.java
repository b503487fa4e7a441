/*
 * Gson shape of a runtime file: nested runtimes, imports and facilities.
 */
package org.velvevex.wisdom.facilities;

public class RuntimeConfig {

    public String name;

    public String activeRuntime;

    public RuntimeConfig[] runtimes;

    public String[] importedRuntimes;

    public FacilityDescriptor[] facilities;
}
