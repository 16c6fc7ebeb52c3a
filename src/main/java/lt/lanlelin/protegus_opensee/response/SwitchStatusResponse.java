/*
 * Gson target for one switch's status reply: on and enabled flags, name, icon, PGM and system ids,
 * and an error text.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SwitchStatusResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Both on and enabled read as false when their keys are missing, so an error reply looks like
     * a switch that is off and disabled.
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
     * Boxed Integer ids: a missing pgm_id or system_id gives null, and unboxing it would throw
     * NullPointerException.
     */
    @SerializedName("pgm_id")
    private Integer pgmId;

    @SerializedName("system_id")
    private Integer systemId;

    /**
     * Null unless the server reports an error.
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
