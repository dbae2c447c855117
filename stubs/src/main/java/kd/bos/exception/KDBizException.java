/** Stand-in for the platform API (kd.bos): a business error that stops an operation. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
