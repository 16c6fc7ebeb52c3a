/*
 * Gson target for the shortcut sync reply: a success flag and the deletable entries.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SyncShortcutsResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Array of strings from the deletable key; null when the key is missing, so check it before
     * iterating.
     */
    @SerializedName("deletable")
    private String[] deletable;

    public String[] getDeletable() {
        return this.deletable;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
