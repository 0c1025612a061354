/*
 * A socket that can store and hand back the RequestHeader being parsed on it.
 */
package jeus.servlet.connection.unified;

import jeus.servlet.engine.RequestHeader;

public interface RequestHeaderSocket {
	RequestHeader getRequestHeader();
	void setRequestHeader(RequestHeader requestHeader);
}
