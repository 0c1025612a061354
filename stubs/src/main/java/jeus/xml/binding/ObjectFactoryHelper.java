/* Stand-in for the JEUS server's JAXB object factory holder (jeus.xml.binding.ObjectFactoryHelper): one shared
 * ObjectFactory of the JEUS descriptor bindings (jeus.xml.binding.jeusDD, generated from src/main/resources/schema). */
package jeus.xml.binding;

public final class ObjectFactoryHelper {
    private static final jeus.xml.binding.jeusDD.ObjectFactory jeusDDObjectFactory = new jeus.xml.binding.jeusDD.ObjectFactory();

    public static jeus.xml.binding.jeusDD.ObjectFactory getJeusDDObjectFactory() {
        return jeusDDObjectFactory;
    }
}
