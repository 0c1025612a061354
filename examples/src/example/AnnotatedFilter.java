/*
 * Sets a marker header on every response to /hello and then passes the request on, so the header
 * is in place before the servlet writes anything.
 */
package example;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletResponse;

/** Declared by annotation only: marks the responses of the hello servlet. */
@WebFilter("/hello")
public class AnnotatedFilter implements Filter {
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        ((HttpServletResponse) resp).setHeader("X-Annotated-Filter", "yes");
        // Without this call the request would stop here and the servlet would never run.
        chain.doFilter(req, resp);
    }

    @Override
    public void destroy() {
    }
}
