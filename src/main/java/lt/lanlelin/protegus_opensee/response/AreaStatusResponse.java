/*
 * Gson target for one area's status reply. It holds the area's ids, name, current state and error
 * text, plus flags about PIN use, available buttons, alarm, reacting and a bound PGM. Missing
 * boolean keys read as false, missing int keys as 0, and missing object keys as null.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class AreaStatusResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("status")
    private String status;

    @SerializedName("name")
    private String name;

    /**
     * Boxed Integer, so a missing area_id gives null, and unboxing it into an int would throw
     * NullPointerException.
     */
    @SerializedName("area_id")
    private Integer areaId;

    /**
     * Also boxed, so it is null when system_id is absent.
     */
    @SerializedName("system_id")
    private Integer systemId;

    @SerializedName("ask_for_pin")
    private boolean askForPin;

    @SerializedName("no_stay_sleep_buttons")
    private boolean noStaySleepButtons;

    /**
     * Null unless the server sends an error text, so check it before use.
     */
    @SerializedName("error")
    private String error;

    @SerializedName("alarmed")
    private boolean alarmed;

    @SerializedName("can_react")
    private boolean canReact;

    @SerializedName("use_password")
    private boolean usePassword;

    /**
     * Declared int, not boolean, so the JSON must carry a number here, for example 0 or 1; a JSON
     * true or false makes Gson fail the whole parse.
     */
    @SerializedName("is_bound_to_pgm")
    private int boundToPgm;

    /**
     * Also an int that needs a numeric JSON value and defaults to 0 when absent.
     */
    @SerializedName("pgm_enabled")
    private int pgmEnabled;

    public Integer getAreaId() {
        return this.areaId;
    }

    public String getError() {
        return this.error;
    }

    public String getName() {
        return this.name;
    }

    public String getStatus() {
        return this.status;
    }

    public Integer getSystemId() {
        return this.systemId;
    }

    public boolean isAlarmed() {
        return this.alarmed;
    }

    public int getBoundToPgm() {
        return this.boundToPgm;
    }

    public boolean isAskForPin() {
        return this.askForPin;
    }

    public boolean isNoStaySleepButtons() {
        return this.noStaySleepButtons;
    }

    public int getPgmEnabled() {
        return this.pgmEnabled;
    }

    public boolean isCanReact() {
        return this.canReact;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public boolean isUsePassword() {
        return this.usePassword;
    }


}
