/*
 * Holds the login page and error page for form login; both are stored as given and stay null until
 * set.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class FormLoginConfig implements Serializable {
  private static final long serialVersionUID = 7L;
  private String loginPage;
  private String errorPage;

  public void setLoginPage(String _loginPage) {
    loginPage = _loginPage;
  }

  public void setErrorPage(String _errorPage) {
    errorPage = _errorPage;
  }

  public String getLoginPage() {
    return loginPage;
  }

  public String getErrorPage() {
    return errorPage;
  }
}
