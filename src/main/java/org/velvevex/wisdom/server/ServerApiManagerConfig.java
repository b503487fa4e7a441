/*
 * Settings for the server API facility, filled by resolveConfiguration. The host comes from the
 * server entry named by the server field.
 */
package org.velvevex.wisdom.server;

import com.google.gson.JsonObject;

import java.util.Map;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class ServerApiManagerConfig extends FacilityConfig {
    public int loginTimeoutSeconds;
    public boolean enableNetworkLogging;
    public String host;
    public String server;
    public Map<String, JsonObject> availableServers;
}
