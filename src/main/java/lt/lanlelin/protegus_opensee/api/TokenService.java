/*
 * Declares the one call that sends a device token together with the previous one, with device type
 * and version fixed in the URL.
 */
package lt.lanlelin.protegus_opensee.api;

import lt.lanlelin.protegus_opensee.response.TokenUpdateResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TokenService {
    /**
     * Retrofit keeps the fixed query string and appends device_token and device_old_token after
     * it; a null value is left out.
     */
    @GET("v2/api/update-token?device_type=android&version=3")
    Call<TokenUpdateResponse> updateToken(@Query("device_token") String deviceToken, @Query("device_old_token")String deviceOldToken);
}
