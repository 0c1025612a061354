/*
 * Holds, for one tag handler class, the setter methods and property editor classes that JavaBeans
 * introspection finds, keyed by attribute name. setTagHandlerClass fills the maps. getSetterMethod
 * tries the exact name, then the lowercase name, then a public set<Name>(String) method found by
 * reflection, which it caches. The reflection step needs setTagHandlerClass to have run, because
 * it reads tagHandlerClass.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

public class TagCache {
    String shortTagName;
    Hashtable methodMaps;
    /**
     * Keyed by the lowercased property name, so an attribute that differs only in letter case
     * still finds its setter.
     */
    Hashtable lowerMethodMaps;
    Hashtable propertyEditorMaps;

    BeanInfo tagClassInfo;

    Class tagHandlerClass;

    TagCache(String shortTagName) {
        this.shortTagName = shortTagName;
        methodMaps = new Hashtable();
        lowerMethodMaps = new Hashtable();
        propertyEditorMaps = new Hashtable();
    }

    private void addSetterMethod(String attrName, Method m) {
        methodMaps.put(attrName, m);
    }

    private void addLowerSetterMethod(String attrName, Method m) { // it will
        // allow loose
        // attrName
        // validation
        lowerMethodMaps.put(attrName, m);
    }

    private void addPropertyEditor(String attrName, Class peClass) {
        propertyEditorMaps.put(attrName, peClass);
    }

    // Yet, we stand on setXXX:String type.
    // If it is not found, It returns null; a found method is put
    // to hashMap.
    Method getSetterMethod(String attrName) { // purposely don't make it to
        // throws exception
        Method m = (Method) methodMaps.get(attrName);
        if (m != null) return m;

        // For example, the attribute "MaxRows" misses methodMaps but matches the property
        // "maxRows" through "maxrows".
        m = (Method) lowerMethodMaps.get(attrName.toLowerCase());
        if (m != null) return m;

        char[] tmp = attrName.toCharArray();

        // An empty attribute name skips the reflection step and returns null.
        if (tmp.length > 0) {
            tmp[0] = Character.toUpperCase(tmp[0]);
            // "width" becomes "setWidth". Only a public method taking a single String parameter is
            // accepted.
            String methodName = "set" + new String(tmp);
            Class type = String.class;
            try {
                m = tagHandlerClass.getMethod(methodName, new Class[] { type });
                // A reflection hit is cached under the exact attribute name only.
                if (m != null) methodMaps.put(attrName, m);
            } catch (NoSuchMethodException nme) {
                m = null;
            }
        }

        return m;
    }

    Class getPropertyEditorClass(String attrName) {
        return (Class) propertyEditorMaps.get(attrName);
    }

    /**
     * Introspects the class and records a setter for each writable property under both its name
     * and its lowercase name, plus any declared property editor.
     */
    @SuppressWarnings("unchecked")
    void setTagHandlerClass(Class tagHandlerClass) throws JspEngineException {
        try {
            this.tagClassInfo = Introspector.getBeanInfo(tagHandlerClass);
            this.tagHandlerClass = tagHandlerClass;

            PropertyDescriptor[] pd = tagClassInfo.getPropertyDescriptors();
            for (int i = 0; i < pd.length; i++) {
                String name = pd[i].getName();
                String lowerName = pd[i].getName();
                lowerName = lowerName.toLowerCase();
                if (pd[i].getWriteMethod() != null) {
                    addSetterMethod(name, pd[i].getWriteMethod());
                    addLowerSetterMethod(lowerName, pd[i].getWriteMethod());
                }

                if (pd[i].getPropertyEditorClass() != null) {
                    addPropertyEditor(name, pd[i].getPropertyEditorClass());
                }
            }
        } catch (IntrospectionException ex) {
            // An introspection failure leaves tagHandlerClass and the maps unchanged, and reports
            // the class name and the cause.
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5609, new String[] {
                    tagHandlerClass.getName(), ex.getMessage() }));
        }
    }

    Class getTagHandlerClass() {
        return tagHandlerClass;
    }

    BeanInfo getTagClassInfo() {
        return tagClassInfo;
    }
}
