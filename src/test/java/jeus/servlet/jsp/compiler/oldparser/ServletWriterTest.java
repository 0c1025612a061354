package jeus.servlet.jsp.compiler.oldparser;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** How the writer of the generated servlet source quotes template text and lays out code blocks. */
public class ServletWriterTest {

    @Test
    public void quotesTemplateTextAsAJavaStringLiteral() {
        // Backslashes are doubled even before a u, so the generated literal cannot turn back into
        // a Unicode escape when the servlet source is compiled.
        assertEquals("\"a\\\"b\\\\u0041\\r\\n\\tc\"", ServletWriter.quoteString("a\"b\\u0041\r\n\tc"));
        assertEquals("null", ServletWriter.quoteString(null));
    }

    @Test
    public void indentsEveryLineOfACodeBlock() {
        StringWriter out = new StringWriter();
        ServletWriter writer = new ServletWriter(new PrintWriter(out));
        writer.pushIndent();
        writer.printMultiLn("if (a) {\r\n}");
        writer.popIndent();
        writer.println("x();");
        writer.flush();
        String nl = System.lineSeparator();
        // The CRLF inside the block becomes the platform line separator, and both lines of the
        // block take the indent.
        assertEquals("    if (a) {" + nl + "    }" + nl + "x();" + nl, out.toString());
    }
}
