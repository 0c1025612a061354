/*
 * Puts the request into async mode and hands the response writing to a task run by the container.
 * The request thread then returns. The reply names both threads so the handoff can be seen.
 */
package example;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Asynchronous: the request thread returns at once; a thread of the application's async pool answers and completes. */
@WebServlet(urlPatterns = "/async", asyncSupported = true)
public class AsyncServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Keeps the response open after doGet returns; this needs asyncSupported on the mapping.
        final AsyncContext async = req.startAsync();
        // Captured here because inside run the current thread is the pool thread.
        final String requestThread = Thread.currentThread().getName();
        async.start(new Runnable() {
            public void run() {
                try {
                    async.getResponse().setContentType("text/plain");
                    async.getResponse().getWriter().println("started on " + requestThread
                            + ", completed on " + Thread.currentThread().getName());
                } catch (IOException e) {
                    // A checked IOException cannot leave Runnable.run.
                    throw new IllegalStateException(e);
                }
                // Ends the async cycle and sends the response; without this the request stays open
                // until the async timeout.
                async.complete();
            }
        });
    }
}
