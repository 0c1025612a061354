package jeus.servlet.engine;

import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;

/**
 * InstancePool.
 */
@Deprecated
public class SmartInstancePool implements InstancePool {
    /**
     * Deprecated servlet instance pool. The seed instance starts free and is not counted in
     * instancePoolSize.
     */
    private Class servletClass; // 서블릿 클래스 객체
    private ServletConfig servletConfig; // 서블릿의 init이 호출될 때 필요한 config객체
    
    private Vector freeInstancePool; // 사용가능한 서블릿 인스턴스 객체 pool
    private Vector activeInstancePool; // 현재 사용 중인 서블릿 인스턴스 객체 pool

    private int maxInstancePoolSize; // 서블릿 인스턴스 pool의 최대 크기
    private  int instancePoolSize;
  
    public SmartInstancePool(int maxNumInstance, Class clazz, ServletConfig sc,
        Servlet firstObj) {
        maxInstancePoolSize = maxNumInstance;
        servletClass = clazz;
        servletConfig = sc;
    
        freeInstancePool = new Vector();
        activeInstancePool = new Vector();
    
        freeInstancePool.addElement(firstObj);
    }
  
    /**
     * 사용 가능한 서블릿 인스턴스 객체를 pool로 부터 얻어온다.
     */
    public synchronized Servlet getFreeInstance()
        throws ServletException {
        Servlet servlet = null;
    
        if (!freeInstancePool.isEmpty()) {
            // Taken from the front. putActiveInstance also inserts at the front, so the most
            // recently returned instance is reused first.
            servlet = (Servlet) freeInstancePool.elementAt(0);
            freeInstancePool.removeElementAt(0);
      
            activeInstancePool.addElement(servlet);
        } else
            servlet = createFreeInstance();
    
        return servlet;
    }

    // pool에 사용 가능한 서블릿 인스턴스 객체가 없는 경우 새로운 서블릿 인스턴스 객체를 생성하여 반환한다.
    private synchronized Servlet createFreeInstance()
        throws ServletException {
        try {
            Servlet servlet = null;
      
            servlet = (Servlet) this.servletClass.newInstance();
            servlet.init(servletConfig);
      
            // A negative max means unbounded. Past the limit the instance is still returned but
            // not tracked. For example, with max 2 and two tracked instances, a third is destroyed
            // when put back.
            if ((maxInstancePoolSize < 0)
                || (maxInstancePoolSize > instancePoolSize)) {
                activeInstancePool.addElement(servlet);
                instancePoolSize++;
            }
        
            return servlet;
        } catch (Throwable t) {
            // A failure in instantiation or init() is wrapped, naming the servlet class.
            throw new ServletException(
                ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3233,
                    servletClass.getName()), t);
        }
    }
  
    /**
     * 현재 사용 중인 서블릿 인스턴스 객체를 반환 받는다.
     */
    public synchronized void putActiveInstance(Servlet servlet) {
        // Instances not tracked as active are destroyed instead of pooled.
        if (activeInstancePool.removeElement(servlet)) {
            freeInstancePool.insertElementAt(servlet, 0);
        } else {
            servlet.destroy();
        }
    }
  
    /**
     * pool 에 속한 모든 servlet 에 대하여 destroy 호출.
     */
    public synchronized void release() {
        // Destroys free and active instances alike, including any still in use.
        int n = freeInstancePool.size();
    
        for (n--; n >= 0; n--) {
            Servlet servlet = (Servlet) freeInstancePool.elementAt(n);
            servlet.destroy();
        }
    
        freeInstancePool.clear();
    
        n = activeInstancePool.size();
    
        for (n--; n >= 0; n--) {
            Servlet servlet = (Servlet) activeInstancePool.elementAt(n);
            servlet.destroy();
        }
    
        activeInstancePool.clear();
    }
}
