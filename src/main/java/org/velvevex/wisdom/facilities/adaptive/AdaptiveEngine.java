/*
 * Contract for the facility registered under the name "AdaptiveEngine". It suggests slugs to offer
 * next, leaving out those in an exclusion set, and prepares a slug for first or continued use.
 */
package org.velvevex.wisdom.facilities.adaptive;

import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.facilities.adaptive.monitoring.AdaptiveMonitoringDisplayFacade;

public interface AdaptiveEngine {
  public static final String FACILITY_NAME = "AdaptiveEngine";

  /**
   * Returns whatever the registry holds under that name, cast to this interface.
   */
  static AdaptiveEngine getInstance() {
    return Facilities.getFacility(AdaptiveEngine.FACILITY_NAME);
  }

  public void setMonitoringDisplay(AdaptiveMonitoringDisplayFacade monitoringDisplay);

  public void setupAdaptivePolicy();

  public void reset();

  public List<String> suggestInitialSlugs(int size);

  public String suggestNextSlug(Set<String> exclusionSlugs, boolean preferDownloadable);

  public void prepareForFirstTimeUse(String slug);

  public void prepareForContinuedUse(String slug);
}
