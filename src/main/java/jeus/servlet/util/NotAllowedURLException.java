package jeus.servlet.util;

/**
 * Thrown when a request URL is refused by the engine's URL policy (for example a relative path when
 * {@code jeus.servlet.request.url.relativePathInURL} is {@code not_allowed}); carries the HTTP status to answer with.
 */
public class NotAllowedURLException extends RuntimeException {

    private final int status;

    /**
     * The status is stored as given; its range is not checked here.
     */
    public NotAllowedURLException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    /**
     * Returns the HTTP status code the request is answered with.
     */
    public int getStatus() {
        return status;
    }
}
