/*
 * Abnormal-request failure that fixes the response status to 400 Bad Request and carries only a
 * message.
 */
package jeus.servlet.util;

import javax.servlet.http.HttpServletResponse;

import jeus.servlet.engine.AbnormalRequestException;

public class NotAllowedRequestException extends AbnormalRequestException {

    public NotAllowedRequestException(String msg) {
        super(HttpServletResponse.SC_BAD_REQUEST, msg);
    }

}
