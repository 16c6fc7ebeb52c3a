/*
 * Holds a success flag and a message, both set once through the constructor and never changed
 * afterwards; the message is whatever the caller passed, null included.
 */
package lt.lanlelin.protegus_opensee.response;

public class ApiResult {

    private final boolean success;
    private final String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    public boolean isSuccess(){ return this.success; }

}
