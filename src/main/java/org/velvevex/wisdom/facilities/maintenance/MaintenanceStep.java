/*
 * Ordered stages of a maintenance run. nextStep follows declaration order, so DONE must stay last:
 * nextStep(CLEANUP_OLD_DOWNLOADS) gives DONE, and nextStep(DONE) gives null.
 */
package org.velvevex.wisdom.facilities.maintenance;

public enum MaintenanceStep {
  INITIALIZING,
  ENLIST_USERS_FOR_SYNC,
  SYNC_USERS_DATA,
  UPDATE_META_DATA,
  ENLIST_EPISODES_FOR_DOWNLOAD,
  DOWNLOAD_INFRA_VERSIONS,
  DOWNLOAD_EPISODES,
  CLEANUP_OLD_DOWNLOADS,
  DONE,
  ;

  public static boolean isLast(MaintenanceStep currentStep) {
    return currentStep.ordinal() >= values().length - 1;
  }

  public static MaintenanceStep nextStep(MaintenanceStep currentStep) {
    if(isLast(currentStep)) {
      return null;
    }
    return values()[currentStep.ordinal() + 1];
  }
}
