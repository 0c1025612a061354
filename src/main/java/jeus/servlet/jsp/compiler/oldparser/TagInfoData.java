/*
 * Holds the values its constructor receives for one tag in package-private fields that other
 * classes of the package read directly. Nothing is checked or derived on the way in. toString
 * renders them as an indented block: the name, tag class and body content always appear, and the
 * remaining entries only when their values are present.
 */
package jeus.servlet.jsp.compiler.oldparser;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * What a tag library descriptor (or the directives of a tag file) says of a tag, from which its TagInfo is made
 * for a page.
 */
public class TagInfoData {
	String tagName;
	String tagClassName;
	String bodyContent;
	String infoString;
	String teiClassName;
	TagAttributeInfo[] attributeInfo;
	String displayName;
	String smallIcon;
	String largeIcon;
	TagVariableInfo[] tvi;
	boolean dynamicAttributes;
	String example;

	public TagInfoData(String tagName, String tagClassName, String bodyContent, String infoString,
			String teiClassName, TagAttributeInfo[] attributeInfo, String displayName, String smallIcon,
			String largeIcon, TagVariableInfo[] tvi, boolean dynamicAttributes, String example) {
		// The two arrays are stored as given, not copied, so changes made to them later show
		// through here.
		this.tagName = tagName;
		this.tagClassName = tagClassName;
		this.bodyContent = bodyContent;
		this.infoString = infoString;
		this.teiClassName = teiClassName;
		this.attributeInfo = attributeInfo;
		this.displayName = displayName;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
		this.tvi = tvi;
		this.dynamicAttributes = dynamicAttributes;
		this.example = example;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("tag = {\n\tname = ").append(tagName);
		sb.append("\n\ttagclass = ").append(tagClassName);
		sb.append("\n\tbodycontent = ").append(bodyContent);
		// The teiclass and info lines are left out when null. The first three lines always appear,
		// and an unset value prints as "null".
		if (teiClassName != null) {
			sb.append("\n\tteiclass = ").append(teiClassName);
		}
		if (infoString != null) {
			sb.append("\n\tinfo = ").append(infoString);
		}
		// A null attributes or variables array adds no lines at all.
		if (attributeInfo != null) {
			for (int i = 0; i < attributeInfo.length; i++) {
				sb.append("\n\tattribute = ").append(attributeInfo[i].getName());
			}
		}
		if (tvi != null) {
			for (int i = 0; i < tvi.length; i++) {
				// A variable with a fixed name shows that name; otherwise it shows the name of the
				// attribute that supplies it.
				sb.append("\n\tvariable = ").append(tvi[i].getNameGiven() != null ? tvi[i].getNameGiven()
						: tvi[i].getNameFromAttribute());
			}
		}
		sb.append("\n}");
		return sb.toString();
	}
}
