/*
 * Gson target for the react-to-area reply: a success flag, false when absent, and an error text
 * that stays null unless sent.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class ReactResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;


    public String getError() {
        return this.error;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
