/*
 * Abnormal-request failure that fixes the response status to 403 Forbidden and carries only a
 * message.
 */
package jeus.servlet.util;

import javax.servlet.http.HttpServletResponse;

import jeus.servlet.engine.AbnormalRequestException;

public class NotAllowedAddressException extends AbnormalRequestException {

    public NotAllowedAddressException(String msg) {
        super(HttpServletResponse.SC_FORBIDDEN, msg);
    }
}
