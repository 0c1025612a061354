/*
 * Base class for servlets that work with the Tmax request and response types.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class TmaxServlet extends GenericServlet {

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    	// Throws ClassCastException if the container passes any other request or response types.
    	service((TmaxServletRequest) req, (TmaxServletResponse) res);
    }
    
    public abstract void service(TmaxServletRequest request, TmaxServletResponse response) throws ServletException, IOException;
}
