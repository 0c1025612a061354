/*
 * Builds a compiler-side request that carries only a web context and a decoded request URI string,
 * with a request reader that reads nothing.
 */
package jeus.servlet.jsp.compiler;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.HttpServletRequestImpl;

/**
 * This class implements the jsp compiler request.
 */
public class CompileRequest extends HttpServletRequestImpl {

    public CompileRequest(Context ctx, String str) {
        super(null, new RequestHeader());
        context = ctx;
        requestHeader.getDecodedRequestURIBytes().setString(str);
    }

    /**
     * Do nothing
     */ 
    @Override
    public int readRequest(int timeout, int timeout2) {
        // Reports 1 without reading input, since nothing is attached to read from.
        return 1;
    }
}
