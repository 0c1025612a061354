/*
 * Finds the request encoding for a lookup path from a table that maps URL patterns to encodings.
 * The constructor sorts each pattern into an exact-path, prefix or extension map. It then wraps
 * each map in a small mapper subclass and registers all three with one ServletMapper.
 * searchEncoding hands the path to that mapper and returns the String carried by the match, or
 * null.
 */
package jeus.servlet.deployment.descriptor;

import java.util.HashMap;
import java.util.Map;

import jeus.servlet.engine.mapper.ExtensionMapper;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.mapper.PathMapper;
import jeus.servlet.engine.mapper.PrefixMapper;
import jeus.servlet.engine.mapper.ServletMapper;

/**
 * Class for mapping between url pattern and encoding value
 */
public class UrlMappingRequestEncodingMaps {
    private final Map<String, String> pathMappedEncoding;
    private final Map<String, String> prefixMappedEncoding;
    private final Map<String, String> extensionMappedEncoding;

    private final ServletMapper<String> mapper;

    public UrlMappingRequestEncodingMaps(Map<String, String> config) {
        pathMappedEncoding = new HashMap<>();
        prefixMappedEncoding = new HashMap<>();
        extensionMappedEncoding = new HashMap<>();

        for (Map.Entry<String, String> entry : config.entrySet()) {
            addUrlMapping(entry.getKey(), entry.getValue());
        }
        
        // The three maps are fully filled before the mappers are built; each mapper receives the
        // map reference itself.
        mapper = new ServletMapper<>();

        mapper.add(new EncodingPathMapper(pathMappedEncoding));
        mapper.add(new EncodingPrefixMapper(prefixMappedEncoding));
        mapper.add(new EncodingExtensionMapper(extensionMappedEncoding));
    }

    private void addUrlMapping(String urlPattern, String encoding) {
        if (urlPattern.startsWith("/") && urlPattern.endsWith("/*")) {
            prefixMappedEncoding.put(urlPattern, encoding);
        } else if (urlPattern.startsWith("*.")) {
            extensionMappedEncoding.put(urlPattern, encoding);
        } else if (!urlPattern.equals("/")) {
            pathMappedEncoding.put(urlPattern, encoding);
        }
    }
    
    public String searchEncoding(String lookupPath) {
        MapperResult<String> result = mapper.lookupServlet(lookupPath);
        
        // A null result means no mapper matched, and the caller gets null.
        if(result != null) {
            return result.wrapper();
        }
        
        return null;
    }
    
    /**
     * These subclasses exist only to set the inherited servletMap field to one of the encoding
     * maps.
     */
    private static class EncodingPathMapper extends PathMapper<String> {
        public EncodingPathMapper(Map<String, String> encodingMap) {
            super.servletMap = encodingMap;
        }
    }

    private static class EncodingPrefixMapper extends PrefixMapper<String> {
        public EncodingPrefixMapper(Map<String, String> encodingMap) {
            super.servletMap = encodingMap;
        }
    }

    private static class EncodingExtensionMapper extends ExtensionMapper<String> {
        public EncodingExtensionMapper(Map<String, String> encodingMap) {
            super.servletMap = encodingMap;
        }
    }
}
