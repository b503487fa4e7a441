/*
 * Base for every facility. The registry builds a subclass through its Context-only constructor,
 * calls setDescriptor and setInitialConfig, then setup and later initialize. Subclasses hook in
 * through doSetup, doInitialize and resolveConfiguration. The raw JSON config is kept as the
 * source, and each update writes into it and rebuilds the typed FacilityConfig from the whole
 * object.
 */
package org.velvevex.wisdom.facilities;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.JsonResolving;

public abstract class WisdomFacility {

    private final String name;
    private final Context applicationContext;
    /**
     * Holds an empty FacilityConfig until setInitialConfig replaces it with resolveConfiguration's
     * result.
     */
    private FacilityConfig config;

    private boolean initialized;
    private boolean wasSetup;
    private FacilityDescriptor descriptor;
    private JsonObject jsonConfig;

    protected WisdomFacility(String name, Context applicationContext,
                             FacilityConfig config) {
        this.name = name;
        this.applicationContext = applicationContext;
        this.config = config;
    }

    protected WisdomFacility(String name, Context applicationContext) {
        this(name, applicationContext, new FacilityConfig());
    }

    /**
     * wasSetup is set only after doSetup succeeds, so a failed setup is logged, rethrown wrapped,
     * and can be tried again.
     */
    public void setup() {
        if (!wasSetup) {
            try {
                doSetup();
                wasSetup = true;
            } catch (Exception e) {
                Debug.error("SETUP", "Failed to setup " + name, e);
                throw new RuntimeException("Failed to setup " + name, e);
            }
        }
    }

    public boolean isSetup() {
        return wasSetup;
    }

    protected void doSetup() {
    }

    public void setDescriptor(FacilityDescriptor facilityDescriptor) {
        this.descriptor = facilityDescriptor;
    }

    public void setInitialConfig(JsonObject jsonConfig) {
        if (jsonConfig == null) {
            jsonConfig = new JsonObject();
        }
        this.jsonConfig = jsonConfig;
        this.config = resolveConfiguration(jsonConfig);
    }

    /**
     * Subclasses override this to map the JSON into their own FacilityConfig subclass; the default
     * ignores the JSON.
     */
    protected FacilityConfig resolveConfiguration(JsonObject jsonConfig) {
        return new FacilityConfig();
    }


    /**
     * Needs setInitialConfig to have run first, because jsonConfig is null until then.
     */
    public void updateConfigProperty(String propertyName, Object propertyValue) {
        JsonResolving.setValue(this.jsonConfig, propertyName, propertyValue);
        this.config = resolveConfiguration(this.jsonConfig);
    }

    @Override
    public String toString() {
        return name;
    }

    public FacilityDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Checks only top-level keys of the JSON config.
     */
    public boolean hasConfigProperty(String property) {
        return jsonConfig.has(property);
    }

    public Object getConfigProperty(String propertyName) {
        return JsonResolving.getValue(this.jsonConfig, propertyName);
    }


    /**
     * A second call is logged and ignored; a failure is wrapped without logging and leaves
     * initialized false, so it can be retried.
     */
    public void initialize() {
        if (initialized) {
            Debug.error("SETUP", "Attempt to initialize facility " + this + " twice.");
            return;
        }
        try {
            doInitialize();
            initialized = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void doInitialize() throws Exception {
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Unchecked cast: T must match the class resolveConfiguration returns, or a ClassCastException
     * appears where the result is used.
     */
    public <T extends FacilityConfig> T getConfig() {
        return (T) config;
    }

    public void dumpState(PrintWriter out) {
        out.println(getName() + " state... Nothing special to say.");
    }

    /**
     * Captures whatever dumpState writes, so subclasses override only dumpState.
     */
    public String describeState() {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        dumpState(out);
        out.flush();
        out.close();
        return sw.toString();
    }
}
