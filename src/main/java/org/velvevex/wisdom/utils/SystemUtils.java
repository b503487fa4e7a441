package org.velvevex.wisdom.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.util.Locale;

import org.velvevex.wisdom.facilities.general.GeneralConfigManager;

public class SystemUtils {

    /**
     * Sets the JVM default Locale, e.g. "en" or "en-US".
     */
    public static void setInterfaceLanguage(String languageCode) {
        Locale locale = Locale.forLanguageTag(languageCode.replace('_', '-'));
        Locale.setDefault(locale);
    }

    /**
     * Starts the launcher activity in a fresh task, finishes this task's activities and ends the
     * process, so the next start initializes the application from scratch.
     */
    public static void triggerApplicationRestart(Activity activity) {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            Debug.error("GENERAL", "Cannot restart application: no launch intent");
            return;
        }
        Debug.info("GENERAL", "Restarting application");
        Intent restartIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        activity.startActivity(restartIntent);
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * The device id kept by the GeneralConfigManager facility (the same id tracking events carry).
     */
    public static String getDeviceId() {
        return GeneralConfigManager.getInstance().getDeviceId();
    }
}
