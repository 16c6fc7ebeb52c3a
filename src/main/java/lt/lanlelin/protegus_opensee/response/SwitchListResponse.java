/*
 * Gson target for the switch list reply: success and login flags plus the switch data as one
 * String.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SwitchListResponse {


    @SerializedName("success")
    private boolean success;

    /**
     * Held as plain String text; a JSON object or array under this key would make Gson reject the
     * reply.
     */
    @SerializedName("switches")
    private String switches;

    @SerializedName("isLoggedIn")
    private boolean loggedIn;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getSwitches() {
        return switches;
    }

    public boolean isSuccess() {
        return success;
    }


}
