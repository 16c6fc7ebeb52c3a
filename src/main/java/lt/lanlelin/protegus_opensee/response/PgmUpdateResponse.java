/*
 * Gson target for the PGM update reply: a success flag, nested error strings and the updated PGM
 * as an untyped value.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class PgmUpdateResponse {

    @SerializedName("success")
    private boolean success;
    /**
     * Nested string arrays; for example [["bad state"]] parses to one inner array holding one
     * message. Null when the key is absent.
     */
    @SerializedName("errors")
    private String[][] errors;
    /**
     * Typed as Object, so Gson yields a map for a JSON object and Double for numbers.
     */
    @SerializedName("pgm")
    private Object pgm;


    public String[][] getErrors() {
        return this.errors;
    }

    public Object getPgm() {
        return this.pgm;
    }

    public boolean isSuccess() {
        return this.success;
    }

}
