// Stand-in for the form platform's base exception: the host shows its message to the user.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
