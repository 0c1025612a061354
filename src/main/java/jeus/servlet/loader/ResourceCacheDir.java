/*
 * Caches whole-file bytes for one directory, keyed by the path relative to that directory.
 * getResource serves cache hits, and on a miss it reads the file, stores it as a ResourceWrapper
 * and adds its length to totalMemoryUsage. checkIdleResources evicts idle entries and subtracts
 * their size, so the total tracks what is still held.
 */
package jeus.servlet.loader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import jeus.servlet.engine.ResourceWrapper;
import jeus.util.SafeCastingUtil;

public class ResourceCacheDir {
	/** cache base directory */
	private String baseDir;

	/** cache directory */
	private String rcDir;

	/** caching resources : key(resource relative path)-value(cached data) */
	private Hashtable resources;

	/** max idle time */
	private long maxIdleTime;

	/** total memory usage. */
	private long totalMemoryUsage;

	public ResourceCacheDir(String base, String dir, long maxIdle) {
		this.baseDir = base;
		this.rcDir = dir;
		this.maxIdleTime = maxIdle;
		resources = new Hashtable<String, Object>();
	}

	/**
	 * read/cache a resource and then, return the resource.
	 * 
	 * @param path
	 *            specified a resource path
	 */
	public byte[] getResource(String path) throws FileNotFoundException {
		// A hit returns the stored bytes without touching the file system.
		ResourceWrapper rw = (ResourceWrapper) resources.get(path);

		if (rw != null) {
			return rw.getBytes();
		}

		byte[] bs = null;
		String fullPath = baseDir + rcDir + path;
		File f = new File(fullPath);
		// Paths such as "../x" that resolve outside baseDir + rcDir are reported as not found,
		// which the caller treats as a plain miss.
		if (!isWithin(new File(baseDir + rcDir), f)) {
			throw new FileNotFoundException(fullPath);
		}
		FileInputStream in = new FileInputStream(f);
		BufferedInputStream bin = new BufferedInputStream(in);
		bs = new byte[SafeCastingUtil.casting2Int(f.length())];

		try {
			int rdSize = bin.read(bs, 0, bs.length);

			// Only one read call is made; a short read returns null and caches nothing.
			if (rdSize != bs.length) {
				return null;
			}
			rw = new ResourceWrapper(f, bs);
			resources.put(path, rw);
			totalMemoryUsage += bs.length;
		} catch (IOException ioe) {
			bs = null;
		} finally {
			try {
				bin.close();
			} catch (IOException ignored) {
			}
		}

		return bs;
	}

	private static boolean isWithin(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps "/a/bc/f" from counting as inside "/a/b".
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return filePath.startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * return total size of current cached resources.
	 */
	public long getTotalMemoryUsage() {
		return totalMemoryUsage;
	}

	/**
	 * check the idle memory cache resources
	 */
	public void checkIdleResources() {
		Enumeration e = resources.keys();
		while (e.hasMoreElements()) {
			String path = (String) e.nextElement();
			ResourceWrapper rw = (ResourceWrapper) resources.get(path);
			boolean idle = rw.isIdleResource(maxIdleTime);
			if (idle) {
				// The size is subtracted before removal so the total matches the remaining
				// entries.
				totalMemoryUsage = totalMemoryUsage - rw.getResourceSize();
				rw.clear();
				resources.remove(path);
			}
		}
	}
}
