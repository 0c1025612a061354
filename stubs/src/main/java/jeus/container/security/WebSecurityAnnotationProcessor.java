/* Stand-in for the JEUS server's container security (jeus.container.security): reads the security annotations of a
 * web component class (@ServletSecurity, @RunAs) for the web security policy. */
package jeus.container.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.security.RunAs;
import javax.servlet.annotation.ServletSecurity;

import jeus.container.annotation.AnnotationProcessor;

public class WebSecurityAnnotationProcessor implements AnnotationProcessor {
    private ServletSecurity servletSecurity;
    private String runAsRole;

    @Override
    public void initialize(Class cls) {
        servletSecurity = null;
        runAsRole = null;
    }

    @Override
    public void processClass(Class cls) {
        servletSecurity = (ServletSecurity) cls.getAnnotation(ServletSecurity.class);
        RunAs runAs = (RunAs) cls.getAnnotation(RunAs.class);
        if (runAs != null) {
            runAsRole = runAs.value();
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
        return new WebSecurityAnnotationInfo(servletSecurity, runAsRole);
    }
}
