/*
 * Describes one tag file by name and path and ties it to a TagFileClassHandler created at
 * construction, which compiles the handler class. The metadata arrives later through
 * setTagInfoData, which TagFileCodeGenerator reaches through the class handler, and getTagInfo
 * turns it into a TagInfo bound to a given tag library, so setTagInfoData must come first.
 * getInputStream reads the source from a jar under the context's document base or from the
 * document base directory.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.util.message.JeusMessageBundles;

public class TagFileInfoImpl extends TagFileInfo {
	// Context's real document base
	private String contextRealDocBase = null; 

	// Path relative to the context's document base
	private String taglibRelativePath = null;

	// TagFileClassHandler
	private TagFileClassHandler classHandler;

	// Data used to build the TagInfo
	private TagInfoData tagInfoData = null;

	public TagFileInfoImpl(String name, String path, TagInfo tagInfo, Context context, String taglibRelativePath) throws JspEngineException {
		super(name, path, tagInfo);
		contextRealDocBase = context.getDocumentBase();
		this.taglibRelativePath = taglibRelativePath;
		ServletManager servletManager = context.getServletManager();
		// Without a servlet manager there is no JSP engine for the class handler, so construction
		// fails.
		if (servletManager == null)
			throw new JspEngineException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5228));
		classHandler = new TagFileClassHandler(servletManager.getJspEngine(), this, path, taglibRelativePath);
		createTagInfo();
	}

	private void createTagInfo() {
		String path = getPath();
		if (path.startsWith("/META-INF/tags")) {
			
		}
	}

	public void checkHandlerClass(String _contentType) throws JspEngineException {
		classHandler.checkHandlerClass(_contentType);
	}

	public void setTagInfoData(TagInfoData info) { tagInfoData = info;}
	public TagInfoData getTagInfoData() { return tagInfoData; }
	public TagInfo getTagInfo(TagLibraryInfoImpl tli) {
		// No TagExtraInfo is given, and the example string kept in the data is not passed to
		// TagInfo.
		return new TagInfo(tagInfoData.tagName,
			tagInfoData.tagClassName,
			tagInfoData.bodyContent,
			tagInfoData.infoString,
			tli,
			null, // TagExtraInfo Handler
			tagInfoData.attributeInfo,
			tagInfoData.displayName,
			tagInfoData.smallIcon,
			tagInfoData.largeIcon,
			tagInfoData.tvi,
			tagInfoData.dynamicAttributes);
	}

	// Get path name for the tag file
	public String getPathInfo() {
		// Plain concatenation: relative path /WEB-INF/lib/t.jar with path /META-INF/tags/a.tag
		// gives /WEB-INF/lib/t.jar/META-INF/tags/a.tag.
		return taglibRelativePath == null ? getPath() : taglibRelativePath + getPath();
	}

	// Return an input stream for this file only
	public InputStream getInputStream() {
		String _path = getPath();
		if (_path == null)
			return null;
		
		// Archive entries are looked up without a leading slash.
		if (_path.startsWith("/"))
			_path = _path.substring(1);

		try {
			// A relative path ending in .jar opens that jar under the document base; otherwise the
			// document base itself is opened and the relative path is not used. An IOException
			// gives null after printing the stack trace.
			if (taglibRelativePath != null && taglibRelativePath.endsWith(".jar")) {
				AbstractArchive arc = JarArchiveFactory.openArchiveStatic(contextRealDocBase + taglibRelativePath);
				return arc.getEntry(_path);
			} else {
				AbstractArchive arc = FileArchiveFactory.openArchiveStatic(contextRealDocBase);
				return arc.getEntry(_path);
			}
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
