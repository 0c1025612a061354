/*
 * Resolves JSP configuration for a page path. The constructor sorts every URL pattern of the
 * configured property groups into exact, prefix and extension maps through URLResolver, and
 * records taglib URI-to-location mappings in both directions. getJspProperty starts from an XML
 * flag based on the file extension. A single best-matching group supplies EL, XML, scripting and
 * encoding settings. Preludes and codas are gathered from every matching group in declaration
 * order.
 */
package jeus.servlet.jsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.deployment.descriptor.JspPropertyGroupDescriptorImpl;
import jeus.servlet.util.URLResolver;

public final class JspPropertyMapper {
    private List<JspPropertyGroupDescriptor> propertyGroups;
    private Map<String, Object> exactMatch;
    private Map<String, Object> prefixMatch;
    private Map<String, Object> extensionMatch;
    private Map<String, String> taglibs = new HashMap<String, String>();
    private Map<String, String> tagLocationToUri = new HashMap<String, String>();

    public JspPropertyMapper(JspConfigDescriptorImpl jspConfigDescriptor, boolean isFilenameCaseIgnored) {
        exactMatch = new HashMap<String, Object>();
        prefixMatch = new HashMap<String, Object>();
        extensionMatch = new HashMap<String, Object>();

        // A null descriptor leaves all maps empty and no taglibs, so getJspProperty later returns
        // only the extension-based XML flag.
        if (jspConfigDescriptor == null) {
            propertyGroups = new ArrayList<JspPropertyGroupDescriptor>();
            return;
        }

        initTaglib(jspConfigDescriptor.getTaglibs());

        propertyGroups = jspConfigDescriptor.getJspPropertyGroups();

        for (JspPropertyGroupDescriptor propertyGroupDescriptor : propertyGroups) {
            for (String url : propertyGroupDescriptor.getUrlPatterns()) {

                // Patterns are stored lowercased, while lookups in getJspProperty use the URI
                // exactly as passed.
                if (isFilenameCaseIgnored)
                    url = url.toLowerCase();

                URLResolver.addUrlMapping(prefixMatch, extensionMatch, exactMatch, url, propertyGroupDescriptor);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initTaglib(List<TaglibDescriptor> taglibDescriptors) {
        for (TaglibDescriptor taglibDescriptor : taglibDescriptors) {
            String uri = taglibDescriptor.getTaglibURI();
            String location = taglibDescriptor.getTaglibLocation();

            // Later duplicates overwrite earlier ones: a repeated URI keeps its last location, and
            // a location shared by two URIs maps back to the last URI.
            taglibs.put(uri, location);
            tagLocationToUri.put(location, uri);
        }
    }

    // one slot per property group, in declaration order; unmatched groups stay null
    private List<JspPropertyGroupDescriptorImpl> getMatchedJspPropertyGroups(String jspPath) {
        List<JspPropertyGroupDescriptorImpl> result = new ArrayList<JspPropertyGroupDescriptorImpl>();
        for (int i = 0; i < propertyGroups.size(); i++)
            result.add(i, null);

        // indexOf places each hit in its declaration slot, so a group reached through several
        // pattern kinds fills one slot. Example: with groups [A, B], A matched by extension and B
        // by prefix, the result is [A, B]; if only A matches, it is [A, null].
        int p;
        Object exact = exactMatch.get(jspPath);
        if (exact != null) {
            p = propertyGroups.indexOf(exact);
            if (p >= 0)
                result.set(p, (JspPropertyGroupDescriptorImpl) exact);
        }

        List l0 = URLResolver.getAllPrefixMatch(prefixMatch, jspPath);
        if (l0 != null && l0.size() > 0) {
            for (int i = 0; i < l0.size(); i++) {
                Object obj = l0.get(i);
                if (obj != null) {
                    p = propertyGroups.indexOf(obj);
                    if (p >= 0)
                        result.set(p, (JspPropertyGroupDescriptorImpl) obj);
                }
            }
        }

        Object extension = URLResolver.getExtensionMatch(extensionMatch, jspPath);
        if (extension != null) {
            p = propertyGroups.indexOf(extension);
            if (p >= 0)
                result.set(p, (JspPropertyGroupDescriptorImpl) extension);
        }

        return result;
    }


    private JspPropertyGroupDescriptor getMatchedJspPropertyGroup(String jspPath)
    {
        // Picks a single group by priority: an exact pattern beats any prefix pattern, which beats
        // any extension pattern.
        Object obj = exactMatch.get(jspPath);
        if (obj != null)
            return (JspPropertyGroupDescriptor) obj;

        obj = URLResolver.getPrefixMatch(prefixMatch, jspPath);
        if (obj != null)
            return (JspPropertyGroupDescriptor) obj;

        obj = URLResolver.getExtensionMatch(extensionMatch, jspPath);
        if (obj != null)
            return (JspPropertyGroupDescriptor) obj;

        return null;
    }


    public JspProperty getJspProperty(String jspURI, String realPath) {
        JspProperty p = new JspProperty();

        // Case-insensitive, so a path ending in .JSPX is treated as XML unless a group says
        // otherwise.
        boolean jspx = realPath.toLowerCase().endsWith(".jspx");
        p.setXml(jspx);
        
        // With no URL patterns at all, no group can match, so only the XML default applies.
        if (exactMatch.size() == 0 && prefixMatch.size() == 0 && extensionMatch.size() == 0) {
            return p;
        }

        String v;

        JspPropertyGroupDescriptor jspPropertyGroup = getMatchedJspPropertyGroup(jspURI);
        if (jspPropertyGroup != null) {
            v = jspPropertyGroup.getElIgnored();
            // parseBoolean yields true only for "true" in any letter case; any other text gives
            // false.
            if (v != null)
                p.setElIgnored(Boolean.parseBoolean(v));

            v = jspPropertyGroup.getIsXml();
            if (v != null) {
                // An explicit is-xml overrides the extension-based value and is also recorded in
                // the second flag.
                p.setXml(Boolean.parseBoolean(v));
                p.setPropertyXml(Boolean.parseBoolean(v));
            }

            v = jspPropertyGroup.getScriptingInvalid();
            if (v != null)
                p.setScriptingInvalid(Boolean.parseBoolean(v));

            p.setPageEncoding(jspPropertyGroup.getPageEncoding());
        }

        // Unlike the settings above, preludes and codas come from every matching group, not just
        // the winning one.
        List<JspPropertyGroupDescriptorImpl> groups = getMatchedJspPropertyGroups(jspURI);
        if (!groups.isEmpty()) {
            List<List<String>> prelude = new ArrayList<List<String>>();
            List<List<String>> coda = new ArrayList<List<String>>();

            for (JspPropertyGroupDescriptorImpl groupDescriptor : groups) {
                // Null slots are unmatched groups; when none match, prelude and coda are set to
                // empty lists rather than left null.
                if (groupDescriptor == null) {
                    continue;
                }
                prelude.add(groupDescriptor.getIncludePreludes());
                coda.add(groupDescriptor.getIncludeCodas());
            }

            p.setIncludePrelude(prelude);
            p.setIncludeCoda(coda);
        }

        return p;
    }

    public Collection<JspPropertyGroupDescriptor> getPropertyGroups() {
        // Returns the field itself, not a copy; the same holds for the two taglib maps below.
        return propertyGroups;
    }

    public Map<String, String> getTaglibs() {
        return taglibs;
    }

    public Map<String, String> getTagLocationToUri() {
        return tagLocationToUri;
    }
}
