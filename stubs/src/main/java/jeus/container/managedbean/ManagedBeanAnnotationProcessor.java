/* Stand-in for the JEUS server's managed bean support (jeus.container.managedbean): records the classes annotated
 * @javax.annotation.ManagedBean with the module's managed bean manager. */
package jeus.container.managedbean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.ManagedBean;

import jeus.container.annotation.AnnotationProcessor;
import jeus.deploy.InvalidAnnotationException;
import jeus.deploy.ValidationException;

public class ManagedBeanAnnotationProcessor implements AnnotationProcessor {
    private final ManagedBeanManager manager;

    public ManagedBeanAnnotationProcessor(ManagedBeanManager manager) {
        this.manager = manager;
    }

    @Override
    public void initialize(Class cls) {
    }

    @Override
    public void processClass(Class cls) throws ValidationException {
        if (cls.getAnnotation(ManagedBean.class) == null) {
            return;
        }
        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            throw new InvalidAnnotationException("@ManagedBean is not allowed on the interface or abstract class "
                    + cls.getName());
        }
        manager.addManagedBeanClass(cls);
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
}
