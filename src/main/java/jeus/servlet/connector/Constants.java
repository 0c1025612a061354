package jeus.servlet.connector;

import jeus.servlet.connector.pipeline.ThreadPoolExecutorPipeline;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;

/**
 * Useful constants for Web Connector.
 */
public final class Constants {
	/**
	 * Port value reported when nothing is listening.
	 */
	public static final int INVALID_PORT = -1;

	public static final int DEFAULT_MAX_THREAD_NUM = 20;
	public static final int DEFAULT_MIN_THREAD_NUM = 10;
	public static final int DEFAULT_MAX_QUEUE_SIZE = 4096;
	public static final int DEFAULT_THREAD_INCREMENT = 1;
	public static final int DEFAULT_LISTEN_PORT = 8080;
	public static final int DEFAULT_THREAD_PRIORITY = Thread.NORM_PRIORITY;
	public static final long DEFAULT_THREAD_TIMEOUT = 3000L;

	/**
	 * The default pipeline implementation.
	 */
	public static final String DEFAULT_PIPELINE_CLASS_NAME = ThreadPoolExecutorPipeline.class.getName();

	/**
	 *  Size of Buffer
	 */
	public static final int READ_MESSAGE_BLOCK_SIZE = 8192;

	/**
	 * The block size used in writing message object into temporary file.
	 */
	public static final int FILE_SAVING_ADAPTOR_WRITE_BLOCK_SIZE;

	/**
	 * The default block size for FileSavingAdapter.
	 */
	public static final int FILE_SAVING_ADAPTOR_WRITE_BLOCK_SIZE_DEFAULT = 65536;

	/**
	 * The prefix of file to store temporary message.
	 */
	public static final String DEFAULT_FILE_PREFIX = "servletmsg";

	/**
	 * The suffix of file to store temporary message.
	 */
	public static final String DEFAULT_FILE_SUFFIX = ".tmp";

	/**
	 * The lower bound of message size for persistence by file.
	 */
	public static final int FILE_PERSISTENT_MESSAGE_LOWER_BOUND;

	/**
	 * The default lower bound of message size for persistence by file.
	 */
	public static final int FILE_PERSISTENT_MESSAGE_LOWER_BOUND_DEFAULT = 67108864;

	/**
	 * The directory where JEUS temporary files are created.
	 */
	public static final String FILE_PERSISTENT_MESSAGE_TEMP_DIRECTORY;

	static {
		// Properties are read once at class load, so later changes to them are not seen.
		WebProperties props = PropertyUtil.getContainerProperties();
		// The default 67108864 equals 64 * 1024 * 1024 (64m).
		FILE_PERSISTENT_MESSAGE_LOWER_BOUND = getByteSizePropertyValue(props.FILE_PERSISTENT_MESSAGE_LOWER_BOUND.value,
				FILE_PERSISTENT_MESSAGE_LOWER_BOUND_DEFAULT);
		FILE_PERSISTENT_MESSAGE_TEMP_DIRECTORY = props.FILE_PERSISTENT_MESSAGE_TEMP_DIRECTORY.value;
		int blockSize = getByteSizePropertyValue(props.FILE_SAVING_ADAPTOR_WRITE_BLOCK_SIZE.value,
				FILE_SAVING_ADAPTOR_WRITE_BLOCK_SIZE_DEFAULT);
		// The block size is at least 65536. For example, "32k" gives 32768, which is raised to
		// 65536.
		if (blockSize < 65536)
			blockSize = 65536;
		FILE_SAVING_ADAPTOR_WRITE_BLOCK_SIZE = blockSize;
	}


	/**
	 * Converts string to integer defining byte sizes of properties. m means multiply by 1024*1024. k means multiply by 1024.
	 * 
	 * @param value
	 *            the value from properties.
	 * @param defaultValue
	 *            the default byte size of above property.
	 * @return calculated byte size.
	 */
	static int getByteSizePropertyValue(String value, int defaultValue) {
		int temp;
		if (value != null) {
			try {
				// Suffixes are case-insensitive, and only m and k are recognised. Examples: "8k"
				// gives 8192 and "64M" gives 67108864.
				if (value.endsWith("m") || value.endsWith("M")) {
					value = value.substring(0, value.length() - 1);
					// The multiplication uses int arithmetic, so 2048m or more wraps around
					// instead of failing: "2048m" gives -2147483648.
					temp = Integer.parseInt(value) * 1024 * 1024;
				} else if (value.endsWith("k") || value.endsWith("K")) {
					value = value.substring(0, value.length() - 1);
					temp = Integer.parseInt(value) * 1024;
				} else {
					temp = Integer.parseInt(value);
				}
			} catch (NumberFormatException nfe) {
				// A non-numeric value, including a bare "m" or "k", falls back to the default.
				temp = defaultValue;
			} catch (IndexOutOfBoundsException ioobe) {
				temp = defaultValue;
			}
		} else {
			temp = defaultValue;
		}
		return temp;
	}
}
