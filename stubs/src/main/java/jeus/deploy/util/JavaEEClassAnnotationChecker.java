/* Stand-in for the JEUS server's deployment framework (jeus.deploy.util): reads a class file (with ASM) to find which
 * kinds of Java EE annotations it has, on the class, its fields or its methods, without loading it. The kinds the
 * checker is made for are looked for by their annotations; any other Java EE annotation counts as the default kind. */
package jeus.deploy.util;

import java.util.EnumSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JavaEEClassAnnotationChecker extends ClassVisitor {
    public enum CheckerType {
        /** the Java EE annotations of no other kind: injection, lifecycle callbacks, security */
        JAVAEE_DEFAULT(new String[0]),
        SERVLET(new String[]{"Ljavax/servlet/annotation/WebServlet;", "Ljavax/servlet/annotation/WebFilter;",
                "Ljavax/servlet/annotation/WebListener;"}),
        MANAGEDBEAN(new String[]{"Ljavax/annotation/ManagedBean;"}),
        EJB(new String[]{"Ljavax/ejb/Stateless;", "Ljavax/ejb/Stateful;", "Ljavax/ejb/Singleton;",
                "Ljavax/ejb/MessageDriven;"});

        private final String[] descriptors;

        CheckerType(String[] descriptors) {
            this.descriptors = descriptors;
        }

        boolean matches(String descriptor) {
            for (String d : descriptors) {
                if (d.equals(descriptor)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final String[] JAVAEE_PACKAGES = {"Ljavax/annotation/", "Ljavax/ejb/", "Ljavax/persistence/",
            "Ljavax/xml/ws/", "Ljavax/servlet/annotation/", "Ljavax/inject/", "Ljavax/interceptor/",
            "Ljavax/enterprise/", "Ljavax/jws/", "Ljavax/resource/", "Ljavax/jms/", "Ljavax/mail/"};

    private final CheckerType defaultType;
    private final CheckerType[] types;
    private final Set<CheckerType> visited = EnumSet.noneOf(CheckerType.class);

    public JavaEEClassAnnotationChecker(CheckerType defaultType, CheckerType[] types) {
        super(Opcodes.ASM9);
        this.defaultType = defaultType;
        this.types = types;
    }

    public Set<CheckerType> getVisitedCheckerTypes() {
        return visited;
    }

    private void check(String descriptor) {
        for (CheckerType type : types) {
            if (type.matches(descriptor)) {
                visited.add(type);
                return;
            }
        }
        if (defaultType != null) {
            for (String pkg : JAVAEE_PACKAGES) {
                if (descriptor.startsWith(pkg)) {
                    visited.add(defaultType);
                    return;
                }
            }
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        check(descriptor);
        return null;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        return new FieldVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                check(annotationDescriptor);
                return null;
            }
        };
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                check(annotationDescriptor);
                return null;
            }
        };
    }
}
