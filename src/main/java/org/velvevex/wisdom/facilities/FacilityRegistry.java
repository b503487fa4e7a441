/*
 * Builds and holds the app's facilities from runtime JSON assets. registerRuntime reads
 * config/runtime/<name>.json with Gson, follows activeRuntime down to the chosen sub-runtime,
 * registers its imported runtimes first, then builds each listed facility by reflection, overlays
 * stored preferences on its JSON config and stores it under its name. After each runtime's
 * facilities are added, setupFacilities sets up those not yet set up; initializeFacilities is a
 * separate pass the caller runs later. One shared instance comes from getInstance.
 */
package org.velvevex.wisdom.facilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.util.List;

import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.PreferencesUtils;

public class FacilityRegistry {

    /**
     * Keyed by facility name; setup and initialization walk it by index in the order facilities
     * were added.
     */
    private final AssociativeArray<String, WisdomFacility> facilities = new AssociativeArray<>();

    private static volatile FacilityRegistry instance;

    /**
     * Creation is synchronized, so concurrent first calls still produce a single registry.
     */
    public static synchronized FacilityRegistry getInstance() {
        if (instance == null) {
            instance = new FacilityRegistry();
        }
        return instance;
    }

    private FacilityRegistry() {
    }

    public void registerRuntime(Context applicationContext, String runtimeDescriptorName)
            throws Exception {
        RuntimeConfig runtimeDescriptor = readRuntimeDescriptor(applicationContext, runtimeDescriptorName);
        runtimeDescriptor = resolveRuntimeDescriptor(runtimeDescriptor);
        registerRuntime(applicationContext, runtimeDescriptor);
    }

    public void registerRuntime(Context applicationContext, RuntimeConfig runtimeDescriptor) throws Exception {
        // Imports are registered before this runtime's own facilities, so when a name is taken
        // twice the imported facility is kept and the later one is logged and skipped.
        if (runtimeDescriptor.importedRuntimes != null) {
            // Register imported runtimes.
            for (String runtime : runtimeDescriptor.importedRuntimes) {
                registerRuntime(applicationContext, runtime);
            }
        }
        // A runtime with no facilities array throws a NullPointerException here.
        for (FacilityDescriptor facilityDescriptor : runtimeDescriptor.facilities) {
            registerFacility(applicationContext, facilityDescriptor);
        }
        // Setup all facilities once they're all registered.
        setupFacilities();
    }

    private void setupFacilities() {
        // Setup errors are logged, not rethrown, so one failing facility does not stop the others.
        // Because this runs at the end of every registerRuntime call, facilities from imports are
        // set up before the importing runtime adds its own.
        for (int i = 0; i < facilities.size(); i++) {
            WisdomFacility wisdomFacility = facilities.get(i);
            if (!wisdomFacility.isSetup()) {
                try {
                    wisdomFacility.setup();
                } catch (Exception e) {
                    Debug.error("SETUP", "Failed to setup facility " + wisdomFacility, e);
                }
            }
        }
    }


    // Initializes all the facilities
    public void initializeFacilities() {
        // As with setup, a failure is logged and the loop goes on; WisdomFacility.initialize wraps
        // errors in a RuntimeException, which is caught here.
        for (int i = 0; i < facilities.size(); i++) {
            WisdomFacility wisdomFacility = facilities.get(i);
            if (!wisdomFacility.isInitialized()) {
                try {
                    wisdomFacility.initialize();
                } catch (Exception e) {
                    Debug.error("SETUP", "Failed to initialize facility " + wisdomFacility, e);
                }
            }
        }
    }

    public void registerFacility(Context applicationContext, FacilityDescriptor facilityDescriptor)
            throws Exception {
        // Example: ifMode "debug" registers the facility only while Cheats.isMode("debug") is
        // true, and ifNotMode "debug" skips it in that mode. A skipped descriptor leaves nothing
        // behind.
        if ((facilityDescriptor.ifMode != null && !Cheats.isMode(facilityDescriptor.ifMode)) ||
                (facilityDescriptor.ifNotMode != null && Cheats.isMode(facilityDescriptor.ifNotMode))) {
            return;
        }
        if (facilities.containsKey(facilityDescriptor.name)) {
            Debug.error("SETUP",
                    "Attempt to register a facility by the name '" + facilityDescriptor.name + "' twice.");
            return;
        }
        // An empty object lets the preference overlay iterate keys and gives the facility a
        // non-null config.
        if (facilityDescriptor.config == null) {
            facilityDescriptor.config = new JsonObject();
        }
        doRegisterFacility(applicationContext, facilityDescriptor);
    }

    /**
     * The replacement goes to the end of the order, and this call neither sets it up nor
     * initializes it.
     */
    public void replaceFacility(WisdomFacility facility) {
        String key = facility.getName();
        facilities.removeKey(key);
        facilities.add(key, facility);
    }

    /**
     * Called directly, this applies no mode filter and no empty-config default, so config must
     * already be non-null.
     */
    public void doRegisterFacility(Context applicationContext, FacilityDescriptor facilityDescriptor)
            throws Exception {
        String name = facilityDescriptor.name;
        String classname = facilityDescriptor.classname;
        JsonObject config = facilityDescriptor.config;

        if (facilities.containsKey(name)) {
            Debug.error("SETUP", "Attempt to register the same facility '" + name + "' twice. ");
            Debug.error("SETUP", "Current facility " + facilities.getByKey(name).getClass() + " new " + classname);
            return;
        }

        @SuppressWarnings(value = "unchecked")
        Class<WisdomFacility> facilityClass = (Class<WisdomFacility>) Class.forName(classname);
        // Every facility class needs a public constructor taking only a Context; otherwise
        // getConstructor throws, and the error leaves registerRuntime.
        Constructor<WisdomFacility> constructor = facilityClass.getConstructor(Context.class);

        WisdomFacility newFacility = constructor.newInstance(applicationContext);
        newFacility.setDescriptor(facilityDescriptor);

        // The overlay changes the JSON object in place before setInitialConfig, so
        // resolveConfiguration sees the stored values.
        overrideConfigWithPreferences(applicationContext, facilityDescriptor, config);
        newFacility.setInitialConfig(config);

        facilities.add(name, newFacility);
    }

    private void overrideConfigWithPreferences(Context applicationContext,
                                               FacilityDescriptor facilityDescriptor,
                                               JsonObject config) {
        SharedPreferences facilityPreferences =
                PreferencesUtils.getFacilityPreferences(applicationContext, facilityDescriptor);
        // Only keys already in the JSON config are looked up; stored entries for other keys are
        // ignored. The current JSON value is passed to PreferencesUtils.getValue with the key, and
        // a failing property is logged while the rest still apply.
        for (String property : config.keySet()) {
            if (facilityPreferences.contains(property)) {
                try {
                    Object value = JsonResolving.getValue(config, property);
                    JsonResolving.setValue(config, property,
                            PreferencesUtils.getValue(facilityPreferences, property, value));
                } catch (Exception e) {
                    Debug.error("SETTINGS", "Cannot set value " + e);
                }
            }
        }
    }

    private RuntimeConfig resolveRuntimeDescriptor(RuntimeConfig runtimeDescriptor) {
        // Example: a root with activeRuntime "dev" and a sub-runtime named "dev" resolves to that
        // entry, then follows its own activeRuntime in turn. Only the selected entry's imports and
        // facilities are used. A missing runtimes array or a name with no match throws.
        if (runtimeDescriptor.activeRuntime != null) {
            String activeRuntime = runtimeDescriptor.activeRuntime;
            if (runtimeDescriptor.runtimes == null) {
                throw new RuntimeException("Cannot find active runtime '" + activeRuntime + "' in " +
                        runtimeDescriptor.name + " no sub runtimes are specified.");
            }
            for (RuntimeConfig subRuntime : runtimeDescriptor.runtimes) {
                if (activeRuntime.equals(subRuntime.name)) {
                    return resolveRuntimeDescriptor(subRuntime);
                }
            }
            throw new RuntimeException("Cannot find active runtime '" + activeRuntime + "' in " +
                    runtimeDescriptor.name);
        } else {
            return runtimeDescriptor;
        }
    }

    private RuntimeConfig readRuntimeDescriptor(Context applicationContext, String runtimeDescriptorName) {
        // "base" and "base.json" both read config/runtime/base.json.
        if (!runtimeDescriptorName.endsWith(".json")) {
            runtimeDescriptorName += ".json";
        }
        String runtimeConfiguration = FileUtils.readAssetTextFileAsString(applicationContext,
                "config/runtime/" + runtimeDescriptorName);
        Gson gson = new Gson();
        RuntimeConfig runtimeDescriptor = gson.fromJson(runtimeConfiguration, RuntimeConfig.class);
        return runtimeDescriptor;
    }

    /**
     * The cast is unchecked; a mismatched F fails only where the result is used.
     */
    public <F extends WisdomFacility> F getFacility(String name) {
        return (F) facilities.getByKey(name);
    }

    public List<String> getFacilityNames() {
        return facilities.orderedKeys();
    }


}
