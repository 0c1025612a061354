package jeus.servlet.jsp.compiler.oldparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import jeus.servlet.jsp.compiler.JspParseException;
import org.junit.Test;

/** The reading rules of the JSP page reader: positions, look-ahead, template text and tag attributes. */
public class JspReaderTest {

    private static JspReader reader(String page) throws IOException {
        // Marks name the page "/p.jsp".
        return new JspReader(null, "/p.jsp", new ByteArrayInputStream(page.getBytes("UTF-8")), "UTF-8", false);
    }

    @Test
    public void marksCountLinesAndColumnsAndResetGoesBack() throws Exception {
        JspReader reader = reader("ab\ncd");
        reader.advance(1);
        Mark mark = reader.mark();
        reader.advance(3);
        assertEquals("/p.jsp(2,2)", reader.mark().toString());
        reader.reset(mark);
        assertEquals("/p.jsp(1,2)", reader.mark().toString());
        assertEquals('b', reader.nextChar());
    }

    @Test
    public void skipUntilIgnoresCaseAndReturnsWhereTheLimitStarts() throws Exception {
        JspReader reader = reader("x\n<JSP:Body>rest");
        // The match ignores case. The returned mark is where the limit starts, and the reader is
        // left just after it.
        assertEquals("/p.jsp(2,1)", reader.skipUntil("<jsp:body>").toString());
        assertTrue(reader.matches("rest"));
        // With no match, skipUntil returns null and the input is used up.
        assertNull(reader.skipUntil("%>"));
        assertTrue(!reader.hasMoreInput());
    }

    @Test
    public void templateTextEndsBeforeTagsAndExpressionsButNotEscapedOnes() throws Exception {
        JspReader reader = reader("a \\${b} c${d}<e");
        // An escaped \${ stays in the text with its backslash. An unescaped ${ or a < ends the
        // text.
        assertEquals("a \\${b} c", reader.nextContent());
        assertTrue(reader.matches("${d}"));
        reader.advance(4);
        assertEquals("<e", reader.nextContent());
    }

    @Test
    public void attributesTakeBothQuotesEscapesAndRequestTimeExpressions() throws Exception {
        // The attributes are a with escaped quotes and an escaped backslash, b single-quoted with
        // spaces around '=', d an expression whose inner quotes are not escaped, f an expression
        // with escaped quotes, and e an unquoted value.
        JspReader reader = reader(" a=\"x \\\"y\\\" \\\\\" b = 'it\\'s' d=\"<%= \"%\" %>\" f=\"<%= g(\\\"\\\\\\\"\") %>\" e=plain %>");
        Hashtable attrs = reader.parseTagAttributes();
        assertEquals("x \"y\" \\", attrs.get("a"));
        assertEquals("it's", attrs.get("b"));
        assertEquals("<%= \"%\" %>", attrs.get("d"));
        assertEquals("<%= g(\"\\\"\") %>", attrs.get("f"));
        assertEquals("plain", attrs.get("e"));
        // Parsing stops before the closing %> of the tag.
        assertTrue(reader.matches("%>"));
    }

    @Test
    public void directiveAttributesKeepEveryValueOfARepeatedName() throws Exception {
        // parseTagAttributes2 keeps a repeated name as a list of its values in order.
        Hashtable attrs = reader("import=\"java.util.*\" import='java.io.*'/>").parseTagAttributes2();
        assertEquals(Arrays.asList("java.util.*", "java.io.*"), attrs.get("import"));
    }

    @Test
    public void documentAttributesDecodeEntities() throws Exception {
        JspReader reader = reader("v=\"a &lt;&amp;&#65; b\"/>");
        // Entity decoding in attribute values applies only in JSP document mode.
        reader.jspDocument = true;
        assertEquals("a <&A b", reader.parseTagAttributes().get("v"));
    }

    @Test
    public void badAttributesAreReportedWhereTheyStart() throws Exception {
        assertParseError(" ok='1'\n  v=\"open>", "/p.jsp(2,5)");
        // A name without '=' is reported where the name starts.
        assertParseError("\n novalue >", "/p.jsp(2,2)");
    }

    private static void assertParseError(String text, String where) throws Exception {
        try {
            reader(text).parseTagAttributes();
            fail("parsed " + text);
        } catch (JspParseException e) {
            // A parse error message starts with the position followed by a space.
            assertTrue(e.getMessage(), e.getMessage().startsWith(where + " "));
        }
    }
}
