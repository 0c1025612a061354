/*
 * Signals a failed compilation and passes only a message to its superclass.
 */
package jeus.servlet.jsp.compiler;

import jeus.util.tool.CompilationException;

/**
 * 컴파일에 실패했을때 생성되는 Exception
 */
public class CompileFailedException extends CompilationException {

	public CompileFailedException(String msg) {
		super(msg);
	}
}
