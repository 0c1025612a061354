/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the monitoring
 * data of a servlet, as the web engine hands it to its MBeans. */
package jeus.management.j2ee.servlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServletInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ServletStatus {
        NOT_LOADED, READY, SUSPENDED, DESTROYED, DISABLED
    }

    private String servletName;
    private String servletClass;
    private String jspFile;
    private boolean webserviceServlet;
    private boolean asyncSupported;
    private ServletStatus status = ServletStatus.NOT_LOADED;
    private RegistrationType registrationType;
    private List<String> urlPatterns = new ArrayList<String>();
    private int totalRequestCount;
    private int successfulRequestCount;
    private long totalSuccessfulProcessingTime;

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public void setIsWebserviceServlet(boolean webserviceServlet) {
        this.webserviceServlet = webserviceServlet;
    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public void setStatus(ServletStatus status) {
        this.status = status;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public void setUrlPatterns(List<String> urlPatterns) {
        this.urlPatterns = urlPatterns == null ? new ArrayList<String>() : new ArrayList<String>(urlPatterns);
    }

    public void setTotalRequestCount(int totalRequestCount) {
        this.totalRequestCount = totalRequestCount;
    }

    public void setSuccessfulRequestCount(int successfulRequestCount) {
        this.successfulRequestCount = successfulRequestCount;
    }

    public void setTotalSuccessfulProcessingTime(long totalSuccessfulProcessingTime) {
        this.totalSuccessfulProcessingTime = totalSuccessfulProcessingTime;
    }

    @Override
    public String toString() {
        return "ServletInfo[name=" + servletName + ", class=" + servletClass
                + (jspFile != null ? ", jsp=" + jspFile : "") + ", status=" + status
                + ", registration=" + registrationType + ", urlPatterns=" + urlPatterns
                + ", requests=" + totalRequestCount + ", successful=" + successfulRequestCount
                + ", successfulTime=" + totalSuccessfulProcessingTime + "ms]";
    }
}
