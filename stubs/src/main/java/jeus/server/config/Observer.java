/* Stand-in for the JEUS server's configuration observer (jeus.server.config.Observer): told by the configuration
 * manager when the configuration node its query names changes, with the node's old and new value. */
package jeus.server.config;

public interface Observer<T> {
    /** @return the query of the observed configuration node (see Utils.read) */
    String getQuery();

    void update(Observable observable, T oldValue, T newValue);
}
