/*
 * Mutable holder for the flags and credentials that are passed into post-login initialization.
 */
package org.velvevex.wisdom.initialization;

public class LoginOptions
{
  public boolean offlineLogin;
  public boolean testUser;

  public String actualUsername;
  public String actualPassword;
  public String grade;
}
