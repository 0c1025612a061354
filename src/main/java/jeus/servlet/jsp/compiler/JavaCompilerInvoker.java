/*
 * Compiles one generated servlet through the in-process javax.tools API and hands back the class
 * bytes so they can be loaded from memory. When source text is supplied, javac reads it from
 * memory. A forwarding file manager then captures each compiled class in a byte buffer and lists
 * the JSP engine's tag classes as if they were on the class path. Without source text, javac reads
 * the source file and writes the classes itself. After an in-memory compile, the bytes are copied
 * into a map, returned, and written under the output directory by a worker on a shared executor.
 */
package jeus.servlet.jsp.compiler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspServletOptions;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.NullWriter;
import jeus.util.message.JeusMessageBundles;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.compiler.JspRuntimeContext;

public class JavaCompilerInvoker extends JavaCompiler {
    /**
     * Placeholder URI given to every captured class output. The bytes are found by class name
     * through classBytesFileObjects, not by this URI.
     */
    private static final URI EMPTY_URI;
    /**
     * The only kind requested from the delegate when listing, so its listings hold class files and
     * no sources.
     */
    private static final Set<Kind> OUR_KIND_SET = new HashSet<Kind>();

    static {
        try {
            EMPTY_URI = new URI("");
        } catch (URISyntaxException e) {
            // Must never occur.
            throw new Error(e);
        }

        OUR_KIND_SET.add(Kind.CLASS);
    }

    /**
     * Filled by compile from option, encoding, classPath and outDir, then passed to javac as its
     * argument list.
     */
    private final List<String> compileOptions = new ArrayList<String>();

    private final javax.tools.JavaCompiler javaCompiler;

    private final String fullClassName;
    private final CharSequence javaSource;
    private final JspRuntimeContext runtimeContext;
    private final JspEngine jspEngine;
    private final long jspLastModifiedTime;
    /**
     * Filled by the in-memory file manager with one entry per class that javac writes, keyed by
     * the class name javac passes in. It stays empty when javac writes to disk itself.
     */
    private final Map<String, ClassBytesFileObject> classBytesFileObjects = new HashMap<String, ClassBytesFileObject>();

    public JavaCompilerInvoker(javax.tools.JavaCompiler javaCompiler, String classPath, String javaEncoding,
            JspCompilationContext ctxt, JspConfig ourJspConfig, CharSequence javaSource, long jspLastModifiedTime) {
        super(classPath, javaEncoding, ourJspConfig.getCompileOutputDir(), ourJspConfig.getCompileOption(),
                ctxt.getServletJavaFileName());
        this.javaCompiler = javaCompiler;
        this.fullClassName = ctxt.getFQCN();
        this.runtimeContext = ctxt.getRuntimeContext();
        // The cast assumes the context's options are JspServletOptions; any other implementation
        // fails here with a ClassCastException.
        this.jspEngine = ((JspServletOptions) ctxt.getOptions()).getJspEngine();
        this.javaSource = javaSource;
        this.jspLastModifiedTime = jspLastModifiedTime;
    }
    
    @Override
    public Map<String, byte[]> compile() throws JspCompileException {
        // compile 옵션을 설정
        if (this.option.length > 0) {
            // User options come first, then the fixed pairs. For example, option "-g -nowarn" with
            // encoding UTF-8 gives -g -nowarn -encoding UTF-8 -classpath cp -d out.
            Collections.addAll(compileOptions, this.option);
        }

        if (this.encoding != null) {
            compileOptions.add("-encoding");
            compileOptions.add(this.encoding);
        }

        compileOptions.add("-classpath");
        compileOptions.add(this.classPath);
        compileOptions.add("-d");
        compileOptions.add(this.outDir);

        try {
            // Runs javac with this code's own permissions, so callers higher on the stack are not
            // checked for the file and class-path access that javac uses.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                public Void run() throws JspCompileException {
                    invokeJavaCompiler();                    
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // Checked exceptions from the action arrive wrapped. A compile error is rethrown
            // unchanged so its diagnostics survive, and anything else is wrapped in a
            // JspCompileException.
            Exception real = e.getException();
            if (real instanceof JspCompileException){
                // 컴파일 관련된 Exception은 바로 그대로 던져준다.
                throw (JspCompileException)real;
            }
            if (real instanceof RuntimeException) {
                throw (RuntimeException) real;
            }
            
            throw new JspCompileException(real);
        }
        
        // Empty when javac compiled from the source file, because the standard manager wrote the
        // classes to outDir directly. Callers then get null and no file writer is started.
        if (this.classBytesFileObjects.isEmpty()) {
            return null;
        }
        
        // 컴파일된 class 바이트는 별도의 쓰레드를 이용하여 파일에 write 한다.
        // 단, class 바이트는 byte[]로 caller에게 반환해서 메모리상에 로딩을 할 수 있도록 한다.
        final Map<String, byte[]> classBytesMap = new HashMap<String, byte[]>();
        // Copies the bytes out of each capture buffer; getBytes gives null for an output whose
        // stream javac never opened.
        for (Map.Entry<String, ClassBytesFileObject> entry : this.classBytesFileObjects.entrySet()) {
            classBytesMap.put(entry.getKey(), entry.getValue().getBytes());
        }
        
        // The context attribute must already hold an ExecutorService. The bytes are returned at
        // once while the files are written later, so the files on disk can lag behind the returned
        // classes.
        ExecutorService fileWriteThreadPool = (ExecutorService) jspEngine.getContext()
                .getAttribute("jeus.servlet.jsp.java-class-file-writer");
        fileWriteThreadPool.submit(new FileWriteWorker(classBytesMap));
        
        return classBytesMap;
    }
    
    /**
     * 내부적으로 JavaCompiler invoking을 위한 함수
     * 
     * @throws JspCompileException
     */
    private void invokeJavaCompiler() throws JspCompileException {
        if (logger.isLoggable(JeusMessage_WebContainer5_4._5597_LEVEL)) {
            logger.log(JeusMessage_WebContainer5_4._5597_LEVEL, JeusMessage_WebContainer5_4._5597, compileOptions);
        }

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

        // The file manager and the task report to the same collector, which is read only when
        // compilation fails.
        StandardJavaFileManager stdFileManager = javaCompiler.getStandardFileManager(diagnostics, null, null);
        Iterable<? extends JavaFileObject> javaFileObjects;
        JavaFileManager javaFileManager;

        // With source text, javac sees one in-memory source file and writes through
        // InMemoryFileManager. Without it, the source path is read from disk through the plain
        // manager.
        if (javaSource != null) {
            InMemoryFileManager inMemoryFileManager = new InMemoryFileManager(stdFileManager);
            Set<JavaFileObject> set = new HashSet<JavaFileObject>();

            set.add(new InMemoryJavaFile(this.outDir, fullClassName, javaSource));

            javaFileObjects = set;
            javaFileManager = inMemoryFileManager;
        } else {
            javaFileObjects = stdFileManager.getJavaFileObjects(this.source);
            javaFileManager = stdFileManager;
        }

        // NullWriter discards javac's own text output, so messages arrive only through
        // diagnostics.
        try {
            // javac 컴파일러를 외부 프로세스로 구동하지 않고, JSR-199 형식으로 구동한다.
            boolean success = javaCompiler.getTask(NullWriter.NULL_WRITER, javaFileManager, diagnostics, compileOptions, null,
                    javaFileObjects).call();

            // 실패한경우 diagnostics 에서 에러 및 경고에 해당하는 메시지만 포함하여 JspCompileException 을 생성해서 던진다.   
            if (success == false) {
            	
                if (logger.isLoggable(JeusMessage_WebContainer5_4._5598_LEVEL)) {
                	logger.log(JeusMessage_WebContainer5_4._5598_LEVEL, JeusMessage_WebContainer5_4._5598, this.source);
                }
                
                List<Diagnostic<? extends JavaFileObject>> errorDiagnostics = new ArrayList<Diagnostic<? extends JavaFileObject>>();
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    // Notes and other kinds are only logged. Errors and warnings go into the
                    // exception, so a failed compile also reports its warnings.
                    if (diagnostic.getKind() != Diagnostic.Kind.ERROR && diagnostic.getKind() != Diagnostic.Kind.WARNING) {
                        if (logger.isLoggable(JeusMessage_WebContainer5_4._5600_LEVEL)) {
                            logger.log(JeusMessage_WebContainer5_4._5600_LEVEL, JeusMessage_WebContainer5_4._5600,
                                    diagnostic.getKind(), diagnostic.getMessage(null));
                        }
                        continue;
                    }
                    
                    if (logger.isLoggable(JeusMessage_WebContainer5_4._5599_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5_4._5599_LEVEL, JeusMessage_WebContainer5_4._5599,
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer5_4._5727), diagnostic.getMessage(null));
                    }
                    errorDiagnostics.add(diagnostic);
                }

                throw new JspCompileException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5_4._5725), errorDiagnostics);
            }
        } 
        finally {
            try {
                // Flushing and closing run whether or not compilation failed. A flush failure is
                // only logged and a close failure is ignored, so neither one replaces the compile
                // result or exception.
                javaFileManager.flush();
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_WebContainer5_4._5601_LEVEL)) {
                    logger.log(JeusMessage_WebContainer5_4._5601_LEVEL, JeusMessage_WebContainer5_4._5601, source, e);
                }
            }

            try {
                javaFileManager.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
    
    /**
     * Wraps the standard manager to supply tag classes from memory and to capture class output in
     * memory instead of in outDir.
     */
    private class InMemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {
        public InMemoryFileManager(JavaFileManager fileManager) {
            super(fileManager);
        }
        
        @Override
        public String inferBinaryName(Location location, JavaFileObject javaFileObject) {
            // For an in-memory tag class, the name is its URI path. For example,
            // .../out/jeus_tagwork/Foo.class loses .class and then everything up to the last
            // slash, which leaves Foo. Every other file goes to the delegate.
            if (location == StandardLocation.CLASS_PATH && javaFileObject instanceof InMemoryClassFile) {
                String name = javaFileObject.getName();
                int i = name.lastIndexOf(Kind.CLASS.extension);
                if (i >= 0) {
                    name = name.substring(0, i);
                }

                i = name.lastIndexOf('/');
                if (i >= 0) {
                    name = name.substring(i + 1);
                }

                return name;
            }
            
            return super.inferBinaryName(location, javaFileObject);
        }
        
        @Override
        public Iterable<JavaFileObject> list(Location location, String packageName, Set<Kind> kinds, boolean recurse)
                throws IOException {
            // The delegate is always asked for class files only, whatever kinds javac requested.
            Iterable<JavaFileObject> superFiles = super.list(location, packageName, OUR_KIND_SET, recurse);
            // Only class-path listings of the jeus_tagwork package are extended, with one
            // in-memory class for each entry in the engine's tag class map.
            if (location == StandardLocation.CLASS_PATH && packageName.equals("jeus_tagwork")) {
                
                List<JavaFileObject> ourFiles = new ArrayList<JavaFileObject>();
                Map<String, byte[]> tagClassFiles = jspEngine.getTagClassFiles();
                for (Map.Entry<String, byte[]> entry : tagClassFiles.entrySet()) {
                    String className = entry.getKey();
                    InMemoryClassFile inMemoryClassFile = new InMemoryClassFile(JavaCompilerInvoker.this.outDir, className, entry.getValue());
                    ourFiles.add(inMemoryClassFile);
                }

                // In-memory entries come before the delegate's files. When the engine holds no tag
                // classes, the delegate's listing is returned unchanged.
                if (!ourFiles.isEmpty()) {
                    for (JavaFileObject javaFileObject : superFiles) {
                        ourFiles.add(javaFileObject);
                    }
                    return ourFiles;
                }
            }
            
            return superFiles;
        }
        
        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling)
                throws IOException {
            // A repeated request for the same class returns the same object, so the map keeps one
            // entry per class name.
            if (JavaCompilerInvoker.this.classBytesFileObjects.containsKey(className)) {
                return JavaCompilerInvoker.this.classBytesFileObjects.get(className);
            }
            
            ClassBytesFileObject classBytesFileObject = new ClassBytesFileObject(EMPTY_URI, kind);
            
            JavaCompilerInvoker.this.classBytesFileObjects.put(className, classBytesFileObject);
            
            return classBytesFileObject;
        }
    }
    
    /**
     * Captures one compiled class: javac writes into the stream it opens, and compile later reads
     * the bytes back.
     */
    private static class ClassBytesFileObject extends SimpleJavaFileObject {
        private ByteArrayOutputStream classBytesOutputStream;

        protected ClassBytesFileObject(URI uri, Kind kind){
            super(uri, kind);
        }
        
        @Override
        public OutputStream openOutputStream() throws IOException {
            // Each call starts a fresh buffer with a 4 KB initial size, so only the bytes from the
            // last opened stream are kept.
            classBytesOutputStream = new ByteArrayOutputStream(4 * 1024);

            return classBytesOutputStream;
        }
        
        public byte[] getBytes() {
            if (classBytesOutputStream == null) {
                return null;
            }
            return classBytesOutputStream.toByteArray();
        }
    }
    
    /**
     * Serves generated source text to javac without needing a file on disk.
     */
    private static class InMemoryJavaFile extends SimpleJavaFileObject {
        private final CharSequence sourceCode;

        public InMemoryJavaFile(String outDir, String className, CharSequence sourceCode) {
            super(makeUri(outDir, className), Kind.SOURCE);
            this.sourceCode = sourceCode;
        }

        private static URI makeUri(String outDir, String className) {
            // Dots become slashes. For example, outDir /w and class a.b.C give file:/w/a/b/C.java,
            // a path that need not exist.
            String javaFileName = className.replaceAll("\\.", "/") + Kind.SOURCE.extension;
            return new File(outDir, javaFileName).toURI();
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
            // Content always comes from the held text, and ignoreEncodingErrors has no effect.
            return sourceCode;
        }
    }
    
    /**
     * Presents a tag class's bytes to javac as a class-path file.
     */
    private static class InMemoryClassFile extends SimpleJavaFileObject {
        private final byte[] classFile;
        private InputStream byteArrayInputStream;
        
        public InMemoryClassFile(String outDir, String className, byte[] classFile) {
            super(makeUri(outDir, className), Kind.CLASS);
            this.classFile = classFile;
        }
        
        private static URI makeUri(String outDir, String className) {
            String fileName = className.replaceAll("\\.", "/") + Kind.CLASS.extension;
            return new File(outDir, fileName).toURI();
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // The stream is created once and the same object is returned on later calls, so all
            // readers share one read position.
            if (byteArrayInputStream == null) {
                byteArrayInputStream = new ByteArrayInputStream(classFile);
            }
            return byteArrayInputStream;
        }
    }
    
    /**
     * Writes the returned class bytes under outDir on an executor thread, apart from the caller
     * that compiled them.
     */
    private class FileWriteWorker implements Runnable {
        private final File mainClassFile;
        private final Map<String,byte[]> classContentsMap;
        
        public FileWriteWorker(Map<String,byte[]> classContentsMap) {
            // Path of the main generated class; it is deleted whenever writing stops early.
            this.mainClassFile = makeClassFileFrom(fullClassName);
            this.classContentsMap = classContentsMap;
        }
        
        public void run() {
            final Thread thread = Thread.currentThread();
            final String prev = thread.getName();
            // The pooled thread carries a name for this run only and gets its previous name back
            // in the finally block.
            thread.setName(this.mainClassFile.toString() + " Writer");
            try {
                // HashMap order is unspecified, so which class files are already written when an
                // early stop happens can vary.
                for (Map.Entry<String,byte[]> classContents : this.classContentsMap.entrySet()) {
                    final String className = classContents.getKey();
                    File classFile = makeClassFileFrom(className);
                    try {
                        if (!classFile.exists()) {
                            // createNewFile returns false when the file appeared after the exists
                            // check. A file that the check already found is simply overwritten
                            // below.
                            if (classFile.createNewFile() == false) {
                                // for threadsafe. 다른 쓰레드에서 이미 생성했을 가능성이 있음
                                // 이런 경우에는 쓰기 쓰레드를 중지한다.
                                if (logger.isLoggable(JeusMessage_WebContainer5._5348_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer5._5348_LEVEL, JeusMessage_WebContainer5._5348, classFile);
                                }
                                
                                // 메인 클래스 파일은 삭제
                                this.mainClassFile.delete();
                                break;
                            }
                        }
                        
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(classFile)); 
                        try {
                            outputStream.write(classContents.getValue());
                        } finally {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        
                        // JSP 수정시간을 class 파일에 동일하게 설정
                        classFile.setLastModified(jspLastModifiedTime);
                        
                    } catch (IOException e) {
                        if (logger.isLoggable(JeusMessage_WebContainer5._5349_LEVEL)) {
                            logger.log(JeusMessage_WebContainer5._5349_LEVEL, JeusMessage_WebContainer5._5349, classFile, e);
                        }
                        
                        // 메인 클래스 파일은 삭제
                        this.mainClassFile.delete();
                        // A write failure also stops the loop after the main class file is
                        // deleted; files written earlier in the loop stay on disk.
                        break;
                    }
                }
            } finally {
                thread.setName(prev);
            }
        }
        
        private File makeClassFileFrom(String className) {
            // For example, a.b.C becomes outDir/a/b/C.class, and a nested a.b.C$D becomes
            // outDir/a/b/C$D.class.
            String fileName = className.replaceAll("\\.", "/") + Kind.CLASS.extension;
            return new File(outDir, fileName);
        }
    }
}
