package example;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Appends its "mark" init parameter to the request attribute "trail", so the order filters ran in can be seen. */
public class TrailFilter implements Filter {
    private String mark;

    @Override
    public void init(FilterConfig config) {
        // Null when the init parameter is missing; the trail then shows "null".
        mark = config.getInitParameter("mark");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        Object trail = req.getAttribute("trail");
        // Marks "a" then "b" give "a,b"; the first filter starts the trail without a comma.
        req.setAttribute("trail", trail == null ? mark : trail + "," + mark);
        chain.doFilter(req, resp);
    }

    @Override
    public void destroy() {
    }
}
