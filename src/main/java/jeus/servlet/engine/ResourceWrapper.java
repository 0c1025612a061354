/*
 * Caches a file's bytes along with the time they were last read, so that a caller can evict
 * entries left idle longer than a given limit.
 */
package jeus.servlet.engine;

import java.io.File;

public class ResourceWrapper {
	private File resFile;
	private byte[] resBytes;
	private long lastAccessTime;
	private long lastModifiedTime;

	public ResourceWrapper(File f, byte[] bs) {
		resFile = f;
		resBytes = bs;
		lastAccessTime = System.currentTimeMillis();
	}

	public byte[] getBytes() {
		lastAccessTime = System.currentTimeMillis();
		return resBytes;
	}

	public File getFile() {
		return resFile;
	}

	public long getResourceSize() {
		return (long) resBytes.length;
	}

	/**
	 * A resource counts as idle when strictly more than maxIdleTime milliseconds have passed since
	 * construction or the last getBytes call.
	 */
	public boolean isIdleResource(long maxIdleTime) {
		long nowTime = System.currentTimeMillis();
		long idleTime = nowTime - lastAccessTime;

		if (idleTime > maxIdleTime) {
			return true;
		}
		return false;
	}
	public synchronized void clear() {
		this.resBytes = null;
		this.resFile = null;
	}
}
