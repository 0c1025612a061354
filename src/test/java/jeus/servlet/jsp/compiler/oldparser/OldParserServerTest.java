package jeus.servlet.jsp.compiler.oldparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import jeus.servlet.ServerHarness;
import jeus.util.server.JeusEnvironment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSP jobs of JEUS's own JSP compiler in the running server (-Djeus.servlet.jsp.modern=false, read when the
 * server starts): the example's hello.jsp is compiled by it and recompiled when edited, and the JSP cache tag keeps
 * its content until it is flushed. The application is a copy of the example in a temporary directory.
 */
public class OldParserServerTest {
    /**
     * The property is read when the server starts, so it is set before start and cleared after
     * stop.
     */
    private static final String MODERN = "jeus.servlet.jsp.modern";
    private static File webapp;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        webapp = ServerHarness.copyOf(ServerHarness.EXAMPLE_WEBAPP);
        // The first block is named and cached without timeout, with its flush flag taken from the
        // request. The second block, with timeout 0, is evaluated on every request.
        write(new File(webapp, "cached.jsp"), "<%@ taglib uri=\"jeus/servlet/cache/resource/jeuscache.tld\" prefix=\"c\" %>"
                + "<c:cache name=\"n\" key=\"k\" timeout=\"-1\" flush=\"${param.flush}\">v=${param.v};</c:cache>"
                + "<c:cache timeout=\"0\">w=${param.v}</c:cache>");
        // With "all", the whole cache "n" is flushed without a key. Otherwise the block is cached
        // under the key k in scope s.
        write(new File(webapp, "flush.jsp"), "<%@ taglib uri=\"jeus/servlet/cache/resource/jeuscache.tld\" prefix=\"c\" %>"
                + "<% if (request.getParameter(\"all\") != null) { %><c:cache name=\"n\" flush=\"true\"/><% } else { %>"
                + "<c:cache name=\"n\" key=\"${param.k}\" scope=\"${param.s}\" timeout=\"-1\" flush=\"${param.f}\">"
                + "${param.v}</c:cache><% } %>");
        // This page covers a repeated import, an info value with both kinds of quote escapes, %\>
        // inside a scriptlet string, '}' inside EL, an escaped \${, backslash and tab in text, a
        // comment that holds a scriptlet, and escaped <\% and %\>.
        write(new File(webapp, "split.jsp"), "<%@ page import=\"java.util.List, java.util.ArrayList\" import=\"java.util.Map\""
                + " info='say \\'hi\\' \"x\"' contentType=\"text/plain\" %>\n"
                + "<% List<String> l = new ArrayList<String>(); l.add(\"a\\\"b%\\>\"); Map m = null; %>\n"
                + "q=\"<%= l.get(0) %>\" el=${'}'}${1 + 2} esc=\\${1} back\\slash\ttab <%= getServletInfo() %>\n"
                + "<%-- comment <% x %> --%>|<\\% text %\\>");
        // Entities are decoded outside CDATA, CDATA is kept as written, and whitespace-only text
        // between elements is dropped.
        write(new File(webapp, "doc.jspx"), "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">\n"
                + "<jsp:directive.page contentType=\"text/plain\" info=\"a &amp; b\"/>\n"
                + "<jsp:declaration>int twice(int x) { return x &lt;&lt; 1; }</jsp:declaration>\n"
                + "<jsp:scriptlet>int a = 1; if (a &lt; 2 &amp;&amp; a &gt; 0) { </jsp:scriptlet>\n"
                + "<jsp:text>lt &lt; ${1 + 1} <![CDATA[<&lt;>]]> </jsp:text>\n"
                + "<jsp:scriptlet>}</jsp:scriptlet>\n"
                + "<jsp:expression>twice(a) + getServletInfo()</jsp:expression>\n</jsp:root>\n");
        // mkdirs must succeed, so the copied example has no WEB-INF/tags of its own.
        File tags = new File(webapp, "WEB-INF/tags");
        assertTrue(tags.mkdirs());
        write(new File(tags, "hi.tag"), "<%@ attribute name=\"who\" %>Hi ${who}!");
        write(new File(webapp, "tagfile.jsp"), "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><t:hi who=\"tag\"/>");
        write(new File(webapp, "beanname.jsp"), "<jsp:useBean id=\"list\" type=\"java.util.List\">"
                + "<jsp:attribute name=\"beanName\">java.util.${param.c}</jsp:attribute></jsp:useBean>"
                + "<%= list.getClass().getName() %>");
        // f:hex maps to Integer.toHexString(int), so 255 gives "ff".
        write(new File(webapp, "WEB-INF/fn.tld"), "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\">"
                + "<tlib-version>1.0</tlib-version><short-name>f</short-name><uri>/fn</uri><function><name>hex</name>"
                + "<function-class>java.lang.Integer</function-class>"
                + "<function-signature>java.lang.String toHexString(int)</function-signature></function></taglib>");
        // "?f:hex" with no space after the '?' must still parse as a function call.
        write(new File(webapp, "ternary.jsp"), "<%@ taglib uri=\"/WEB-INF/fn.tld\" prefix=\"f\" %>"
                + "${empty param.x ?f:hex(255) : param.x}");
        write(new File(webapp, "element.jsp"), "<% boolean list = true; %><jsp:element name='<%= list ? \"ul\" : \"p\" %>'>"
                + "<jsp:attribute name=\"id\"><%= \"n\" + 1 %></jsp:attribute>"
                + "<jsp:body><jsp:element name='<%= \"li\" %>'/></jsp:body></jsp:element>");
        // body.tag sets "b" before doBody and "B" after it. AT_BEGIN makes both visible to the
        // caller under the attribute's name.
        write(new File(tags, "body.tag"), "<%@ attribute name=\"var\" required=\"true\" rtexprvalue=\"false\" %>"
                + "<%@ variable name-from-attribute=\"var\" alias=\"result\" scope=\"AT_BEGIN\" %>"
                + "<% jspContext.setAttribute(\"result\", \"b\"); %><jsp:doBody/><% jspContext.setAttribute(\"result\", \"B\"); %>");
        // invoke.tag sets "i" before the fragment runs and nothing after it, so "after" still
        // reads "i".
        write(new File(tags, "invoke.tag"), "<%@ attribute name=\"var\" required=\"true\" rtexprvalue=\"false\" %>"
                + "<%@ attribute name=\"f\" fragment=\"true\" %>"
                + "<%@ variable name-from-attribute=\"var\" alias=\"result\" scope=\"AT_BEGIN\" %>"
                + "<% jspContext.setAttribute(\"result\", \"i\"); %><jsp:invoke fragment=\"f\"/>");
        write(new File(webapp, "aliases.jsp"), "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>"
                + "<t:body var=\"x\">in ${x};</t:body> after ${x};"
                + "<t:invoke var=\"y\"><jsp:attribute name=\"f\">in ${y};</jsp:attribute></t:invoke> after ${y}");
        write(new File(webapp, "markup.jsp"), "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>"
                + "<t:hi who=\"<b>a</b>, <b>b</b>, <b>c</b>, <b>d</b>, <b>e</b>, <b>f</b>, <b>g</b>, <b>h</b>\"/>");
        write(new File(webapp, "setproperty.jsp"), "<jsp:useBean id=\"g\" class=\"example.GreetingBean\"/>"
                + "<jsp:setProperty name=\"g\" property=\"name\" value='${param[\"who\"]}'/>${g.greeting}");
        // The path is relative, so this test must run with the module directory as its working
        // directory.
        String tld = new String(Files.readAllBytes(Paths.get("src/main/resources/jeus/servlet/cache/resource/jeuscache.tld")),
                StandardCharsets.UTF_8);
        // The variable's scope is wrapped in a newline and spaces, which the compiler must trim.
        write(new File(webapp, "WEB-INF/scope.tld"), tld.replace("<body-content>JSP</body-content>",
                "<body-content>JSP</body-content><variable><name-given>v</name-given><scope>\n  AT_BEGIN\n</scope></variable>"));
        write(new File(webapp, "scope.jsp"), "<%@ taglib uri=\"/WEB-INF/scope.tld\" prefix=\"s\" %><s:cache timeout=\"0\">c</s:cache>");
        System.setProperty(MODERN, "false");
        ServerHarness.start(ServerHarness.exampleConfig(), webapp);
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stop() {
        // The property is cleared even if stopping fails, so later tests in the same JVM use the
        // default compiler.
        try {
            ServerHarness.stop();
        } finally {
            System.clearProperty(MODERN);
        }
    }

    @Test
    public void helloJspIsCompiledByJeusCompilerAndRecompiledWhenEdited() throws Exception {
        assertEquals("JSP says: Hello, JEUS, request /example/hello.jsp", body("/example/hello.jsp?name=JEUS"));
        // The generated class is found by this file-name suffix anywhere under the workspace
        // directory.
        assertTrue(generatedSource("hello_5fjsp.java").contains("extends jeus.servlet.jsp.HttpJspBase"));

        File jsp = new File(webapp, "hello.jsp");
        long modified = jsp.lastModified();
        write(jsp, new String(Files.readAllBytes(jsp.toPath()), StandardCharsets.UTF_8).replace("JSP says", "JSP now says"));
        // The modification time is pushed 2 seconds past the old one, so the edit counts as newer
        // even when the rewrite falls in the same timestamp tick.
        assertTrue(jsp.setLastModified(modified + 2000));
        assertEquals("JSP now says: Hello, again, request /example/hello.jsp", body("/example/hello.jsp?name=again"));
    }

    @Test
    public void tagFileOfTheApplicationIsCompiledAndLoaded() throws Exception {
        assertEquals("Hi tag!", body("/example/tagfile.jsp"));
    }

    @Test
    public void jspElementTakesItsNameFromAnExpressionAndItsAttributesFromJspAttribute() throws Exception {
        assertEquals("<ul id=\"n1\"><li></li></ul>", body("/example/element.jsp"));
    }

    @Test
    public void tagFileVariableNamedByAnAttributeReachesTheCallerUnderThatName() throws Exception {
        assertEquals("in b; after B;in i; after i", body("/example/aliases.jsp"));
    }

    @Test
    public void customTagAttributeMayHoldMarkup() throws Exception {
        assertEquals("Hi <b>a</b>, <b>b</b>, <b>c</b>, <b>d</b>, <b>e</b>, <b>f</b>, <b>g</b>, <b>h</b>!", body("/example/markup.jsp"));
    }

    @Test
    public void setPropertyTakesAnElValueWithAQuotedKey() throws Exception {
        assertEquals("Hello, JEUS", body("/example/setproperty.jsp?who=JEUS"));
    }

    @Test
    public void tagLibraryVariableScopeMayHaveWhitespaceAroundIt() throws Exception {
        assertEquals("c", body("/example/scope.jsp"));
    }

    @Test
    public void cacheTagKeepsContentUntilFlushed() throws Exception {
        assertEquals("v=1;w=1", body("/example/cached.jsp?v=1"));
        assertEquals("v=1;w=2", body("/example/cached.jsp?v=2"));
        assertEquals("w=", body("/example/cached.jsp?flush=true"));
        assertEquals("v=3;w=3", body("/example/cached.jsp?v=3"));
    }

    @Test
    public void cacheTagFlushesAKeyOrTheWholeNamedCacheOfItsScope() throws Exception {
        // In application scope, each key keeps its first value until it is flushed. Flushing key a
        // leaves key b alone, and "all" then clears b too.
        assertEquals("1", body("/example/flush.jsp?s=application&k=a&v=1"));
        assertEquals("2", body("/example/flush.jsp?s=application&k=b&v=2"));
        assertEquals("1", body("/example/flush.jsp?s=application&k=a&v=3"));
        assertEquals("", body("/example/flush.jsp?s=application&k=a&f=true"));
        assertEquals("4", body("/example/flush.jsp?s=application&k=a&v=4"));
        assertEquals("2", body("/example/flush.jsp?s=application&k=b&v=5"));
        assertEquals("", body("/example/flush.jsp?all=1"));
        assertEquals("6", body("/example/flush.jsp?s=application&k=b&v=6"));

        // In session scope, the cached value lives with the session.
        ServerHarness.Response first = ServerHarness.get(port, "/example/flush.jsp?s=session&k=a&v=7");
        assertEquals("7", first.body.trim());
        // The session cookie is the part of Set-Cookie before the first ';'. Sending it back
        // reaches the cached 7.
        String cookie = first.header("Set-Cookie").split(";")[0];
        assertEquals("7", ServerHarness.get(port, "/example/flush.jsp?s=session&k=a&v=8", "Cookie: " + cookie + "\r\n")
                .body.trim());
        // Without the cookie, a new session starts and caches the new value.
        assertEquals("9", body("/example/flush.jsp?s=session&k=a&v=9"));
    }

    @Test
    public void scriptletsExpressionsElAndQuotedTextAreSplitAndQuoted() throws Exception {
        assertEquals("q=\"a\"b%>\" el=}3 esc=${1} back\\slash\ttab say 'hi' \"x\"\n|<% text %\\>",
                body("/example/split.jsp"));
    }

    @Test
    public void jspDocumentsDecodeEntitiesOutsideCdataAndDropWhitespaceBetweenElements() throws Exception {
        assertEquals("lt < 2 <&lt;> 2a & b", body("/example/doc.jspx"));
    }

    @Test
    public void useBeanTakesItsBeanNameFromANestedAttribute() throws Exception {
        assertEquals("java.util.ArrayList", body("/example/beanname.jsp?c=ArrayList"));
    }

    @Test
    public void functionCalledAsTheTrueBranchOfAConditionalIsMapped() throws Exception {
        assertEquals("ff", body("/example/ternary.jsp"));
        assertEquals("y", body("/example/ternary.jsp?x=y"));
    }

    /**
     * Any status other than 200 fails here. The body is trimmed, so expected values leave out
     * surrounding whitespace.
     */
    private static String body(String path) throws IOException {
        ServerHarness.Response response = ServerHarness.get(port, path);
        assertEquals(response.toString(), 200, response.status);
        return response.body.trim();
    }

    private static String generatedSource(String suffix) throws IOException {
        // The stream holds directory handles until it is closed. next() throws if no file matches.
        Stream<Path> files = Files.walk(Paths.get(JeusEnvironment.currentServerContext().getWorkspaceDirPath()));
        try {
            Iterator<Path> it = files.filter(p -> p.toString().endsWith(suffix)).iterator();
            return new String(Files.readAllBytes(it.next()), StandardCharsets.UTF_8);
        } finally {
            files.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
