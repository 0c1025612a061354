/*
 * Stand-in for the JEUS server's compilation failure (jeus.util.tool.CompilationException), raised by JEUS's
 * tools that compile generated sources.
 */
package jeus.util.tool;

/**
 * Thrown when generated sources fail to compile.
 */
public class CompilationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CompilationException(String message) {
        super(message);
    }
}
