/*
 * Gson target holding only the token update's success flag, which is false when absent.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class TokenUpdateResponse {
    @SerializedName("success")
    private boolean success;


    public boolean isSuccess() {
        return this.success;
    }

}
