/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): how a web
 * component (servlet, filter, listener) was registered. */
package jeus.management.j2ee.servlet;

public enum RegistrationType {
    /** Registered by the container itself. */
    CONTAINER,
    /** Declared in web.xml. */
    WEB_XML,
    /** Declared in a web-fragment.xml. */
    WEB_FRAGMENT_XML,
    /** Declared by an annotation. */
    ANNOTATION,
    /** Added through the ServletContext API. */
    API
}
