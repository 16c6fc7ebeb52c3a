/*
 * Builds one shared Retrofit client and exposes the ApiService implementation generated from it.
 * Its OkHttp stack attaches the stored bearer token to each request when there is one. The base
 * URL and HTTP client are fixed when the class first loads, but the token is looked up again on
 * every request. A newly stored token therefore applies to the next call without rebuilding
 * anything.
 */
package lt.lanlelin.protegus_opensee.api;

import java.io.IOException;

import lt.lanlelin.protegus_opensee.AppPreferences;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class ApiClient {


    /**
     * The base URL is read from preferences once, during static initialisation; a later change to
     * that preference does not reach this instance.
     */
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(AppPreferences.getInstance().getStoredString("api_base_url"))
            .client(createHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * Static fields initialise in textual order, so this must stay below retrofit; swapping them
     * would call create on a null Retrofit.
     */
    private static final ApiService apiService = retrofit.create(ApiService.class);

    public static ApiService getApiService(){
        return apiService;
    }

    private static OkHttpClient createHttpClient(){
        Interceptor auth_token = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Read per request rather than captured once, so a token stored or cleared at
                // runtime applies immediately.
                String token = AppPreferences.getInstance().getStoredString("angular_token");

                // An empty stored token sends the request without any Authorization header.
                if(!token.contentEquals("")){
                    // A stored token abc123 gives "Authorization: Bearer abc123". addHeader
                    // appends, so an Authorization header already on the request is kept alongside
                    // this one.
                    builder.addHeader("Authorization", "Bearer" + " " + token);
                }

                Request request = builder.build();
                return chain.proceed(request);
            }
        };

        OkHttpClient client = new OkHttpClient();
        // As an application interceptor it runs once per call. OkHttp keeps the header on a
        // redirect to the same host and drops it on a redirect to another.
        return client.newBuilder().addInterceptor(auth_token).build();
    }
}
