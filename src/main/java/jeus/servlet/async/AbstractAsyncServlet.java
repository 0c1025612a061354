/*
 * Runs a servlet request in two phases. service registers a RequestResponseKey in the static
 * pendingResponses map and calls the subclass's doRequest; a true result leaves the response open.
 * Later, any thread may pass that key to notify, which removes it from the map, borrows a servlet
 * instance from the execution wrapper's reloader, calls doResponse and then finishes the exchange
 * through postProcess. dispatch runs a borrowed instance's full service for a request that is not
 * in the map. Failures on every path go through handleException or sendErrorAsync, which send an
 * error status or close the connection.
 */
package jeus.servlet.async;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;

import jeus.server.ResourceLeakManager;
import jeus.servlet.connector.MaxConnectionReachedException;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.engine.WebThreadStatistic;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedAddressException;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;

public abstract class AbstractAsyncServlet extends HttpServlet
{
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");
    /**
     * Keys map to themselves. RequestResponseKey does not override equals or hashCode, so lookups
     * use object identity, and only the exact key object created in service can find its entry.
     * The map is static, so every subclass loaded by the same class loader shares it.
     */
    protected final static ConcurrentHashMap pendingResponses = new ConcurrentHashMap();
    /**
     * Milliseconds, because the key adds the timeout to System.currentTimeMillis(); 30000 gives an
     * expiry 30 seconds after the key is made.
     */
    public final static int DEFAULT_TIMEOUT = 30000;

    /**
     * Passed to every key that service creates; being private, nothing outside this class can
     * change it, and this class never reassigns it.
     */
    private int timeout = DEFAULT_TIMEOUT;

    public AbstractAsyncServlet()
    {
        super();
    }

    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException
    {
        // Read before the outer try so that the outer finally can release the context access count
        // on every path, including the duplicate-key failure.
        Context context = ((HttpServletRequestImpl)servletRequest).getContext();

        try {

        RequestResponseKey rrk = new RequestResponseKey(servletRequest, servletResponse, this.timeout);

        // put returns the value it replaced. If an entry was replaced, the earlier value is put
        // back so the pending exchange keeps its key, and the new request fails.
        RequestResponseKey dup = (RequestResponseKey)pendingResponses.put(rrk, rrk);
        if(dup != null)
        {
            pendingResponses.put(rrk, dup);

            throw new ServletException("Duplicate RequestResponseKey entry for: " + rrk);
        }

        // Carries the thread name and the request's start time, which postProcess and the access
        // log use to compute processing time.
        WebThreadStatistic requestStatistic = new WebThreadStatistic(Thread.currentThread().getName());
        HttpServletRequestImpl request = (HttpServletRequestImpl)servletRequest;
        HttpServletResponseImpl response = (HttpServletResponseImpl)servletResponse;

        requestStatistic.initializeProcessingTime();
        requestStatistic.setStartTime(request.getStartTime());

        // step is 0 while doRequest runs, 1 once it has returned, and -1 once everything after it
        // has finished. The catch uses step < 1 to tell a doRequest failure from a later one. The
        // finally writes an access log entry only when step is still 1, that is, when the cleanup
        // after doRequest threw before reaching -1.
        int step = 0;
        try
        {
            boolean result = doRequest(rrk);

            step = 1;

            // false means doRequest completed the response synchronously, so the key is removed (a
            // later notify then gets an IOException) and the exchange is finished here. true
            // leaves the key pending for notify.
            if(!result)
            {
                pendingResponses.remove(rrk);

                postProcess(rrk, requestStatistic);
            }
            else
            {
                ((HttpServletRequestImpl)servletRequest).setExecutionCompleted(true);
            }

            step = -1;
        }
        catch (Throwable t)
        {
            try
            {
                // The failure came from doRequest itself, so this branch drops the key, sends an
                // error through the possibly overridden sendErrorAsync, marks execution completed
                // and runs the normal finishing steps.
                if(step < 1)
                {
                    if(logger.isLoggable(JeusMessage_WebContainer2._3964_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3964_LEVEL, JeusMessage_WebContainer2._3964, t);

                    pendingResponses.remove(rrk);

                    sendErrorAsync(t, t.getMessage(), rrk);

                    ((HttpServletRequestImpl)servletRequest).setExecutionCompleted(true);

                    postProcess(rrk, requestStatistic);
                    step = -1;
                }
                else
                {
                    // doRequest had already returned, so its outcome stands and the error is only
                    // logged.
                    if(logger.isLoggable(JeusMessage_WebContainer2._3965_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3965_LEVEL, JeusMessage_WebContainer2._3965, t);
                }
            }
            catch(Throwable t2)
            {
                // An error while handling the first error is logged and swallowed, so service
                // returns normally instead of propagating it.
                if(logger.isLoggable(JeusMessage_WebContainer2._3965_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3965_LEVEL, JeusMessage_WebContainer2._3965, t2);
            }

        }
        finally
        {
            if(step >0)
            {
                AccessLogger accessLogger = ((HttpServletRequestImpl)servletRequest).getAccessLogger();

                if(accessLogger != null && accessLogger.isLoggable(Level.INFO))
                {
                    try
                    {
                        // Elapsed wall time since the request started; with a start time of 1000
                        // and a current time of 1250, the access log records 250 ms.
                        long processingTime = System.currentTimeMillis() - requestStatistic.getStartTime();

                        accessLogger.log((HttpServletRequestImpl)servletRequest, (HttpServletResponseImpl)servletResponse, processingTime);
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();

                        if(logger.isLoggable(JeusMessage_WebContainer10._10111_LEVEL))
                            logger.log(JeusMessage_WebContainer10._10111_LEVEL, JeusMessage_WebContainer10._10111,
                                    new Object[] { requestStatistic.getThreadName(), response.getConnection() }, t);
                    }
                }
            }

        }

        }
        finally
        {
            // The count is decremented only when the request holds the servlet context read lock,
            // and this happens even when key creation or registration failed.
            if(context != null && ((HttpServletRequestImpl)servletRequest).hasServletContextReadLock())
            {
                context.decrementAccessCount();
            }
        }
    }

    /**
     * Completes a pending exchange. Because remove is atomic, at most one notify call per key gets
     * the entry; a second call, or a call after the key was removed, throws IOException instead of
     * writing to the response twice.
     */
    static public void notify(RequestResponseKey rrk, Object obj ) throws IOException
    {
        RequestResponseKey rrk1 = (RequestResponseKey) pendingResponses.remove( rrk );

        if( rrk1 == null )
        {
            throw new IOException("No RequesetResponseKey found for: " + rrk +
                    ". It is possible that timeout occured before");
        }
        try
        {
            // The request and response come from the key found in the map, not from the argument.
            HttpServletRequestImpl request = (HttpServletRequestImpl) rrk1.getRequest();
            WebThreadStatistic requestStatistic = new WebThreadStatistic(Thread.currentThread().getName());

            requestStatistic.initializeProcessingTime();
            requestStatistic.setStartTime(request.getStartTime());

            // Switches the thread into the web application's context through the reloader before
            // the servlet instance runs; the outer finally undoes this even when doResponse
            // throws.
            ServletWrapper executionWrapper = (ServletWrapper) request.getExecutionWrapper();
            WebAppContextSwitch.preContextSwitch(executionWrapper.getReloader());

            String servletName = executionWrapper.getName();

            try
            {
                Servlet copy = null;

                try
                {
                    // A pooled instance is borrowed, and the inner finally returns it. The cast
                    // requires the reloader's servlet to be an AbstractAsyncServlet; otherwise the
                    // ClassCastException is handled by the Throwable branch.
                    copy = executionWrapper.getReloader().getServlet();

                    ((AbstractAsyncServlet) copy).doResponse(rrk1, obj);
                }
                catch(ServletException se)
                {
                    // ServletException and IOException share one message and return after
                    // handleException, which closes the connection, so postProcess is skipped. The
                    // Throwable branch instead falls through to postProcess.
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, requestStatistic.getThreadName());

                    if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL))
                        logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, se);

                    handleException(se, msg, rrk1);

                    return;
                }
                catch(IOException ie)
                {
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, requestStatistic.getThreadName());

                    if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL))
                        logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, ie);

                    handleException(ie, msg, rrk1);

                    return;
                }
                catch(Throwable t)
                {
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3456, servletName);

                    if(logger.isLoggable(JeusMessage_WebContainer2._3456_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3456_LEVEL, msg, t);

                    handleException(t, msg, rrk1);
                }
                finally
                {
                    // copy stays null when getServlet failed, and in that case there is nothing to
                    // hand back.
                    if (copy != null)
                        executionWrapper.getReloader().putServlet(copy);
                }
            } finally
            {
                WebAppContextSwitch.postContextSwitch();
            }

            // final processing
            postProcess(rrk, requestStatistic);

        }
        catch(Throwable tt)
        {
            // Anything escaping the steps above, including failures in postProcess setup or the
            // context switch, ends the exchange by closing the connection.
            tt.printStackTrace();

            HttpServletResponseImpl response = (HttpServletResponseImpl) rrk1.getResponse();

            response.finishConnection("connection closed by AbstractAsyncServlet", tt);
        }
    }

    /**
     * Runs a borrowed instance's full service on the given request and response within the web
     * application's context. The key is built with timeout 0 and is never put in pendingResponses;
     * it only carries the pair to handleException. Building it also replaces the key the request
     * holds through setRrk.
     */
    static public final void dispatch(ServletRequest sRequest,ServletResponse sResponse) throws IOException
    {
        if( sRequest == null)
        {
            throw new IOException("Request is null!");
        }

        RequestResponseKey rrk1 = new RequestResponseKey( sRequest, sResponse, 0 );

        try
        {
            HttpServletRequestImpl request = (HttpServletRequestImpl) sRequest;
            HttpServletResponseImpl response = (HttpServletResponseImpl) sResponse;
            WebThreadStatistic requestStatistic = new WebThreadStatistic(Thread.currentThread().getName());

            requestStatistic.initializeProcessingTime();
            requestStatistic.setStartTime(request.getStartTime());

            ServletWrapper executionWrapper = (ServletWrapper) request.getExecutionWrapper();
            WebAppContextSwitch.preContextSwitch(executionWrapper.getReloader());

            String servletName = executionWrapper.getName();

            try
            {
                Servlet copy = null;

                try
                {
                    copy = executionWrapper.getReloader().getServlet();

                    // If the borrowed servlet is itself an AbstractAsyncServlet, its service
                    // registers a fresh key and may leave the exchange pending again.
                    copy.service(request, response);
                }
                catch(ServletException se)
                {
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, requestStatistic.getThreadName());

                    if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL))
                        logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, se);

                    handleException(se, msg, rrk1);

                    return;
                }
                catch(IOException ie)
                {
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, requestStatistic.getThreadName());

                    if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL))
                        logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, ie);

                    handleException(ie, msg, rrk1);

                    return;
                }
                catch(Throwable t)
                {
                    String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3456, servletName);

                    if(logger.isLoggable(JeusMessage_WebContainer2._3456_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3456_LEVEL, msg, t);

                    handleException(t, msg, rrk1);
                }
                finally
                {
                    if (copy != null)
                        executionWrapper.getReloader().putServlet(copy);
                }
            } finally
            {
                WebAppContextSwitch.postContextSwitch();
            }
        }
        catch(Throwable tt)
        {
            tt.printStackTrace();

            HttpServletResponseImpl response = (HttpServletResponseImpl) rrk1.getResponse();

            response.finishConnection("connection closed by AbstractAsyncServlet", tt);
        }
    }

    /**
     * Finishes an exchange in a fixed order: request postProcess, finish the request and then the
     * response, write the access log, clear the request, then run resource leak cleanup. keepAlive
     * starts true and becomes false when an error status was sent, or when finish (other than
     * IOException), access logging or clearing throws. The connection is closed at the end only in
     * that case.
     */
    private static void postProcess(RequestResponseKey rrk, WebThreadStatistic webThreadStatistic)
    {
        try
        {
            HttpServletRequestImpl request = (HttpServletRequestImpl) rrk.getRequest();
            HttpServletResponseImpl response = (HttpServletResponseImpl) rrk.getResponse();

            boolean keepAlive = true;

            // check for close the connection
            if (response.errorSent())
                keepAlive = false;

            try
            {
                request.postProcess();
            } catch (Throwable t)
            {
                if(logger.isLoggable(JeusMessage_WebContainer10._10108_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10108_LEVEL, JeusMessage_WebContainer10._10108,
                            new Object[] { webThreadStatistic.getThreadName(), response.getConnection() }, t);

            }

            try
            {
                request.finish();
                response.finish();
            }
            catch (IOException ie)
            {
                if(logger.isLoggable(JeusMessage_WebContainer10._10109_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10109_LEVEL, JeusMessage_WebContainer10._10109,
                            new Object[]{webThreadStatistic.getThreadName(), response.getConnection()}, ie);
            }
            catch (Throwable t)
            {
                if(logger.isLoggable(JeusMessage_WebContainer10._10110_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10110_LEVEL, JeusMessage_WebContainer10._10110,
                            new Object[] { webThreadStatistic.getThreadName(), response.getConnection() }, t);
                keepAlive = false;
            }

            AccessLogger accessLogger = request.getAccessLogger();

            if(accessLogger != null && accessLogger.isLoggable(Level.INFO))
            {
                try
                {
                    // Measured from the statistic's start time, which the caller set to the
                    // request's start time.
                    long processingTime = webThreadStatistic.getProcessingTimeNow();

                    accessLogger.log(request, response, processingTime);
                }
                catch (Throwable t)
                {
                    if (logger.isLoggable(JeusMessage_WebContainer10._10111_LEVEL))
                        logger.log(JeusMessage_WebContainer10._10111_LEVEL, JeusMessage_WebContainer10._10111,
                                new Object[] { webThreadStatistic.getThreadName(), response.getConnection() }, t);
                    keepAlive = false;
                }
            }

            try
            {
                request.clearing();
            } catch (Throwable t)
            {
                if(logger.isLoggable(JeusMessage_WebContainer10._10112_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10112_LEVEL, JeusMessage_WebContainer10._10112,
                            webThreadStatistic.getThreadName(), t);

                keepAlive = false;
            }

            // Delegates to ResourceLeakManager.postInvoke for the current thread's work, after the
            // request has been cleared.
            cleanupDataSourceConnections();

            if (!keepAlive)
                response.finishConnection("connection closed by AbstractAsyncServlet : not keep alive", null);

        }
        catch(Throwable tt)
        {
            tt.printStackTrace();

            HttpServletResponseImpl response = (HttpServletResponseImpl) rrk.getResponse();

            response.finishConnection("connection closed by AbstractAsyncServlet", tt);
        }
    }

    /**
     * Chooses the status from the exception type. FileNotFoundException and UnavailableException
     * give SC_NOT_FOUND. A ServletException gives SC_NOT_FOUND if its root cause is a
     * FileNotFoundException and SC_INTERNAL_SERVER_ERROR otherwise. NotAllowedAddressException
     * gives SC_FORBIDDEN, MaxConnectionReachedException gives SC_OK, and anything else gives
     * SC_INTERNAL_SERVER_ERROR. A null t matches no instanceof test, so it takes the last branch.
     * Failures while sending are logged, not thrown.
     */
    protected void sendErrorAsync( Throwable t, String msg, RequestResponseKey rrk )
    {
        if( logger.isLoggable( JeusMessage_WebContainer10._10101_LEVEL ) )
        {
            if( t != null )
                logger.log( JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, msg, t );
            else
                logger.log( JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, msg );
        }

        HttpServletResponseImpl response = (HttpServletResponseImpl)rrk.getResponse();

        try
        {
            // A null message falls back to the exception's message; if both are null, sendError
            // receives null.
            if( msg == null && t != null )
                msg = t.getMessage();

            if( t instanceof FileNotFoundException )
                response.sendError( HttpServletResponseImpl.SC_NOT_FOUND, msg, t );
            else if( t instanceof UnavailableException )
                response.sendError( HttpServletResponseImpl.SC_NOT_FOUND, msg, t );
            else if( t instanceof ServletException )
            {
                ServletException e = (ServletException)t;
                Throwable rc = e.getRootCause();

                if(rc != null && rc instanceof FileNotFoundException)
                    response.sendError( HttpServletResponseImpl.SC_NOT_FOUND, msg, e );
                else
                    response.sendError( HttpServletResponseImpl.SC_INTERNAL_SERVER_ERROR, msg, e );
            }
            else if( t instanceof NotAllowedAddressException )
                response.sendError( HttpServletResponseImpl.SC_FORBIDDEN, msg);
            else if( t instanceof MaxConnectionReachedException )
                response.sendError( HttpServletResponseImpl.SC_OK, msg);
            else
                response.sendError( HttpServletResponseImpl.SC_INTERNAL_SERVER_ERROR, msg, t );

        }
        catch ( Throwable tt )
        {
            if(logger.isLoggable(JeusMessage_WebContainer10._10115_LEVEL))
                logger.log(JeusMessage_WebContainer10._10115_LEVEL, JeusMessage_WebContainer10._10115, tt);
        }
    }


    /**
     * Once the output is committed a status can no longer be sent, so the connection is simply
     * closed. Otherwise a pooled instance is borrowed so that a subclass's override of
     * sendErrorAsync decides how the error is reported. The connection is then closed either way,
     * so the exchange never stays open after this call.
     */
    private static void handleException(Throwable t, String msg, RequestResponseKey requestresponsekey)
    {
        try
        {
            HttpServletRequestImpl request = (HttpServletRequestImpl) requestresponsekey.getRequest();
            HttpServletResponseImpl response = (HttpServletResponseImpl) requestresponsekey.getResponse();

            if( response.getOutputStream().isCommitted() )
            {
                response.finishConnection("connection closed by AbstractAsyncServlet", t);

                return;
            }

            ServletWrapper executionWrapper = (ServletWrapper) request.getExecutionWrapper();

            Servlet copy = null;

            try
            {
                copy = executionWrapper.getReloader().getServlet();
            }
            catch (Exception e)
            {
                // Without an instance there is no way to send the error, so the connection is
                // closed at once.
                response.finishConnection("connection closed by AbstractAsyncServlet during getting servlet instance", e);

                return;
            }

            try
            {
                ((AbstractAsyncServlet)copy).sendErrorAsync(t, msg, requestresponsekey);
            }
            finally
            {
                // The instance is returned even if sendErrorAsync throws, and the outer catch then
                // closes the connection.
                executionWrapper.getReloader().putServlet(copy);
            }

            response.finishConnection("connection closed by AbstractAsyncServlet", t);

            return;
        }
        catch(Throwable tt)
        {
            tt.printStackTrace();

            HttpServletResponseImpl response = (HttpServletResponseImpl) requestresponsekey.getResponse();

            response.finishConnection("connection closed by AbstractAsyncServlet", tt);

            return;
        }

    }

    private static final void cleanupDataSourceConnections()
    {
        ResourceLeakManager.postInvoke();
    }

    /**
     * Return true to keep the exchange pending until notify is called with this key, or false when
     * the response is already complete, in which case service removes the key and finishes the
     * exchange. A thrown exception produces an error response.
     */
    public abstract boolean doRequest( RequestResponseKey rrk ) throws IOException,ServletException;

    /**
     * Called by notify on a borrowed instance, with the object passed to notify unchanged;
     * exceptions thrown here lead to handleException.
     */
    public abstract void doResponse(RequestResponseKey rrk, Object obj) throws IOException,ServletException;

    /**
     * Nothing in this class calls this method.
     */
    protected abstract void doTimeout(RequestResponseKey rrk) throws IOException,ServletException;

}
