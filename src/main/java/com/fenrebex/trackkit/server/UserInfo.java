package com.fenrebex.trackkit.server;

/**
 * The account of the signed-in user. Gson stores it in the AuthorizationInfo preferences and reads
 * it from the user_info reply, which carries name and email; the password is only kept locally.
 */
public class UserInfo {
  private String name = null;
  private String email = null;
  private String password = null;

  public String getName() {
    return name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
