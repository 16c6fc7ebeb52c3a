/*
 * Declares the HTTP endpoints the app calls. Retrofit turns each into an unexecuted Call whose
 * JSON body Gson maps onto the matching response class. Paths without a leading slash resolve
 * under the configured base URL. Paths starting with a slash resolve from the host root and ignore
 * any path in the base URL. The caller decides whether to execute each Call synchronously or
 * enqueue it.
 */
package lt.lanlelin.protegus_opensee.api;

import java.util.Map;

import lt.lanlelin.protegus_opensee.response.AreaListResponse;
import lt.lanlelin.protegus_opensee.response.AreaStatusResponse;
import lt.lanlelin.protegus_opensee.response.BypassZonesResponse;
import lt.lanlelin.protegus_opensee.response.PgmStatusResponse;
import lt.lanlelin.protegus_opensee.response.PgmUpdateResponse;
import lt.lanlelin.protegus_opensee.response.ReactResponse;
import lt.lanlelin.protegus_opensee.response.SetAreaStatusResponse;
import lt.lanlelin.protegus_opensee.response.SetIdResponse;
import lt.lanlelin.protegus_opensee.response.SwitchIconsResponse;
import lt.lanlelin.protegus_opensee.response.SwitchListResponse;
import lt.lanlelin.protegus_opensee.response.SwitchStatusResponse;
import lt.lanlelin.protegus_opensee.response.SyncShortcutsResponse;
import lt.lanlelin.protegus_opensee.response.TranslationResponse;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @GET("v2/api/get-switch-pgm-list")
    Call<SwitchListResponse>getSwitchPgmList();

    /**
     * This call mixes query parameters with a form-encoded body: bypass_area_id and pin_bypass go
     * in the query string, and the map entries are sent as form fields. encoded = true inserts the
     * id into the path without further escaping.
     */
    @FormUrlEncoded
    @POST("system/view/{systemObj}/area/bypass-zones")
    Call<BypassZonesResponse> bypassZones(@Path(encoded = true, value = "systemObj")Integer id,
                                          @Query("bypass_area_id") Integer appId,
                                          @Query("pin_bypass") String pin,
                                          @FieldMap Map<String,String> fields);

    /**
     * Retrofit leaves null query values out of the URL, so a null id sends the request with no
     * pgm_id parameter at all.
     */
    @GET("v2/api/get-pgm-status")
    Call<PgmStatusResponse>getPgmStatus(@Query("pgm_id") String id);

    /**
     * Both ids are substituted into the path as-is. With no body parameter, the POST goes out with
     * an empty body.
     */
    @POST("system/view/{systemObj}/react/{areaObj}")
    Call<ReactResponse> reactToArea(@Path(encoded = true, value = "systemObj")Integer id, @Path(encoded = true, value = "areaObj")Integer area);

    /**
     * The leading slash makes this resolve from the host root, not under the base URL's path.
     */
    @GET("/api/get-area-status")
    Call<AreaStatusResponse> getAreaStatus(@Query("area_id") String id);

    /**
     * This GET carries the PIN and the new state in the query string, so both become part of the
     * request URL.
     */
    @GET("/api/set-area-status")
    Call<SetAreaStatusResponse>setAreaStatus(@Query("area_id") String id, @Query("pin") String pin, @Query("new_state")String status );

    /**
     * Unlike the other PGM calls, this one takes the system id as a String path segment and sends
     * the output id and state as integer query values.
     */
    @POST("v2/api/system/view/{systemObj}/pgm/status")
    Call<PgmUpdateResponse> updatePgmStatus(@Path(encoded = true, value = "systemObj")String id, @Query("id") Integer pgm, @Query("state") Integer status);

    /**
     * Each array element becomes its own repeated parameter; for example {3, 7} yields numbers[]
     * twice, once with 3 and once with 7.
     */
    @GET("v2/api/get-switch-icons")
    Call<SwitchIconsResponse> getSwitchIcons(@Query("numbers[]") int[] numbers);

    /**
     * Each shortcut becomes a repeated shortcuts[] entry, followed by a single device_id value.
     */
    @GET("/api/sync-shortcuts")
    Call<SyncShortcutsResponse> syncShortcuts(@Query("shortcuts[]") String[] shortcuts, @Query("device_id") String deviceToken);

    @GET("v2/api/get-switch-status")
    Call<SwitchStatusResponse> getSwitchStatus(@Query("item_id") String id);

    /**
     * A null or empty parameters array adds no parameters[] entries, so only device_id is sent.
     */
    @GET("api/set-id")
    Call<SetIdResponse>setId(@Query("device_id")String deviceId,@Query("parameters[]") String[] parameters);

    /**
     * Repeated key[] parameters, one per requested key.
     */
    @GET("api/get-translation")
    Call<TranslationResponse> getTranslation(@Query("key[]") String[] keys);

    /**
     * Resolves from the host root because of the leading slash.
     */
    @GET("/api/get-area-list")
    Call<AreaListResponse> getAreaList();
}
