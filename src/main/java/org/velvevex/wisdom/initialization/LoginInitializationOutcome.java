/*
 * Lists the possible results of post-login initialization, each flagged as successful or not.
 */
package org.velvevex.wisdom.initialization;

public enum LoginInitializationOutcome
{
  /**
   * The first three constants count as success even when local changes were dropped or some
   * activities were not downloaded; all the later ones are failures.
   */
  SUCCESS( true ),
  SUCCESS_DROPPED_LOCAL_CHANGES( true ),
  SUCCESS_SOME_ACTIVITIES_NOT_DOWNLOADED( true ),
  FAILED_STORE_USER_DATA( false ),
  FAILED_CLEANED_DATA_TRY_AGAIN( false ),
  FAILED_ASSIGNING_INITIAL_EPISODES( false ),
  FAILED_OTHER( false );

  private final boolean successful;

  private LoginInitializationOutcome( boolean successful )
  {
    this.successful = successful;
  }

  public boolean isSuccessful()
  {
    return this.successful;
  }
}
