/*
 * Contract for the facility fetched by name from Facilities. It serves configuration values,
 * device and app identity, an in-memory temporary key-value store, the last selected slug, and
 * named option lists.
 */
package org.velvevex.wisdom.facilities.general;

import java.util.List;
import java.util.function.Supplier;

import org.velvevex.wisdom.facilities.Facilities;

public interface GeneralConfigManager {
  String FACILITY_NAME = "GeneralConfigManager";

  static GeneralConfigManager getInstance() {
    return (GeneralConfigManager) Facilities.getFacility(FACILITY_NAME);
  }

  void storeTemporaryData(String key, Object object);

  Object readTemporaryData(String key);

  void deleteTemporaryData(String key);

  void clearAllTemporaryData();

  void registerOptions(String key, List<Object> options);

  void registerOptionsResolver(String key, Supplier<List<Object>> optionsResolver);

  /**
   * Options come back in this order: prepend values, then the registered list, then the resolver's
   * results.
   */
  List<Object> getOptions(String key, String ... prepend);

  String getDeviceId();

  String getInstallationId();

  String getAppName();

  String getAppVersionName();

  float getAppVersion();

  String getAppReleaseDate();

  String getRegionName();

  <T> T getGeneralConfigProperty(String name);

  void setLastSelectedSlug(String slug);

  String getLastSelectedSlug();

  GeneralConfig getConfig();
}
