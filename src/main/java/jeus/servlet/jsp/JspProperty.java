/*
 * Mutable result of resolving JSP configuration for one page. It holds EL and scripting switches,
 * page encoding, an effective XML flag, a second flag recording an explicit is-xml setting, and
 * the prelude and coda include lists.
 */
package jeus.servlet.jsp;

import java.util.List;

public final class JspProperty
{
	private boolean elIgnored;
	private String pageEncoding;
	private boolean scriptingInvalid;
	private boolean xml;
	/**
	 * Starts true and changes only through setPropertyXml, unlike xml, which defaults to false.
	 */
	private boolean proxml = true;

	/**
	 * The outer list has one entry per matched property group and the inner list holds that
	 * group's paths; null until set.
	 */
	private List<List<String>> includePrelude; // <prelude> element 
	private List<List<String>> includeCoda; // <coda> element

	public boolean isElIgnored() {
		return elIgnored;
	}

	public void setElIgnored(boolean elIgnored) {
		this.elIgnored = elIgnored;
	}

	public List<List<String>> getIncludeCoda() {
		return includeCoda;
	}

	public void setIncludeCoda(List<List<String>> includeCoda) {
		this.includeCoda = includeCoda;
	}

	public List<List<String>> getIncludePrelude() {
		return includePrelude;
	}

	public void setIncludePrelude(List<List<String>> includePrelude) {
		this.includePrelude = includePrelude;
	}

	public String getPageEncoding() {
		return pageEncoding;
	}

	public void setPageEncoding(String pageEncoding) {
		this.pageEncoding = pageEncoding;
	}

	public boolean isScriptingInvalid() {
		return scriptingInvalid;
	}

	public void setScriptingInvalid(boolean scriptingInvalid) {
		this.scriptingInvalid = scriptingInvalid;
	}

	public boolean isXml() {
		return xml;
	}
	
	public boolean isPropertyXml()
	{
		return proxml;
	}

	public void setXml(boolean xml) {
		this.xml = xml;
	}
	
	public void setPropertyXml(boolean xml)
	{
		this.proxml = xml;
	}
}
