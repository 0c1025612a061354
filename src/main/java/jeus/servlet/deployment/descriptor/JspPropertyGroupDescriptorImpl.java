/*
 * Holds the settings of one JSP property group in the shape the
 * javax.servlet.descriptor.JspPropertyGroupDescriptor view expects. Scalar settings are kept as
 * raw strings through setter and getter pairs. URL patterns, preludes and codas build up through
 * add methods into lists, and the getters hand those lists out directly.
 */
package jeus.servlet.deployment.descriptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.descriptor.JspPropertyGroupDescriptor;

public class JspPropertyGroupDescriptorImpl implements JspPropertyGroupDescriptor {
    /**
     * getUrlPatterns returns this same list, so patterns added later through addUrlPattern show up
     * in every reference already handed out. Changes a caller makes to the returned list also land
     * here.
     */
    private final List<String> urlPatterns = new ArrayList<String>();
    /**
     * Scalar settings stay unparsed strings, and none of their values are checked here. null means
     * the setter was never called.
     */
    private String elIgnored;
    private String pageEncoding;
    private String scriptingInvalid;
    private String isXml;
    private final List<String> includePreludes = new ArrayList<String>();
    private final List<String> includeCodas = new ArrayList<String>();
    private String deferredSyntaxAllowedAsLiteral;
    private String trimDirectiveWhitespaces;
    private String defaultContentType;
    private String buffer;
    private String ErrorOnUndeclaredNamespace;

    public void setElIgnored(String elIgnored) {
        this.elIgnored = elIgnored;
    }

    @Override
    public String getElIgnored() {
        return elIgnored;
    }

    public void setPageEncoding(String pageEncoding) {
        this.pageEncoding = pageEncoding;
    }

    @Override
    public String getPageEncoding() {
        return pageEncoding;
    }

    public void setScriptingInvalid(String scriptingInvalid) {
        this.scriptingInvalid = scriptingInvalid;
    }

    @Override
    public String getScriptingInvalid() {
        return scriptingInvalid;
    }

    /**
     * Stores into isXml: the setter name drops the "is" prefix while getIsXml keeps it.
     */
    public void setXml(String xml) {
        isXml = xml;
    }

    @Override
    public String getIsXml() {
        return isXml;
    }

    public void setDeferredSyntaxAllowedAsLiteral(String deferredSyntaxAllowedAsLiteral) {
        this.deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteral;
    }

    public String getDeferredSyntaxAllowedAsLiteral() {
        return deferredSyntaxAllowedAsLiteral;
    }

    public void setTrimDirectiveWhitespaces(String trimDirectiveWhitespaces) {
        this.trimDirectiveWhitespaces = trimDirectiveWhitespaces;
    }

    public String getTrimDirectiveWhitespaces() {
        return trimDirectiveWhitespaces;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public void setBuffer(String buffer) {
        this.buffer = buffer;
    }

    public String getBuffer() {
        return buffer;
    }

    public void setErrorOnUndeclaredNamespace(String errorOnUndeclaredNamespace) {
        ErrorOnUndeclaredNamespace = errorOnUndeclaredNamespace;
    }

    public String getErrorOnUndeclaredNamespace() {
        return ErrorOnUndeclaredNamespace;
    }

    @Override
    public List<String> getUrlPatterns() {
        return urlPatterns;
    }

    public void addUrlPattern(String value) {
        urlPatterns.add(value);
    }

    @Override
    public List<String> getIncludePreludes() {
        return includePreludes;
    }

    /**
     * Preludes and codas also keep insertion order, and a repeated value is stored again.
     */
    public void addIncludePrelude(String value) {
        includePreludes.add(value);
    }

    @Override
    public List<String> getIncludeCodas() {
        return includeCodas;
    }

    public void addIncludeCoda(String value) {
        includeCodas.add(value);
    }
}
