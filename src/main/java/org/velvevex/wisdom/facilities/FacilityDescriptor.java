/*
 * One facility entry of a runtime JSON file, filled by Gson through these public fields.
 */
package org.velvevex.wisdom.facilities;

import com.google.gson.JsonObject;

public class FacilityDescriptor {

    public String name;
    public String classname;
    public String preferencesName;
    public String ifMode;
    public String ifNotMode;

    public JsonObject config;
}
