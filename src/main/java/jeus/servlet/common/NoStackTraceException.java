package jeus.servlet.common;

/**
 * Tag interface to only report a message not a stack trace when this exception is thrown
 */
public interface NoStackTraceException {

}
