/*
 * Finds, parses and caches the tag library descriptors (TLDs) that a web application's JSPs refer
 * to. The constructor scans ahead of time: it reads the bundled cache TLD, the TLDs inside jars
 * under /WEB-INF/lib, the tag files under /WEB-INF/tags and the .tld files under /WEB-INF, and
 * fills a separate table for each. getTLDInfo then checks the uri cache, then the jar mappings,
 * then the web.xml taglib map or the scanned TLD locations. Failing those, it resolves the uri as
 * a context path, as a path relative to the JSP, or as a remote URL downloaded into a temp
 * directory. clean releases the cached TLDInfo objects and drops the engine and context.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusBootstrapProperties;

public final class TLDManager {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

    /**
     * Name of the entry that getLocalTLD looks for when a TLD location turns out to be a zip or
     * jar archive.
     */
    public static final String TLD = "META-INF/taglib.tld";

    /**
     * Both fields are set by the constructor and nulled by clean, so a getTLDInfo call made after
     * clean reaches a null context.
     */
    private JspEngine engine;
    private Context context;

    // key : taglib uri, value : TLDInfo
    private Hashtable tldInfos;

    // key : taglib uri in url string of tld declaration , value : TLDInfo
    private Hashtable taglibMappingFromJarFile = new Hashtable();

    // key : remote tld url, value : TLDInfo
    private Hashtable remoteTLDCache = new Hashtable();

    // unique number
    private int uniqueNumber;

    // temp dir where remote tld files go to.
    private File tempDir;

    // to ensure uniqueness of unique number.
    private Object uniqueNumberSync = new Object();

    // Tag compile out dir
    private String tagCompileOutDir;

    // key : tag file dir, value : TLDInfo holding its tag files
    private HashMap tagDirs = new HashMap();

    // key : taglib uri, value : tld location
    private HashMap<String, String> tagUriLocation = new HashMap<String, String>();

    /**
     * The web.xml taglib entries are loaded lazily, on the first getTLDInfo call, rather than in
     * the constructor.
     */
    private boolean webDotXmlInitialized = false;

    /**
     * The order matters: the bundled cache TLD is put into taglibMappingFromJarFile before the
     * /WEB-INF/lib jars are scanned, so a jar TLD with the same uri replaces it. The context must
     * already be available from the engine.
     */
    public TLDManager(JspEngine engine) {
        this.tldInfos = new Hashtable();
        this.engine = engine;
        this.context = engine.getContext();

        this.uniqueNumber = 0;
        initClassPath();
        initTempDir();
        initCacheTaglibMappingFromJeusJarFile();
        initTaglibMappingFromJarFile();
        initTagFiles();
        initTldUrls();
    }

    public void clean() {
        clearTLDInfoTable(tldInfos);
        clearTLDInfoTable(taglibMappingFromJarFile);
        clearTLDInfoTable(remoteTLDCache);

        // The loop walks a clone of the keys while removing from the live map, which avoids a
        // ConcurrentModificationException during the loop.
        if (tagDirs != null) {
            HashMap tagDirsTemp = (HashMap) tagDirs.clone();
            Iterator iter = tagDirsTemp.keySet().iterator();
            while (iter.hasNext()) {
                TLDInfo tldTemp = (TLDInfo) tagDirs.remove((String) iter.next());
                if (tldTemp != null) {
                    tldTemp.clean();
                }
            }
            // Once this is null, getTagFiles returns null for every directory.
            tagDirs = null;
            tagDirsTemp.clear();
        }

        if (tagUriLocation != null) {
            tagUriLocation.clear();
            tagUriLocation = null;
        }
        context = null;
        engine = null;
    }

    /**
     * Removes and cleans every entry of the given table. Assigning null to the parameter does not
     * touch the caller's field, which keeps referring to the now empty table.
     */
    private void clearTLDInfoTable(Hashtable table) {
        if (table == null) return;
        Hashtable tableTemp = (Hashtable) table.clone();
        Iterator iter = tableTemp.keySet().iterator();
        while (iter.hasNext()) {
            TLDInfo tldTemp = (TLDInfo) table.remove((String) iter.next());
            if (tldTemp != null) {
                tldTemp.clean();
            }
        }
        table = null;
        tableTemp.clear();
    }

    private void initClassPath() {
        String compileoutdir = engine.getJspConfig().getCompileOutputDir();
        // One trailing separator is stripped, so "/work/jsp/" and "/work/jsp" both give
        // "/work/jsp/jeus_tagwork/" on a Unix path.
        if (compileoutdir.endsWith("/") || compileoutdir.endsWith("\\")) compileoutdir = compileoutdir.substring(0, compileoutdir.length() - 1);
        tagCompileOutDir = compileoutdir + File.separator + "jeus_tagwork" + File.separator;
        File tmp = new File(tagCompileOutDir);
        if (!tmp.exists()) {
            tmp.mkdirs(); // create Dir
        }

        try {
            String path = tagCompileOutDir;
            if (!path.startsWith(File.separator)) path = "/" + path;
            java.net.URL libURL = new java.net.URL("file://" + path);
            // The tag work directory is added to the context class loader, so classes compiled
            // into it can be loaded by the web application.
            context.getContextLoader().addClassPath(libURL);
        } catch (java.net.MalformedURLException mue) {
            if (logger.isLoggable(JeusMessage_WebContainer5._5358_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5358_LEVEL, JeusMessage_WebContainer5._5358, tagCompileOutDir, mue);
            }
        }
    }

    /**
     * Parses every .tld under /WEB-INF, searched recursively. Its uri comes from the TLD itself
     * or, failing that, from the JSP config's location-to-uri map. TLDs that end up with no uri
     * are parsed and then dropped.
     */
    private void initTldUrls() {
        Set<String> dirlist = context.getResourcePathsRecursively("/WEB-INF", null);
        if (dirlist == null) return;

        for (String tldFileName : dirlist) {
            if (tldFileName.endsWith(".tld")) {
                InputStream in = context.getResourceAsStream(tldFileName);
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int howMuchRead = 0;
                    byte[] tmpBuf = new byte[1024];
                    // The copy stops as soon as a read returns 0 or -1.
                    while ((howMuchRead = in.read(tmpBuf, 0, 1024)) > 0) {
                        baos.write(tmpBuf, 0, howMuchRead);
                    }
                    baos.close();
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    TLDInfo tli;
                    try {
                        // The whole file is buffered in memory first, so TLDInfo parses from a
                        // byte stream rather than the resource stream.
                        tli = new TLDInfo(context, bais, null, true, tldFileName);
                    } finally {
                        bais.close();
                    }

                    String uri = tli.getURI();
                    if (uri != null) {
                        tagUriLocation.put(uri, tldFileName);
                    } else {
                        Map<String, String> tagLocationToUri = engine.getJspConfig().getTagLocationToUri();
                        if (tagLocationToUri != null) {
                            uri = tagLocationToUri.get(tldFileName);
                            if (uri != null) {
                                tagUriLocation.put(uri, tldFileName);
                            }
                        }
                    }
                    // Each resolved uri is stored twice: uri to path in tagUriLocation, and uri to
                    // parsed TLDInfo in tldInfos. A failure on one file is logged and the scan
                    // moves on.
                    if (uri != null) {
                        tldInfos.put(uri, tli);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer5._5227_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5._5227_LEVEL, JeusMessage_WebContainer5._5227, tldFileName, e);
                    }
                }
            }
        }
    }

    private void initWebDotXml() throws JspEngineException {
        Map<String, String> taglibMap = context.getTaglibConfigs();
        if (taglibMap == null) return;
        for (String uri : taglibMap.keySet()) {
            String location = taglibMap.get(uri);
            // Each web.xml location is resolved against "/WEB-INF/" and put under its uri,
            // replacing any entry with the same uri from initTldUrls. An exception here leaves the
            // rest of the map unprocessed.
            TLDInfo info = getTLDInfoWithURI(location, "/WEB-INF/");
            tldInfos.put(uri, info);
        }
    }

    /**
     * Returns values from 1 to Integer.MAX_VALUE. After MAX_VALUE has been handed out, the counter
     * resets to 0, so the next call returns 1 again.
     */
    private int getUniqueNumber() {
        int r;
        synchronized (uniqueNumberSync) {
            r = ++uniqueNumber;
            if (uniqueNumber == Integer.MAX_VALUE) {
                uniqueNumber = 0;
            }
        }

        return r;
    }

    private void initTempDir() {
        // The directory is "_taglib_" under the servlet context's temp dir attribute. Remote TLD
        // downloads are written into it.
        tempDir = new File(context.getAttribute("javax.servlet.context.tempdir") + File.separator + "_taglib_");
        tempDir.mkdirs();
        // clean garbage
        File[] garbages = tempDir.listFiles();
        // Top-level files left by an earlier run are deleted. File.delete simply returns false for
        // a non-empty subdirectory.
        if (garbages != null && garbages.length > 0) {
            for (int i = 0; i < garbages.length; i++) {
                garbages[i].delete();
            }
        }
    }

    /**
     * Groups the .tag and .tagx files under /WEB-INF/tags by their directory. Each directory gets
     * one implicit TLDInfo, stored in tagDirs under the directory path.
     */
    private void initTagFiles() {
        Set dirlist = context.getResourcePathsRecursively("/WEB-INF/tags", null);
        if (dirlist == null) return;

        String fname;
        Iterator iterator = dirlist.iterator();
        while (iterator.hasNext()) {
            fname = (String) iterator.next();
            if (fname.endsWith(".tag") || fname.endsWith(".tagx")) {
                // For "/WEB-INF/tags/util/box.tagx", lastIndexOf(".tag") also matches the start of
                // ".tagx". This gives the directory "/WEB-INF/tags/util" and the name "box".
                int _lastIndex = fname.lastIndexOf(".tag");
                int _lastIndexSeparator = fname.lastIndexOf('/');
                String _dirName = fname.substring(0, _lastIndexSeparator);
                String onlyFileName = fname.substring(_lastIndexSeparator + 1, _lastIndex);
                TagFileInfoImpl _tagFile = null;
                try {
                    _tagFile = new TagFileInfoImpl(onlyFileName, fname, null, this.context, null);
                } catch (JspEngineException jee) {
                    if (logger.isLoggable(JeusMessage_WebContainer5._5340_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5._5340_LEVEL, JeusMessage_WebContainer5._5340, fname, jee);
                    }
                    // A tag file that fails to build is logged and skipped. A failure to create
                    // the directory's TLDInfo or to add the tag to it is dropped without logging.
                    continue;
                }
                TLDInfo _tagfiles = (TLDInfo) tagDirs.get(_dirName);
                try {
                    if (_tagfiles == null) {
                        _tagfiles = new TLDInfo(this.context, _dirName);
                        tagDirs.put(_dirName, _tagfiles);
                    }
                    _tagfiles.addTagFileInfo(_tagFile);
                } catch (JspEngineException jee) {
                }
            }

        }

    }

    /**
     * The key has to match the directory form that initTagFiles stores, with no trailing slash,
     * for example "/WEB-INF/tags/util".
     */
    public TLDInfo getTagFiles(String _tagdir) {
        return tagDirs == null ? null : (TLDInfo) tagDirs.get(_tagdir);
    }

    public String getTagCompileOutDir() {
        return tagCompileOutDir;
    }

    /**
     * Reads every .tld entry of each jar found under /WEB-INF/lib and maps it by its uri in
     * taglibMappingFromJarFile.
     */
    private void initTaglibMappingFromJarFile() {
        Set dirlist = context.getResourcePathsRecursively("/WEB-INF/lib", null);
        if (dirlist == null) dirlist = new TreeSet();
        String fname;
        InputStream in;
        ZipEntry entry;
        Iterator iterator = dirlist.iterator();
        while (iterator.hasNext()) {
            fname = (String) iterator.next();
            if (fname.endsWith(".jar")) {
                try {
                    // jar file can be inside/outside webapp directory.
                    // /WEB-INF/lib or /JEUS_HOME/...
                    in = null;
                    // Paths under /WEB-INF/lib are opened through the context, and paths under
                    // JEUS_HOME straight from the file system. Any other jar path gets no stream
                    // and is skipped.
                    if (fname.startsWith("/WEB-INF/lib")) {
                        in = context.getResourceAsStream(fname);
                    } else if (fname.startsWith(JeusBootstrapProperties.JEUS_HOME)) {
                        in = new FileInputStream(new File(fname));
                    }

                    if (in == null) continue;

                    ZipInputStream zin = null;
                    try {
                        zin = new ZipInputStream(in);
                    } catch (Exception ne) {
                        if (logger.isLoggable(JeusMessage_WebContainer5._5341_LEVEL)) {
                            logger.log(JeusMessage_WebContainer5._5341_LEVEL, JeusMessage_WebContainer5._5341, fname, ne);
                        }
                        continue;
                    }

                    while ((entry = zin.getNextEntry()) != null) {
                        if (entry.getName().endsWith(".tld")) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            for (;;) {
                                // ZipInputStream.available returns 0 once the current entry is
                                // exhausted, so the byte loop stops at the end of the entry.
                                if (zin.available() == 0) {
                                    break;
                                }
                                int b = zin.read();
                                if (b == -1)
                                    break;
                                baos.write(b);
                            }
                            baos.close();
                            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                            try {
                                TLDInfo tli = new TLDInfo(context, bais, null, true, fname);
                                // A later TLD with the same uri replaces an earlier one. A TLD
                                // with a null uri makes Hashtable.put throw, and the empty catch
                                // skips it.
                                taglibMappingFromJarFile.put(tli.getURI(), tli);
                            } catch (Exception e) {
                            }
                        }
                    }

                    zin.closeEntry();
                    zin.close();
                    in.close();
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_WebContainer5_4._5497_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5_4._5497_LEVEL, JeusMessage_WebContainer5_4._5497, fname, ioe);
                    }
                }
            }
        }
    }

    /**
     * find tag library descriptor's info for given uri. First look at cache. If not found, look at tld cache. If not found
     * again, look at location defined in web.xml. Finally, read the file.
     */
    public TLDInfo getTLDInfo(String uri, String jspURI) throws JspEngineException {
        // init web.xml info
        if (!webDotXmlInitialized) {
            // The flag is set only after initWebDotXml returns. If it throws, the next getTLDInfo
            // call loads web.xml again.
            initWebDotXml();
            webDotXmlInitialized = true;
        }

        // first look uri from cache
        TLDInfo info = (TLDInfo) tldInfos.get(uri);
        // tldInfos holds the /WEB-INF TLDs, the web.xml mappings and the earlier results of
        // getTLDInfoWithLocation.
        if (info != null) return info;

        // second look uri from jar tlds
        info = (TLDInfo) taglibMappingFromJarFile.get(uri);
        if (info != null) return info;

        // Third look uri from web.xml file
        Map<String, String> taglibMap = context.getTaglibConfigs();
        // A location from web.xml takes precedence over one found by scanning the .tld files under
        // /WEB-INF.
        String location = taglibMap == null ? null : taglibMap.get(uri);
        if (location == null) {
            // now, try to look from tld files found under /WEB-INF
            location = tagUriLocation.get(uri);
        }

        if (location == null) {
            // Results from this branch are not stored in tldInfos. Remote TLDs are cached in
            // remoteTLDCache, but local ones are parsed again on every call.
            return getTLDInfoWithURI(uri, jspURI);
        } else {
            return getTLDInfoWithLocation(location, uri, jspURI);
        }
    }

    private TLDInfo getTLDInfoWithLocation(String location, String uri, String jspURI) throws JspEngineException {
        // With "/WEB-INF/" as the JSP uri, a relative location such as "tlds/x.tld" resolves to
        // the document base plus "/WEB-INF" plus the separator plus "tlds/x.tld".
        TLDInfo info = getTLDInfoWithURI(location, "/WEB-INF/");
        // update
        tldInfos.put(uri, info);
        return info;
    }

    /**
     * possible scenarios are 1) uri is in the same point to where this jsp is. 2) uri is in WEB-INF dir 3) uri points to
     * remote tld file.
     */
    private TLDInfo getTLDInfoWithURI(String uri, String jspURI) throws JspEngineException {
        TLDInfo info = null;
        // A leading slash means a context-relative path. For example, "/tlds/a.tld" is tried under
        // the document base first, then under <docBase>/WEB-INF/tlds/a.tld. The second file is
        // passed on even if it does not exist, and getLocalTLD then reports the failure.
        if (uri.startsWith("/")) {
            // context relative path. It can be in WEB-INF dir or not.
            String absPath = context.getDocumentBase() + File.separator + uri;
            File file = new File(absPath);
            if (!file.exists() && !uri.startsWith("/WEB-INF")) {
                // now, try to look in WEB-INF location
                absPath = context.getDocumentBase() + "/WEB-INF" + uri;
                file = new File(absPath);
            }
            return getLocalTLD(file);
        } else if (uri.indexOf("://") < 0) {
            // path relative to the dir of this jsp file
            String absPath = null;
            // The JSP uri must contain a "/". For "/shop/cart.jsp" this leaves "/shop", while for
            // "/index.jsp" it leaves the empty string, which takes the else branch and gives
            // docBase + separator + uri.
            jspURI = jspURI.substring(0, jspURI.lastIndexOf("/"));
            if (jspURI.equals("/")) {
                absPath = context.getDocumentBase() + File.separator + uri;
            } else {
                absPath = context.getDocumentBase() + jspURI + File.separator + uri;
            }

            File file = new File(absPath);
            // The fallback mirrors the JSP's directory under WEB-INF, so "/shop" is retried as
            // <docBase>/WEB-INF/shop/<uri>.
            if (!file.exists() && !uri.startsWith("WEB-INF")) {
                // now, try to look in WEB-INF location
                if (jspURI.equals("/")) {
                    absPath = context.getDocumentBase() + "/WEB-INF" + File.separator + uri;
                } else {
                    absPath = context.getDocumentBase() + "/WEB-INF" + jspURI + File.separator + uri;
                }
                file = new File(absPath);
            }

            return getLocalTLD(file);
        } else { // remote tld file
            // Any uri containing "://" is treated as a URL and downloaded.
            return getRemoteTLD(uri);
        }
    }

    /**
     * Parses a TLD from a local file, which is either a zip or jar holding META-INF/taglib.tld, or
     * a plain TLD file.
     */
    private TLDInfo getLocalTLD(File file) throws JspEngineException {
        TLDInfo info = null;
        boolean isZip = false;
        try {
            // A file that ZipFile cannot open, including one that does not exist, is treated as a
            // plain TLD. A missing file then fails in FileInputStream and is wrapped in a
            // JspEngineException.
            new ZipFile(file);
            isZip = true;
        } catch (IOException e) {
            isZip = false;
        }
        if (isZip) {
            try {
                ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    // Only the first entry with exactly the name META-INF/taglib.tld is parsed,
                    // and the scan then stops.
                    if (entry.getName().equals(TLD)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        for (;;) {
                            if (zin.available() == 0) {
                                break;
                            }
                            int b = zin.read();
                            if (b == -1)
                                break;
                            baos.write(b);
                        }
                        baos.close();
                        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                        info = new TLDInfo(context, bais, file.toString(), true);
                        zin.closeEntry();
                        break;
                    }
                    zin.closeEntry();
                }
                zin.close();
            } catch (IOException e) {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5498,
                        file.toString()), e);
            }
            // An archive with no such entry is reported with the same message as an I/O failure.
            if (info == null) {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5498,
                        file.toString()));
            }
        } else {
            try {
                FileInputStream in = new FileInputStream(file);
                info = new TLDInfo(context, in, file.toString(), false);

            } catch (IOException e) {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5498,
                        file.toString()), e);
            }
        }

        return info;
    }

    /**
     * Downloads a remote TLD once per full URL. Only a successful parse is cached, so a failed URL
     * is fetched again on the next call into a new temp file.
     */
    private TLDInfo getRemoteTLD(String full_path) throws JspEngineException {
        TLDInfo info = (TLDInfo) remoteTLDCache.get(full_path);
        if (info != null) return info;

        // remote tld files
        int unique = getUniqueNumber();

        // Each numbered file name is unique within a run. The files are deleted when the JVM exits
        // and cleared again by the next initTempDir.
        String localFileName = "_taglib_" + unique;
        File localFile = new File(tempDir, localFileName);
        try {
            localFile.createNewFile();
        } catch (IOException ioe) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5496, localFile
                    .toString()), ioe);
        }
        localFile.deleteOnExit();

        try {
            URL url = new URL(full_path);
            InputStream in = new BufferedInputStream(url.openStream());
            // copy stream to file

            copy(in, localFile);
        } catch (MalformedURLException mue) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5495, full_path), mue);
        } catch (FileNotFoundException fnfe) {
            // HTTP URL streams throw FileNotFoundException for a missing resource. Only its
            // message is kept, wrapped in a plain IOException.
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5494, full_path),
                    new IOException(fnfe.getMessage()));
        } catch (IOException e) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5493, full_path), e);
        }

        // The download goes through getLocalTLD, so a remote jar works the same way as a local
        // one.
        info = getLocalTLD(localFile);
        remoteTLDCache.put(full_path, info);
        // The real location of a zipped remote TLD is added to the class path, so tag handler
        // classes packed in that archive can be loaded.
        if (info.isFromZipFile()) context.getContextLoader().addClassPath(info.getRealLocation());
        return info;
    }

    /**
     * Copies the stream in 1024-byte chunks until it returns -1. The output file is closed even
     * when a read or write fails.
     */
    private void copy(InputStream in, File file) throws IOException, FileNotFoundException {
        byte[] buf = new byte[1024];
        int nRead = 0;

        FileOutputStream out;

        out = new FileOutputStream(file);
        try {
            while ((nRead = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, nRead);
            }
        } finally {
            out.close();
        }
    }

    /**
     * cache jeus jar file's tld file.
     */
    private void initCacheTaglibMappingFromJeusJarFile() {
        char fs = File.separatorChar;
        // The expected location is JEUS_HOME/lib/system/jeus.jar.
        String jeusjarFileName = JeusProperties.JEUS_HOME + fs + "lib" + fs + "system" + fs + "jeus.jar";
        JarFile jeusjarFile = null;
        InputStream zin = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        try {
            if (!new File(jeusjarFileName).isFile()) { // no jeus.jar: the engine's classes are on the class path
                // A missing resource ends the method without adding a mapping.
                zin = TLDManager.class.getClassLoader().getResourceAsStream("jeus/servlet/cache/resource/jeuscache.tld");
                if (zin == null) return;
            } else {
            jeusjarFile = new JarFile(jeusjarFileName);
            ZipEntry tldEntry = jeusjarFile.getEntry("jeus/servlet/cache/resource/jeuscache.tld");
            if (tldEntry == null) return;

            zin = jeusjarFile.getInputStream(tldEntry);
            }
            baos = new ByteArrayOutputStream();
            do {
                if (zin.available() == 0) break;
                int b = zin.read();
                if (b == -1) break;
                baos.write(b);
            } while (true);

            bais = new ByteArrayInputStream(baos.toByteArray());

            // The parsed TLD goes into taglibMappingFromJarFile under its own uri, so getTLDInfo
            // finds it at the jar-mapping step.
            TLDInfo tli = new TLDInfo(context, bais, jeusjarFileName, true, null);
            taglibMappingFromJarFile.put(tli.getURI(), tli);
        } catch (IOException ioe) {
            // Failures are only printed, and construction of the manager continues.
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Every non-null stream and the jar are closed, whichever path was taken.
            try {
                if (baos != null) baos.close();
                if (bais != null) bais.close();
                if (zin != null) zin.close();
                if (jeusjarFile != null) jeusjarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
