/*
 * Holds the event-type string constants for tracking. They are grouped as login and episode-launch
 * events, then episode outcomes, then other actions.
 */
package org.velvevex.wisdom.facilities.tracking;

public class TrackingEvents
{
  public static final String LOGIN_REQUEST = "LoginRequest";
  /**
   * The value is "Login", not "LoginSuccessfully", so code that compares event types must use
   * these constants rather than their names.
   */
  public static final String LOGIN_SUCCESSFULLY = "Login";
  public static final String LOGIN_FAILED = "LoginFailed";
  public static final String LOGOUT = "Logout";
  public static final String LAUNCH_EPISODE = "LaunchEpisode";
  public static final String START_EPISODE = "StartEpisode";
  public static final String ENVELOPE_SCREEN_ENTER = "EnvelopeScreenEnter";
  public static final String ENVELOPE_SCREEN_EXIT = "EnvelopeScreenExit";

  public static final String FINISH_EPISODE = "FinishEpisode";
  public static final String ABORT_EPISODE = "AbortEpisode";
  public static final String EPISODE_FAILURE = "EpisodeFailure";

  public static final String OUTFIT_SELECTION = "OutfitSelection";
  public static final String MAINTENANCE_DONE = "MaintenanceDone";
}
