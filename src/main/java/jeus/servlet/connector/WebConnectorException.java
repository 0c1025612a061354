/*
 * Checked exception that the WebConnector constructors declare for setup failures, with the usual
 * message and cause constructors.
 */
package jeus.servlet.connector;

public class WebConnectorException extends Exception {

    public WebConnectorException() {
    }

    public WebConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebConnectorException(String message) {
        super(message);
    }

    public WebConnectorException(Throwable cause) {
        super(cause);
    }

}
