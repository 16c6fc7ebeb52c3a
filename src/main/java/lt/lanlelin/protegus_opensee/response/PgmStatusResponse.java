/*
 * Gson target for a PGM status reply: on and enabled flags, name, icon, PGM and system ids, and an
 * error text.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class PgmStatusResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * on and enabled are separate flags, and each defaults to false when its key is missing, so a
     * reply without them reads as off and disabled.
     */
    @SerializedName("on")
    private boolean on;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    /**
     * pgm_id and system_id are boxed, so a missing key gives null instead of 0.
     */
    @SerializedName("pgm_id")
    private Integer pgmId;

    @SerializedName("system_id")
    private Integer systemId;

    /**
     * Null unless the server sends an error text.
     */
    @SerializedName("error")
    private String error;

    public String getError() {
        return this.error;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public Integer getPgmId() {
        return this.pgmId;
    }

    public Integer getSystemId() {
        return this.systemId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isOn() {
        return this.on;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
