/*
 * Gson-mapped connection settings: a port, a token, an array of system ids and a free-form options
 * value. A missing port reads as 0, and missing object fields read as null.
 */
package lt.lanlelin.protegus_opensee.response;

import com.google.gson.annotations.SerializedName;

public class ConnectionConfig {

    @SerializedName("port")
    private int port;

    @SerializedName("token")
    private String token;

    /**
     * A missing key leaves this null, not an empty array.
     */
    @SerializedName("systemId")
    private int[] systemId;

    /**
     * Declared as Object, so Gson builds maps, lists, strings, booleans or Double values from
     * whatever JSON arrives; for example, 5 becomes 5.0.
     */
    @SerializedName("clientOptions")
    private Object clientOptions;

    public Object getClientOptions() {
        return this.clientOptions;
    }

    public int getPort() {
        return this.port;
    }

    public int[] getSystemId() {
        return this.systemId;
    }

    public String getToken() {
        return this.token;
    }


}
