// Stand-in for the form platform's business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message, null);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage(), null);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
