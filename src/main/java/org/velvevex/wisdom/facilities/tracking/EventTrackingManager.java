/*
 * Declares the analytics contract through which the app reports user activity: login attempts and
 * results, logout, the episode lifecycle, envelope screen visits, outfit choices, maintenance and
 * free-form custom events. Callers get the registered implementation from getInstance, which looks
 * it up in the Facilities registry under FACILITY_NAME. start, stop and flush control the
 * tracker's own lifecycle. trackEvent is the generic entry point and takes a TrackingEvent
 * payload.
 */
package org.velvevex.wisdom.facilities.tracking;

import java.util.Map;
import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.facilities.Facilities;

public interface EventTrackingManager
{
  static final String FACILITY_NAME = "EventTrackingManager";

  /**
   * Casts whatever Facilities returns for FACILITY_NAME, so if an object of another type is
   * registered under that name, the cast throws ClassCastException.
   */
  static EventTrackingManager getInstance()
  {
    return (EventTrackingManager)Facilities.getFacility(FACILITY_NAME);
  }

  public void start();
  public void stop();
  public void flush();

  /**
   * Parameters arrive as an untyped varargs array; the Map overload below takes the same data
   * already keyed by name.
   */
  public void trackCustomEvent( String name, Object... namedParams );

  public void trackCustomEvent( String name, Map<String, Object> params );

  public void trackEnvelopeScreenEnter( String episodeName );

  public void trackEnvelopeScreenExit( String episodeName );

  /**
   * The episode reports share one order: episode name, session id, session name, trainer id. Hint
   * counts are floats and attempt counts are ints.
   */
  public void trackEpisodeAborted( String episodeName,
                                   String sessionId,
                                   String sessionName,
                                   String trainerId,
                                   float hintCount,
                                   int attemptsCount );

  public void trackEpisodeCompleted( String episodeName,
                                     String sessionId,
                                     String sessionName,
                                     String trainerId,
                                     int stars,
                                     float hintCount,
                                     int attemptsCount );

  public void trackEpisodeFailure( String episodeName,
                                   String sessionId,
                                   EpisodeRunningErrors error,
                                   String sessionName,
                                   String trainerId,
                                   float hintCount );

  public void trackEpisodeLaunched( String episodeName, String episodeSlug );

  public void trackEpisodeStarted( String episodeName,
                                   String sessionId,
                                   String sessionName,
                                   String trainerId,
                                   float totalCoins );

  /**
   * The augmenter receives a TrackingEvent, and its chainable setValue lets it add several
   * attributes in one expression.
   */
  public void trackEvent( String eventType, Consumer<TrackingEvent> eventAugmenter);

  public void trackLoginFailed( LoginTrace trace );

  public void trackLoginRequest( String username );

  public void trackLoginSuccessfully( float elapsed, int retryCount, boolean offlineLogIn, boolean testUser, LoginTrace trace );

  public void trackLogout();

  public void trackMaintenanceDone();

  public void trackOutfitSelection( String wutAnchor, String wutName, String dwutName );

}
