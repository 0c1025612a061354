package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * File cache settings. Both limits start at -1 when never set.
 */
public class FileCachingDescriptor implements Serializable {
  /** max cache memory */
  private int maxCacheMemory = -1;
  /**
   * when file cache memory size is exceeded, idle time limit so that cached files can be removed 
   */
  private long maxIdleTime = -1;

  private List<String> cachingDirs;

  public FileCachingDescriptor() {
  }

  /**
   * A value that does not parse as an int keeps the current value instead of failing the
   * deployment.
   */
  public void setMaxCacheMemory(String _mem) {
    if (_mem != null) {
      try {
        maxCacheMemory = Integer.parseInt(_mem);
      } catch (NumberFormatException nfe) {
        // keep the current value on an invalid number
      }
    }
  }

  public void setMaxIdleTime(String _time) {
    if (_time != null) {
      try {
        maxIdleTime = Long.parseLong(_time);
      } catch (NumberFormatException nfe) {
        // keep the current value on an invalid number
      }
    }
  }

  public void addCachingDirectory(String _dir) {
    if (_dir != null) {
      if (cachingDirs == null) {
        cachingDirs = new ArrayList<String>();
      }
      _dir = correctDirFormat(_dir);
      cachingDirs.add(_dir);
    }
  }

  public int getMaxCacheMemory() {
    return maxCacheMemory;
  }

  /**
   * Every negative value is reported as -1, for example -500 becomes -1.
   */
  public long getMaxIdleTime() {
    if(this.maxIdleTime < 0) {
      return -1;
    }
    return this.maxIdleTime;
  }

  public List<String> getCachingDirectory() {
    return cachingDirs;
  }

  /**
   * Same normalisation as in ContextDescriptor: "static" becomes "/static/".
   */
  private String correctDirFormat(String _dir) {
    String fs = "/";

    if (!_dir.startsWith(fs)) {
      _dir = fs + _dir;
    }
    if (!_dir.endsWith(fs)) {
      _dir += fs;
    }

    return _dir;
  }
}
