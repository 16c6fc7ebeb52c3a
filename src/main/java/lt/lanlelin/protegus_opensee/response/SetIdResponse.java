/*
 * Gson target holding only the set-id reply's success flag, which is false when the key is
 * missing.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SetIdResponse {

   @SerializedName("success")
    private boolean success;


    public boolean isSuccess() {
        return this.success;
    }

}
