package jeus.servlet.tcp;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jeus.annotation.Published;

/**
 * 
 * superclass of servlets which is able to provide a tcp/ip socket-level
 * communication.
 * 
 * This class must be extended to implement tcp servlet. Do not implement
 * another the abstract method in javax.servlet.GenericServlet.
 * 
 */
@Published()
public abstract class TCPServlet extends GenericServlet {
	/**
	 * The servlet container can not call this method to process TCP request. Do
	 * not use it.
	 * 
	 * @param req tcp request
	 * @param res tcp response
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// The casts select the TCP overload rather than recursing into this method; a non-TCP
		// request or response throws ClassCastException.
		service((TCPServletRequest) req, (TCPServletResponse) res);
	}

	/**
	 * This extended method in TCPServlet accept only TCPServletRequest and TCPServletResponse.
	 * 
	 * @param req tcp request
	 * @param res tcp response
	 */
	public abstract void service(TCPServletRequest req, TCPServletResponse res) throws ServletException, IOException;
}
