/*
 * Checked exception from bark calls; it either wraps a lower-level cause or carries the rejected
 * Response, whose error message becomes the exception message.
 */
package rocks.imsofa.ai.puppychatter;

public class BarkException extends Exception {

    private Response errorResponse = null;

    public BarkException(Response errorResponse) {
        super(errorResponse.getErrorMessage());
        this.errorResponse = errorResponse;
    }

    public BarkException(String message, Throwable cause) {
        super(message, cause);
    }

    public BarkException(Throwable cause) {
        super(cause);
    }

    public Response getErrorResponse() {
        return errorResponse;
    }
    
}
