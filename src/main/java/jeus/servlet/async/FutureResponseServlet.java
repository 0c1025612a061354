/*
 * Narrows service to a FutureServletResponse. The standard HTTP service casts the response and
 * forwards it to the abstract overload, so the container must pass a response implementing that
 * interface, or a ClassCastException results.
 */
package jeus.servlet.async;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FutureResponseServlet extends HttpServlet
{

    public FutureResponseServlet()
    {
    }

    public abstract void service(HttpServletRequest httpservletrequest, FutureServletResponse futureservletresponse)
    throws IOException, ServletException;

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        service(request, (FutureServletResponse)response);
    }

}
