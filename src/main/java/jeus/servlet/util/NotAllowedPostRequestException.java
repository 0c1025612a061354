/*
 * IllegalStateException subtype that RequestParameterMap throws when put or combine would exceed
 * its parameter limit.
 */
package jeus.servlet.util;

public class NotAllowedPostRequestException extends IllegalStateException {

    public NotAllowedPostRequestException() {
        super();
    }

    public NotAllowedPostRequestException(String msg) {
        super(msg);
    }

    public NotAllowedPostRequestException(Throwable cause) {
        super(cause);
    }
}
