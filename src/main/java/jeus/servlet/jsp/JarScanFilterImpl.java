package jeus.servlet.jsp;

import org.apache.tomcat.JarScanFilter;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.util.scan.StandardJarScanFilter;

/**
 * Decides which jars {@link JarScannerImpl} scans. The rules are Tomcat's standard ones (the jar name patterns of the
 * system properties tomcat.util.scan.StandardJarScanFilter.jarsToSkip and jarsToScan); the scanner hands whole paths
 * or URLs, and the patterns are matched against the jar's file name.
 */
public class JarScanFilterImpl implements JarScanFilter {
	private final StandardJarScanFilter standardFilter = new StandardJarScanFilter();

	@Override
	public boolean check(JarScanType jarScanType, String jarName) {
		String name = jarName;
		// Example: "file:/lib/a.jar!/" becomes "a.jar", the form the jar name patterns expect.
		if (name.endsWith("!/")) {
			name = name.substring(0, name.length() - 2);
		}
		// Both separators are checked so Windows paths work. The later of the two marks the file
		// name.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (pos >= 0) {
			name = name.substring(pos + 1);
		}
		return standardFilter.check(jarScanType, name);
	}
}
