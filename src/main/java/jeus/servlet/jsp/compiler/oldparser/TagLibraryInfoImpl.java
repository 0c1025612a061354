package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.ValidationMessage;

import jeus.servlet.jsp.JspEngineException;

/**
 * A tag library used by a page under a prefix: the tags, tag files and functions of a tag library descriptor (or of
 * a tag directory), and the handler classes of its tags already introspected for the page.
 */
public class TagLibraryInfoImpl extends TagLibraryInfo {

	private final TLDInfo tldInfo;

	/** TagCache of the tags used, by tag name */
	private final Hashtable tagCaches = new Hashtable();

	/**
	 * @param tldInfo the descriptor of the library
	 * @param uri the URI the page names the library with (null for a tag directory)
	 * @param prefix the prefix of the library in the page
	 */
	public TagLibraryInfoImpl(TLDInfo tldInfo, String uri, String prefix) {
		// TagLibraryInfo takes the prefix first, then the URI; uri is null for a tag directory.
		super(prefix, uri);
		this.tldInfo = tldInfo;

		this.tlibversion = tldInfo.getTlibversion();
		this.jspversion = tldInfo.getJspversion();
		this.shortname = tldInfo.getShortname();
		this.urn = tldInfo.getURN();
		this.info = tldInfo.getInfo();
		// The tags and tag files are made after the fields above are set, and are given this
		// library while it is still being built.
		this.tags = tldInfo.getTagInfo(this);
		this.tagFiles = tldInfo.getTagFileInfo(this);
		this.functions = tldInfo.getFunctions();
	}

	/**
	 * A library of its own holds only itself.
	 */
	public TagLibraryInfo[] getTagLibraryInfos() {
		return new TagLibraryInfo[] { this };
	}

	/**
	 * Null when no cache has been stored for the name.
	 */
	TagCache getTagCache(String shortTagName) {
		return (TagCache) tagCaches.get(shortTagName);
	}

	/**
	 * A later cache for the same name replaces the earlier one; Hashtable throws on a null name or
	 * cache.
	 */
	void putTagCache(String shortTagName, TagCache tc) {
		tagCaches.put(shortTagName, tc);
	}

	/**
	 * Returns the tag file of the given name, its handler class translated and compiled if it is not up to date.
	 *
	 * @param shortTagName the name of the tag
	 * @param contentType the content type of the page using the tag
	 * @return null if the library has no such tag file
	 */
	public TagFileInfoImpl getTagFileInfoImpl(String shortTagName, String contentType) throws JspEngineException {
		TagFileInfo[] files = this.tagFiles;
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			// Only entries of type TagFileInfoImpl can match, and the first with the name wins; a
			// null name throws.
			if (files[i] instanceof TagFileInfoImpl && shortTagName.equals(files[i].getName())) {
				TagFileInfoImpl tagFile = (TagFileInfoImpl) files[i];
				tagFile.checkHandlerClass(contentType);
				return tagFile;
			}
		}
		return null;
	}

	/**
	 * Validates the XML view of a page with the validator of the library, if it has one.
	 *
	 * @throws JspEngineException if the validator rejects the page
	 */
	public void validate(PageData page) throws JspEngineException {
		TagLibraryValidatorWrapper validator = tldInfo.getTagLibraryValidator();
		if (validator == null) {
			return;
		}

		// prefix and uri are the fields of TagLibraryInfo set by the constructor.
		ValidationMessage[] messages = validator.validate(prefix, uri, page);
		if (messages == null || messages.length == 0) {
			return;
		}

		// All non-null messages go into one exception, each on its own line, e.g. "\n  [id]
		// message", or without the brackets when there is no id.
		StringBuilder sb = new StringBuilder("the tag library ").append(uri).append(" rejects the page:");
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] == null) {
				continue;
			}
			sb.append("\n  ");
			if (messages[i].getId() != null) {
				sb.append('[').append(messages[i].getId()).append("] ");
			}
			sb.append(messages[i].getMessage());
		}
		throw new JspEngineException(sb.toString());
	}
}
