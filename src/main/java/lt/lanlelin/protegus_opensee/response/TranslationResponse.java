/*
 * Gson target for the translation reply: a success flag and the translations.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class TranslationResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * All requested translations arrive in this one String field, not a map, and it is null when
     * the key is missing.
     */
    @SerializedName("translations")
    private String translations;

    public String getTranslations() {
        return this.translations;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
