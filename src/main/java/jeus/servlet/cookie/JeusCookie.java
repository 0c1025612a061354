/*
 * Servlet cookie that also carries a SameSite attribute, stored as a plain string with no checking
 * and exposed through the getter and setter.
 */
package jeus.servlet.cookie;

import javax.servlet.http.Cookie;

public class JeusCookie extends Cookie {

    private static final long serialVersionUID = -5837422841977053380L;

    private String sameSite;

    public JeusCookie(String name, String value) {
        super(name, value);
    }

    public String getSameSite() {
        return sameSite;
    }

    public void setSameSite(String sameSite) {
        this.sameSite = sameSite;
    }

}
