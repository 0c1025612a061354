/* Stand-in for the JEUS server's container security (jeus.container.security): reads the security annotations of a
 * web component class (@ServletSecurity, @RunAs, @DeclareRoles) for the web security policy. */
package jeus.container.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RunAs;
import javax.servlet.annotation.ServletSecurity;

import jeus.container.annotation.AnnotationProcessor;

public class WebSecurityAnnotationProcessor implements AnnotationProcessor {
    private ServletSecurity servletSecurity;
    private String runAsRole;
    private final List<String> declaredRoles = new ArrayList<String>();

    @Override
    public void initialize(Class cls) {
        servletSecurity = null;
        runAsRole = null;
        declaredRoles.clear();
    }

    @Override
    public void processClass(Class cls) {
        servletSecurity = (ServletSecurity) cls.getAnnotation(ServletSecurity.class);
        RunAs runAs = (RunAs) cls.getAnnotation(RunAs.class);
        if (runAs != null) {
            runAsRole = runAs.value();
        }
        DeclareRoles roles = (DeclareRoles) cls.getAnnotation(DeclareRoles.class);
        if (roles != null) {
            declaredRoles.addAll(Arrays.asList(roles.value()));
        }
    }

    @Override
    public void processField(Field field) {
    }

    @Override
    public void processConstructor(Constructor constructor) {
    }

    @Override
    public void processMethod(Method method) {
    }

    @Override
    public void processFinished() {
    }

    public WebSecurityAnnotationInfo getSecurityInfo() {
        return new WebSecurityAnnotationInfo(servletSecurity, runAsRole, new ArrayList<String>(declaredRoles));
    }
}
