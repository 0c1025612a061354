/*
 * Holds the session cookie settings a web application can set through the standard
 * SessionCookieConfig API. Each setter first calls checkContextStatus, which throws
 * IllegalStateException once the context is initialized, then stores the value and raises a
 * matching is*Set flag. The flags let callers tell an explicit value from a default: for example,
 * setHttpOnly(false) leaves httpOnly false as before but makes isHttpOnlySet true.
 */
package jeus.servlet.engine;

import javax.servlet.SessionCookieConfig;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class SessionCookieConfigImpl implements SessionCookieConfig {

    private String name;
    private boolean isNameSet;
    private String domain;
    private boolean isDomainSet;
    private String path;
    private boolean isPathSet;
    private String comment;
    private boolean isCommentSet;
    private boolean httpOnly;
    private boolean isHttpOnlySet;
    private boolean secure;
    private boolean isSecureSet;
    /**
     * Stays -1 until setMaxAge is called; isMaxAgeSet tells an explicit -1 apart from this
     * default.
     */
    private int maxAge = -1;
    private boolean isMaxAgeSet;

    /**
     * Consulted only for its initialization state.
     */
    private Context ctx;

    SessionCookieConfigImpl(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setName(String name) {
        checkContextStatus();

        // Null is stored as given and still marks the name as set; no value is validated in this
        // class.
        this.name = name;
        this.isNameSet = true;
    }

    /**
     * Every setter calls this before writing, so after initialization a setter throws and no field
     * or flag changes.
     */
    private void checkContextStatus() {
        if (ctx.isContextInitialized()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004));
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setDomain(String domain) {
        checkContextStatus();

        this.domain = domain;
        this.isDomainSet = true;
    }

    @Override
    public String getDomain() {
        return this.domain;
    }

    @Override
    public void setPath(String path) {
        checkContextStatus();

        this.path = path;
        this.isPathSet = true;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public void setComment(String comment) {
        checkContextStatus();

        this.comment = comment;
        this.isCommentSet = true;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public void setHttpOnly(boolean httpOnly) {
        checkContextStatus();

        this.httpOnly = httpOnly;
        this.isHttpOnlySet = true;
    }

    @Override
    public boolean isHttpOnly() {
        return this.httpOnly;
    }

    @Override
    public void setSecure(boolean secure) {
        checkContextStatus();

        this.secure = secure;
        this.isSecureSet = true;
    }

    @Override
    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public void setMaxAge(int maxAge) {
        checkContextStatus();

        this.maxAge = maxAge;
        this.isMaxAgeSet = true;
    }

    @Override
    public int getMaxAge() {
        return this.maxAge;
    }

    /**
     * Each is*Set accessor reports only whether its setter ran, not whether the stored value
     * differs from the default.
     */
    public boolean isNameSet() {
        return isNameSet;
    }

    public boolean isDomainSet() {
        return isDomainSet;
    }

    public boolean isPathSet() {
        return isPathSet;
    }

    public boolean isCommentSet() {
        return isCommentSet;
    }

    public boolean isHttpOnlySet() {
        return isHttpOnlySet;
    }

    public boolean isSecureSet() {
        return isSecureSet;
    }

    public boolean isMaxAgeSet() {
        return isMaxAgeSet;
    }
}
