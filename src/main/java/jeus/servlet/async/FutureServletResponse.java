/*
 * An HTTP servlet response with one added operation, send, which may throw IOException.
 */
package jeus.servlet.async;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface FutureServletResponse extends HttpServletResponse
{

    public abstract void send()
    throws IOException;
}
