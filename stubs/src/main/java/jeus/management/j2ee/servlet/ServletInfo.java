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

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getServletClass() {
        return servletClass;
    }

    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
    }

    public String getJspFile() {
        return jspFile;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public boolean isWebserviceServlet() {
        return webserviceServlet;
    }

    public void setIsWebserviceServlet(boolean webserviceServlet) {
        this.webserviceServlet = webserviceServlet;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public ServletStatus getStatus() {
        return status;
    }

    public void setStatus(ServletStatus status) {
        this.status = status;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public List<String> getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(List<String> urlPatterns) {
        this.urlPatterns = urlPatterns == null ? new ArrayList<String>() : new ArrayList<String>(urlPatterns);
    }

    public int getTotalRequestCount() {
        return totalRequestCount;
    }

    public void setTotalRequestCount(int totalRequestCount) {
        this.totalRequestCount = totalRequestCount;
    }

    public int getSuccessfulRequestCount() {
        return successfulRequestCount;
    }

    public void setSuccessfulRequestCount(int successfulRequestCount) {
        this.successfulRequestCount = successfulRequestCount;
    }

    public long getTotalSuccessfulProcessingTime() {
        return totalSuccessfulProcessingTime;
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
