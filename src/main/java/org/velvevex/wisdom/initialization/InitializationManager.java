/*
 * Declares the facility that runs initialization at application start and again after a login. It
 * is fetched from the Facilities registry under FACILITY_NAME.
 */
package org.velvevex.wisdom.initialization;

import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.server.login.LoginResponse;

public interface InitializationManager
{
  static final String FACILITY_NAME = "InitializationManager";

  static InitializationManager getInstance()
  {
    return (InitializationManager)Facilities.getFacility( FACILITY_NAME );
  }

  public void applicationInitialization();

  /**
   * The result comes back through callback as a LoginInitializationOutcome, not as a return value;
   * isSuccessful on that outcome separates usable logins from failures.
   */
  public void postLoginInitialization( LoginOptions options,
                                       final LoginResponse response,
                                       final LoginTrace loginTrace,
                                       final Consumer<LoginInitializationOutcome> callback );
}
