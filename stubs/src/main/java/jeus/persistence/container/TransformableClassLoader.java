/* Stand-in for the JEUS server's persistence container (jeus.persistence.container): a class loader whose classes a
 * JPA provider may transform as they are defined, and that gives the provider a temporary loader (PersistenceUnitInfo). */
package jeus.persistence.container;

public interface TransformableClassLoader {
    ClassLoader getNewTempClassLoader();
}
