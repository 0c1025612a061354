/*
 * Callback contract for scale events: web server changes arrive as an address and port, container
 * changes as a container id.
 */
package jeus.servlet.connection;

public interface AutoScaleReceiver {
    int WEBSERVER_SCALE_IN = 0;
    int WEBSERVER_SCALE_OUT = 1;
    int JEUS_SCALE_IN = 2;
    int JEUS_SCALE_OUT = 3;

    void webServerScaleIn(String address, int port);

    void webServerScaleOut(String address, int port);

    void scaleIn(String containerUid);

    void scaleOut(String containerUid);
}
