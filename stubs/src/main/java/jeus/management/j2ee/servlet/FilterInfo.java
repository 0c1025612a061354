/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the monitoring
 * data of a filter, as the web engine hands it to its MBeans. */
package jeus.management.j2ee.servlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String filterName;
    private String filterClass;
    private boolean asyncSupported;
    private RegistrationType registrationType;
    private List<String> urlPatterns = new ArrayList<String>();
    private List<String> servletNames = new ArrayList<String>();

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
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

    public void setUrlPatterns(Collection<String> urlPatterns) {
        this.urlPatterns = urlPatterns == null ? new ArrayList<String>() : new ArrayList<String>(urlPatterns);
    }

    public List<String> getServletNames() {
        return servletNames;
    }

    public void setServletNames(Collection<String> servletNames) {
        this.servletNames = servletNames == null ? new ArrayList<String>() : new ArrayList<String>(servletNames);
    }

    @Override
    public String toString() {
        return "FilterInfo[name=" + filterName + ", class=" + filterClass + ", registration=" + registrationType
                + ", urlPatterns=" + urlPatterns + ", servletNames=" + servletNames + "]";
    }
}
