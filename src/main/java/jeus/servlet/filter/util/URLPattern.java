/*
 * Accepts patterns without CR or LF that are either "*.ext" with no '/' (e.g. "*.jsp") or start
 * with "/" and contain no "*.".
 */
package jeus.servlet.filter.util;

public class URLPattern {
	private static final int NL = '\n';
	private static final int CR = '\r';
	
	public static boolean isValid(String urlPattern) {
		if (urlPattern.indexOf(NL) != -1 || urlPattern.indexOf(CR) != -1) {
			return false;
		}
		
		if (urlPattern.startsWith("*.")) {
			// path mapping 허용되지 않음..
			if (urlPattern.indexOf('/') < 0) {
				return true;
			}
			
			return false;
		} else if (urlPattern.startsWith("/") && !urlPattern.contains("*.")) {
			return true;
		}
		return false;
	}
}
