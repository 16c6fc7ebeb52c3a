/*
 * Gson target for the area list reply: a success flag, a login flag and the area data kept as one
 * String. Missing keys leave both flags false and areas null.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class AreaListResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("areas")
    private String areas;

    @SerializedName("isLoggedIn")
    private boolean loggedIn;

    public String getAreas() {
        return this.areas;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
