package org.velvevex.wisdom;

import android.app.Application;
import android.graphics.Bitmap;

import org.velvevex.wisdom.facilities.FacilityRegistry;
import org.velvevex.wisdom.initialization.InitializationManager;
import org.velvevex.wisdom.utils.Debug;

/**
 * Holds the one-time initialization flag, timestamps for elapsed-time queries, and a single
 * transition bitmap that it owns.
 */
public class WisdomApplication extends Application {

    private boolean initialized = false;
    private long lastResume;
    private long initializationTime;

    // Screenshot-based transition support: holds the current app view's screenshot during activity transitions
    private android.graphics.Bitmap transitionScreenshot;

    /**
     * Only the flag test-and-set is locked. A second caller returns at once, possibly before the
     * first has finished setup, and the flag stays set even if setup throws.
     */
    public void initializeAppSync() {
        // Prevent double initialization
        synchronized (this) {
            if (initialized) {
                return;
            }
            initialized = true;
        }
        // Record the time of the initialization
        initializationTime = System.currentTimeMillis();
        // Setup facilities
        setupFacilities();
        // Initialize the managers
        InitializationManager.getInstance().applicationInitialization();
    }

    private void setupFacilities() {
        // Get the facility registry
        FacilityRegistry facilityRegistry = FacilityRegistry.getInstance();
        // Register the facilities
        try {
            // Register the runtime
            facilityRegistry.registerRuntime(getApplicationContext(), "RuntimeConfig");
            // Initialize the facilities
            facilityRegistry.initializeFacilities();
        } catch (Exception ex) {
            Debug.error("SETUP", "Failed to register runtime config", ex);
            // Rethrown unchecked so startup stops instead of running without facilities.
            throw new RuntimeException(ex);
        }
    }

    public void updateActivityResumed() {
        // Update the last resume time
        lastResume = System.currentTimeMillis();
    }

    public long timeSinceLastResume() {
        // Before any updateActivityResumed call, lastResume is 0, so this returns the whole
        // current epoch time.
        return System.currentTimeMillis() - lastResume;
    }

    public long timeSinceAppInitialized() {
        // Before initializeAppSync this is 0, giving the whole current epoch time.
        return System.currentTimeMillis() - initializationTime;
    }

    /**
     * Store a screenshot of the current app view for transition animations,
     * recycling the previously stored one.
     */
    public void setTransitionScreenshot(android.graphics.Bitmap screenshot) {
        // The previous bitmap is recycled here, so passing the currently stored bitmap again
        // stores a recycled one.
        if (transitionScreenshot != null && !transitionScreenshot.isRecycled()) {
            transitionScreenshot.recycle();
        }
        transitionScreenshot = screenshot;
    }

    /**
     * Get the stored transition screenshot (from the previous view).
     */
    public android.graphics.Bitmap getTransitionScreenshot() {
        // The bitmap stays owned here and is recycled on the next set or clear, so do not draw it
        // after either.
        return transitionScreenshot;
    }

    /**
     * Clear the stored transition screenshot.
     */
    public void clearTransitionScreenshot() {
        if (transitionScreenshot != null && !transitionScreenshot.isRecycled()) {
            // The field is cleared only after a live bitmap is recycled. An already-recycled one
            // stays referenced.
            transitionScreenshot.recycle();
            transitionScreenshot = null;
        }
    }

}
