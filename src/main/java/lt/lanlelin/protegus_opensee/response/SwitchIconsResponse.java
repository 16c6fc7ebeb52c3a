/*
 * Gson target that pairs the switch numbers with icon data held as one String.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class SwitchIconsResponse {

    /**
     * Null, not an empty array, when the numbers key is absent.
     */
    @SerializedName("numbers")
    private int[] numbers;

    @SerializedName("icons")
    private String icons;

    public String getIcons() {
        return this.icons;
    }

    public int[] getNumbers() {
        return this.numbers;
    }

}
