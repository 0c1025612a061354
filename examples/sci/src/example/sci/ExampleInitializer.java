/*
 * Runs once at application startup: asks each concrete Greeting class the container passes in for
 * its greeting, collects the results into a sorted set, then registers a servlet at /sci that
 * prints that set. The set is filled before the servlet exists and is only read afterwards.
 */
package example.sci;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Found through META-INF/services in WEB-INF/lib: registers /sci, which greets with every Greeting the container handed in. */
@HandlesTypes(Greeting.class)
public class ExampleInitializer implements ServletContainerInitializer {
    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext ctx) throws ServletException {
        // A TreeSet keeps the greetings sorted and drops duplicates, so two classes with the same
        // greeting appear once.
        final Set<String> greetings = new TreeSet<String>();
        // The set is null when no matching type was found; the servlet is still registered and
        // prints "[]".
        if (classes != null) {
            for (Class<?> c : classes) {
                // Interfaces cannot be instantiated, so only classes are asked to greet.
                if (!c.isInterface()) {
                    try {
                        greetings.add(((Greeting) c.newInstance()).greet());
                    } catch (Exception e) {
                        // Any failure to instantiate or greet aborts the whole application's
                        // startup.
                        throw new ServletException(e);
                    }
                }
            }
        }
        ctx.addServlet("sci", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain");
                resp.getWriter().println("initializer found: " + greetings);
            }
        }).addMapping("/sci");
    }
}
