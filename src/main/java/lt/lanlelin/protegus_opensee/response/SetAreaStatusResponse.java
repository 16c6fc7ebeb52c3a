/*
 * Gson target for the set-area-status reply: a success flag, the failed zones and an error text.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SetAreaStatusResponse {

   @SerializedName("success")
    private boolean success;

   /**
    * failed_zones is held as a single String, not a list, and is null when the reply omits it.
    */
   @SerializedName("failed_zones")
    private String failedZones;

   @SerializedName("error")
    private String error;


    public String getError() {
        return this.error;
    }

    public String getFailedZones() {
        return this.failedZones;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
