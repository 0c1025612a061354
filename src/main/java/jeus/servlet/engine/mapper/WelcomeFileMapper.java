/*
 * Maps directory paths, those ending in "/", to a welcome file. It first looks for a welcome file
 * that exists as static content and resolves it by exact path, then by extension, and falls back
 * to the resource servlet. If no such file exists, it tries each welcome name against servlet
 * mappings alone. Whatever is chosen is wrapped in a WelcomeFileExecutionWrapper, with the
 * directory plus the file name as servletPath.
 */
package jeus.servlet.engine.mapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.WelcomeFileExecutionWrapper;
import jeus.servlet.servlets.ResourceServlet;

public class WelcomeFileMapper implements Mapper<ExecutionWrapper> {
    private final Context context;
    private final ResourceServlet resourceServlet;
    private final PathMapper<ExecutionWrapper> pathMapper;
    private final PrefixMapper<ExecutionWrapper> prefixMapper;
    private final ExtensionMapper<ExecutionWrapper> extensionMapper;
    /**
     * Welcome names are kept in priority order. While the list is empty, match always returns
     * null.
     */
    private List<String> welcomeFiles;
    
    public WelcomeFileMapper(Context context, ResourceServlet resourceServlet,
            PathMapper<ExecutionWrapper> pathMapper, PrefixMapper<ExecutionWrapper> prefixMapper,
            ExtensionMapper<ExecutionWrapper> extensionMapper) {
        this.context = context;
        this.resourceServlet = resourceServlet;
        this.pathMapper = pathMapper;
        this.prefixMapper = prefixMapper;
        this.extensionMapper = extensionMapper;
        welcomeFiles = new ArrayList<String>();
    }
    
    @Override
    public MapperResult<ExecutionWrapper> match(String path) {
        // Only directory-style paths qualify; any other path falls through to later mappers.
        if (!path.endsWith("/")) {
            return null;
        }
        
        MapperResult<ExecutionWrapper> result = null;
        
        String welcomePath = checkWelcomeFileFromStatic(path);
        if (welcomePath != null) {
            // An exact path mapping wins over an extension mapping: "/docs/index.jsp" is tried as
            // that pattern first, then as "*.jsp".
            result = pathMapper.match(welcomePath);
            if (result == null) {
                result = extensionMapper.match(welcomePath);
            }
            if (result == null) {
                // With no servlet mapping, the static file is served through the resource servlet.
                result = new MapperResult<ExecutionWrapper>(resourceServlet, welcomePath, null);
            }
        }
        
        // a welcome file was found in static content
        if (result != null) {
            // result is non-null only when welcomePath was found, so welcomePath is set here.
            result = new MapperResult<ExecutionWrapper>(new WelcomeFileExecutionWrapper(result.wrapper()), welcomePath, null);
            return result;
        }
        
        // When no static welcome file exists, a welcome name may still map to a servlet that has
        // no backing file.
        result = matchServlet(path);
        return result; // can be null
    }

    public void setWelcomeFile(List<String> files) {
        // An empty list is ignored and the previous names are kept; otherwise the names are copied
        // into the internal list.
        if (!files.isEmpty()) {
            welcomeFiles.clear();
            welcomeFiles.addAll(files);
        }
    }
    
    /**
     * check welcome file from static file.
     * 
     * @param lookupPath
     * @return lookupPath to which welcome file is appended.
     */
    public String checkWelcomeFileFromStatic(String lookupPath) {
        if (lookupPath == null) {
            return null;
        }
        
        URL url;
        try {
            // Any failure while resolving the resource counts as no welcome file.
            url = context.getResource(lookupPath);
        } catch (Exception e) {
            return null;
        }
        
        // Only "file" URLs are checked as directories on disk, so any other protocol yields null.
        if (url == null || !url.getProtocol().equalsIgnoreCase("file")) {
            return null;
        }

        File lookupPathFile = new File(url.getFile());
        if (lookupPathFile.isDirectory()) {
            // The first name in list order that exists wins. For example, "/docs/" with
            // "index.html" present gives "/docs/index.html"; the name is appended directly, so
            // lookupPath needs its trailing slash.
            for (String fileName : welcomeFiles) {
                File welcomeFile = new File(lookupPathFile, fileName);
                if (welcomeFile.exists()) {
                    return lookupPath + fileName;
                }
            }
        }
        
        return null;
    }

    /**
     * match servlet using welcome file. (try path and extension mapping)
     */
    private MapperResult<ExecutionWrapper> matchServlet(String lookupPath) {
        MapperResult<ExecutionWrapper> result = null;
        
        // File existence is not tested here, and the resource servlet is not a fallback; only path
        // or extension mappings count.
        for (String fileName : welcomeFiles) {
            result = pathMapper.match(lookupPath + fileName);
            if (result == null) {
                result = extensionMapper.match(lookupPath + fileName);
            }
            if (result != null) {
                result = new MapperResult<ExecutionWrapper>(new WelcomeFileExecutionWrapper(result.wrapper()), lookupPath + fileName, null);
                break;
            }
        }
        
        return result;
    }
    
    public boolean isEmptyWelcomeFileList() {
        if (welcomeFiles.isEmpty()) {
            return true;
        }
        return false;
    }
}
