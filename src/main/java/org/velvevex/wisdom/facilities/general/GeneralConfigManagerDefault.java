/*
 * Implements the general facility on Android. It builds GeneralConfig from JSON with a default for
 * every key, and lazily looks up and caches device, installation and version identifiers from
 * system settings, shared preferences and the package manager. Option lists combine caller
 * prefixes, static lists and suppliers registered during setup; those suppliers query the sticker
 * registry and the school DAO on demand. Temporary data and the last selected slug live only in
 * this object's memory.
 */
package org.velvevex.wisdom.facilities.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.stickers.UserStickerRegistry;
import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class GeneralConfigManagerDefault extends WisdomFacility implements GeneralConfigManager {

  private static final String KEY_INSTALLATION_ID = "installation_id";

  private String deviceId;
  private String installationId;
  /**
   * Static option lists by key; registerOptions replaces any earlier list for the same key.
   */
  private final Map<String, List<Object>> optionsByName = new HashMap<>();
  /**
   * These suppliers run on every getOptions call, so their lists are rebuilt each time rather than
   * cached.
   */
  private final Map<String, Supplier<List<Object>>> optionsResolverByName = new HashMap<>();
  /**
   * Kept only in memory. HashMap allows null values, so readTemporaryData returns null both for a
   * missing key and for a stored null.
   */
  private final Map<String, Object> temporaryDataByKey = new HashMap<>();
  private String appVersionName;
  private String lastSelectedSlug;

  public GeneralConfigManagerDefault(Context applicationContext) {
    super(GeneralConfigManager.FACILITY_NAME, applicationContext);
  }

  @Override
  public FacilityConfig resolveConfiguration(JsonObject jsonConfiguration) {
    // Every field has a fallback, so a configuration missing any key still yields a complete
    // config.
    GeneralConfig config = new GeneralConfig();
    config.appName = JsonResolving.resolveString(jsonConfiguration, "appName", "Wisdom");
    config.episodeLoadingTimeoutSeconds = JsonResolving.resolveInt(jsonConfiguration, "episodeLoadingTimeoutSeconds", 15);
    config.disallowAnyErrorsDuringLoading = JsonResolving.resolveBoolean(jsonConfiguration, "disallowAnyErrorsDuringLoading", false);
    config.logEpisodeMessages = JsonResolving.resolveBoolean(jsonConfiguration, "logEpisodeMessages", false);
    config.startSuspendedEpisodeDelayMilliseconds = JsonResolving.resolveInt(jsonConfiguration, "startSuspendedEpisodeDelayMilliseconds", 50);
    config.regionName = JsonResolving.resolveString(jsonConfiguration, "regionName", "Kenya");
    config.episodesLocale = JsonResolving.resolveString(jsonConfiguration, "episodesLocale", "KE");
    config.episodesCurrency = JsonResolving.resolveString(jsonConfiguration, "episodesCurrency", "KES");
    config.defaultUsername = JsonResolving.resolveString(jsonConfiguration, "defaultUsername", "");
    config.defaultSchool = JsonResolving.resolveString(jsonConfiguration, "defaultSchool", "");
    config.rotateSchools = JsonResolving.resolveBoolean(jsonConfiguration, "rotateSchools", false);
    // Each assignment sets a per-day field and also supplies the array element, giving Monday at
    // index 0 and Friday at index 4. A missing day becomes the string None.
    config.schoolByDayOfWeek = new String[]{
        config.schoolMonday = JsonResolving.resolveString(jsonConfiguration, "schoolMonday", "None"),
        config.schoolTuesday = JsonResolving.resolveString(jsonConfiguration, "schoolTuesday", "None"),
        config.schoolWednesday = JsonResolving.resolveString(jsonConfiguration, "schoolWednesday", "None"),
        config.schoolThursday = JsonResolving.resolveString(jsonConfiguration, "schoolThursday", "None"),
        config.schoolFriday = JsonResolving.resolveString(jsonConfiguration, "schoolFriday", "None"),
    };
    return config;
  }

  @Override
  protected void doSetup() {
    // Base setup runs first. The resolvers registered afterwards query the registry and the DAO
    // only when getOptions is called.
    super.doSetup();
    registerDefaultOptions();
  }

  private void registerDefaultOptions() {
    registerOptionsResolver("StickerUsernames",
        () -> new ArrayList<>(UserStickerRegistry.getInstance().getShownUsernames()));
    registerOptionsResolver("SchoolNames",
        () -> new ArrayList<>(SchoolDao.getInstance().getSchoolNames()));
  }

  @Override
  public GeneralConfig getConfig() {
    return (GeneralConfig) super.getConfig();
  }

  @Override
  public String getDeviceId() {
    // The ID is computed once and cached, so later calls skip the settings lookup.
    if (this.deviceId != null) {
      return this.deviceId;
    }
    String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // With no usable Android ID, the persisted installation ID stands in for the device ID and is
    // cached the same way.
    if (TextUtils.isBlank(deviceId)) {
      this.deviceId = getInstallationId();
      return this.deviceId;
    }
    // Only the first 8 characters are kept: a 16-character ID keeps its first 8, while an ID of 8
    // or fewer is used whole.
    deviceId = deviceId.length() > 8 ? deviceId.substring(0, 8) : deviceId;
    this.deviceId = deviceId;
    return this.deviceId;
  }

  @Override
  public String getInstallationId() {
    if (this.installationId != null) {
      return this.installationId;
    }
    // Persisting the ID in private shared preferences keeps it the same across app restarts.
    SharedPreferences sp = getApplicationContext().getSharedPreferences(
        "connecting_math_identifiers", Context.MODE_PRIVATE);
    String installationId = sp.getString(KEY_INSTALLATION_ID, null);
    if (installationId != null) {
      this.installationId = installationId;
      return this.installationId;
    }
    installationId = RandomUtils.generateRandomId(8);
    // apply() writes in the background; setting the field below means this process never waits on
    // that write.
    sp.edit().putString(KEY_INSTALLATION_ID, installationId).apply();
    this.installationId = installationId;
    return this.installationId;
  }

  @Override
  public String getAppName() {
    return getConfig().appName;
  }

  @Override
  public String getAppVersionName() {
    // Resolved once. A failed lookup is cached as "0" too, so the package manager is not asked
    // again.
    if(this.appVersionName == null) {
      this.appVersionName = resolveAppVersionName();
    }
    return this.appVersionName;
  }

  private String resolveAppVersionName() {
    try {
      Context context = getApplicationContext();
      PackageInfo pi;
      pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Debug.errorOnce("GENERAL", "GetAppVersionName", "Failed to get app version name.");
    }
    return "0";
  }

  @Override
  public float getAppVersion() {
    String versionName = getAppVersionName();
    try {
      // Only the first dot is kept, so version name 1.2.3 becomes "1.23" and parses as 1.23, while
      // a name without a dot, such as 3, parses as 3.0.
      int firstDotIndex = versionName.indexOf('.');
      if(firstDotIndex != -1) {
        int afterDotIndex = firstDotIndex + 1;
        String beforeDot = versionName.substring(0, afterDotIndex);
        String afterDot = versionName.substring(afterDotIndex);
        afterDot = afterDot.replace(".", "");
        versionName = beforeDot + afterDot;
      }
      return Float.parseFloat(versionName);
    }catch(Exception e) {
      Debug.error("GENERAL", "Failed to parse app version number '" + versionName + "'");
      return 0;
    }
  }

  @Override
  public String getAppReleaseDate() {
    return "08-09-26";
  }

  @Override
  public String getRegionName() {
    return getConfig().regionName;
  }

  @Override
  public <T> T getGeneralConfigProperty(String name) {
    // Unchecked cast; because of erasure, the type is checked only where the caller assigns the
    // result.
    return (T) super.getConfigProperty(name);
  }

  @Override
  public void storeTemporaryData(String key, Object object) {
    temporaryDataByKey.put(key, object);
  }

  @Override
  public Object readTemporaryData(String key) {
    return temporaryDataByKey.get(key);
  }

  @Override
  public void deleteTemporaryData(String key) {
    temporaryDataByKey.remove(key);
  }

  @Override
  public void clearAllTemporaryData() {
    temporaryDataByKey.clear();
  }

  @Override
  public void registerOptions(String key, List<Object> options) {
    optionsByName.put(key, options);
  }

  @Override
  public void registerOptionsResolver(String key, Supplier<List<Object>> optionsResolver) {
    optionsResolverByName.put(key, optionsResolver);
  }

  @Override
  public List<Object> getOptions(String key, String ... prepend) {
    // Each call returns a new list, so callers may change it without touching the registered
    // lists. For example, getOptions("SchoolNames", "None") gives None followed by the names from
    // SchoolDao.
    List<Object> allOptions = new ArrayList<>();
    // Put prepended options first.
    if(prepend != null && prepend.length > 0) {
      Collections.addAll(allOptions, prepend);
    }
    // Add any statically registered options.
    List<Object> staticOptions = optionsByName.get(key);
    if(staticOptions != null) {
      allOptions.addAll(staticOptions);
    }
    // Add any dynamic options.
    Supplier<List<Object>> optionsResolver = optionsResolverByName.get(key);
    if(optionsResolver != null) {
      List<Object> dynamicOptions = optionsResolver.get();
      if(dynamicOptions != null) {
        allOptions.addAll(dynamicOptions);
      }
    }
    return allOptions;
  }

  @Override
  public void setLastSelectedSlug(String slug) {
    this.lastSelectedSlug = slug;
  }

  @Override
  public String getLastSelectedSlug() {
    return this.lastSelectedSlug;
  }
}
