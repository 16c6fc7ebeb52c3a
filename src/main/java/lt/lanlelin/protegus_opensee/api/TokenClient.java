/*
 * Builds a second, independent Retrofit client on the same stored base URL, with the same
 * bearer-token interceptor, and exposes only TokenService. It constructs its own OkHttpClient, so
 * its connection pool and dispatcher are separate from ApiClient's. The base URL is fixed at class
 * load, while the token is read again for every request.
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

public class TokenClient {

    /**
     * The base URL preference is read once, when the class first loads on the first use of
     * getTokenService.
     */
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(AppPreferences.getInstance().getStoredString("api_base_url"))
            .client(createHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * Must stay below retrofit because static fields initialise top to bottom.
     */
    private static final TokenService tokenService = retrofit.create(TokenService.class);

    public static TokenService getTokenService(){
        return tokenService;
    }

    private static OkHttpClient createHttpClient(){
        Interceptor auth_token = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Looked up at send time, so the header always reflects the currently stored
                // token.
                String token = AppPreferences.getInstance().getStoredString("angular_token");

                // With an empty stored token, no Authorization header is added and the request
                // goes out without one.
                if(!token.contentEquals("")){
                    // A stored token xyz gives the header value "Bearer xyz".
                    builder.addHeader("Authorization", "Bearer" + " " + token);
                }

                Request request = builder.build();
                return chain.proceed(request);
            }
        };

        OkHttpClient client = new OkHttpClient();
        // Added on the application chain, so a redirect to another host drops the header.
        return client.newBuilder().addInterceptor(auth_token).build();
    }

}
