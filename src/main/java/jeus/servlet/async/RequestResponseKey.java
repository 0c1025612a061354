/*
 * Holds a request and response pair with an absolute expiry time, and the constructor registers
 * the new key on the request through setRrk. setTimeout shifts the expiry by the change in
 * timeout: a key created at time 1000 with timeout 30000 expires at 31000, and setTimeout(10000)
 * moves that to 11000. There is no equals or hashCode, so map lookups use identity.
 */
package jeus.servlet.async;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jeus.servlet.engine.HttpServletRequestImpl;

public class RequestResponseKey
{
    private ServletRequest request;
    private ServletResponse response;
    private long expiredTime;
    private int oldTimeout;

    RequestResponseKey(ServletRequest servletRequst, ServletResponse servletResponse, int timeout)
    {
        this.oldTimeout = timeout;
        this.expiredTime = System.currentTimeMillis() + timeout;

        this.request = servletRequst;
        ((HttpServletRequestImpl)this.request).setRrk(this);
        this.response = servletResponse;
    }

    public void setTimeout(int timeout)
    {
        this.expiredTime += (timeout - this.oldTimeout);
        this.oldTimeout = timeout;
    }

    public long getExpiredTime()
    {
        return expiredTime;
    }

    public ServletRequest getRequest()
    {
        return request;
    }

    public ServletResponse getResponse()
    {
        return response;
    }

    int getTimeout()
    {
        return this.oldTimeout;
    }

}
