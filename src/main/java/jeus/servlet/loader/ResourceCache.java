package jeus.servlet.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.logging.JeusLogger;

public class ResourceCache {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.loader");

	/** Context Path */
	private String contextPath;

	/** Context document base */
	private String contextDocBase;

	/** cacheable max memory size in bytes */
	private long maxCacheMemSize;

	/** max idle time */
	private long maxIdleTime;

	/** total size of caching resources */
	private long totalMemoryUsage;

	/** is out of max memory as able to cache resources */
	private boolean overCaching;

	/** resource cache directory list */
	private String[] dirList;

	/** resource cache directories, in the same order as dirList */
	private ResourceCacheDir[] cacheDirs;

	/** resource cache temp directory list */
	private List<String> tmpDirs;

	public ResourceCache(int maxMem, long maxIdle, List<String> dirs) {
		// maxMem is in megabytes. The cast to long comes before the multiplication so large values
		// do not overflow int: 4096 MB gives 4294967296 bytes.
		this.maxCacheMemSize = (long) maxMem * 1024 * 1024;
		this.maxIdleTime = maxIdle;
		tmpDirs = dirs;
	}

	public void init(Context context, Map<String, String> aliasList) {
		contextPath = context.getContextPath();
		contextDocBase = context.getDocumentBase();

		int dirNum = tmpDirs.size();
		// The list is padded with dirNum nulls. In the insertion loop below, a null slot marks the
		// end of the entries placed so far.
		Vector sortedList = new Vector(dirNum);
		for (int i = 0; i < dirNum; i++) {
			sortedList.insertElementAt(null, i);
		}

		Hashtable tmpCache = new Hashtable(dirNum);
		for (int i = 0; i < tmpDirs.size(); i++) {
			String baseDir = contextDocBase;
			String dir = tmpDirs.get(i);
			String realDir = dir;

			if (aliasList != null) {
				String realPath = aliasList.get(dir);
				if (realPath != null) {
					baseDir = realPath;
					String fs = System.getProperty("file.separator");
					// An alias ending in the separator is split so that baseDir + realDir still
					// names the alias directory. For example, "/data/img/" becomes base
					// "/data/img" and realDir "/".
					if (baseDir.endsWith(fs)) {
						int pos = baseDir.lastIndexOf(fs);
						baseDir = baseDir.substring(0, pos);
						realDir = fs;
					}
				}
			}
			File f = new File(baseDir + realDir);
			// A missing directory, or a path that is a plain file, is logged and dropped. dirNum
			// shrinks so that only valid entries are copied into dirList.
			if (!f.exists() || f.isFile()) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2230_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2230_LEVEL, JeusMessage_WebContainer1._2230, baseDir + dir);
				}
				dirNum--;
			} else {
				ResourceCacheDir cacheDir = new ResourceCacheDir(baseDir, realDir, maxIdleTime);
				String searchedPath = null;
				// In the root context the key is the bare directory, which avoids a doubled "/"
				// prefix.
				if (contextPath.equals("/")) {
					searchedPath = dir;
				} else {
					searchedPath = contextPath + dir;
				}
				tmpCache.put(searchedPath, cacheDir); // cache key starts with a contextPath
				int size = searchedPath.length();
				for (int j = 0; j < dirNum; j++) {
					String cmpDir = (String) sortedList.elementAt(j);
					// Insertion keeps keys in descending length order, so the longer, more
					// specific prefix is tried first in getResourceAsBytes. An equal-length key
					// goes before existing ones.
					if (cmpDir == null || size >= cmpDir.length()) {
						sortedList.insertElementAt(searchedPath, j);
						break;
					}
				}
			}
		}

		// finally, sorted directory names are stored in the array, dirList.
		dirList = new String[dirNum];
		cacheDirs = new ResourceCacheDir[dirNum];
		for (int i = 0; i < dirNum; i++) {
			dirList[i] = (String) sortedList.elementAt(i);
			cacheDirs[i] = (ResourceCacheDir) tmpCache.get(dirList[i]);
		}

		// tmpDirs is released here, so init can run only once per instance.
		tmpDirs = null;
	}

	/**
	 * return the bytes of the resource from the first matching cache directory. return null if the cache is over its
	 * memory limit, no directory matches, or the resource does not exist.
	 * 
	 * @param path
	 *            specified resource path
	 */
	public byte[] getResourceAsBytes(String path) {
		byte[] res = null;
		// overCaching changes only in checkIdleResources. Lookups stay disabled until a later
		// check finds usage back within maxCacheMemSize.
		if (overCaching)
			return null;

		try {
			for (int i = 0; i < dirList.length; i++) {
				if (path.startsWith(dirList[i])) {
					ResourceCacheDir rcDir = cacheDirs[i];
					// The remainder keeps the part after the matched prefix, for example "/a.png"
					// for "/ctx/img/a.png" under "/ctx/img".
					String remainedPath = path.substring(dirList[i].length());
					res = rcDir.getResource(remainedPath);
					break;
				}
			}
		} catch (FileNotFoundException fnfe) {
		}
		// A missing resource, or one resolving outside its directory, ends up here as null.
		return res;
	}

	/**
	 * check the idle memory cache resources
	 */
	public void checkIdleResources() {
		// The total is rebuilt from scratch after idle entries are evicted, not adjusted
		// incrementally.
		totalMemoryUsage = 0;
		for (ResourceCacheDir cacheDir : cacheDirs) {
			cacheDir.checkIdleResources();
			totalMemoryUsage += cacheDir.getTotalMemoryUsage();
		}
		overCaching = totalMemoryUsage > maxCacheMemSize;
	}
}
