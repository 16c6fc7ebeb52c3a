/*
 * Drives the hosted web app inside a WebView. Before navigations load, it inspects them and may
 * rewrite the URL (register, profile edit), start or end a Google sign-in, or call DeviceSetup for
 * shortcuts and user deletion. It moves the panel's non-mobile hosts to the mobile host, and it
 * reloads a failing URL once for selected network errors. After every finished page it drops the
 * live socket and asks the page for socket parameters through window.jsi. connectSocket then opens
 * a Socket.IO connection and forwards each channel event into page JavaScript through callJs, with
 * socket and socketConnected as the shared state.
 */
package lt.lanlelin.protegus_opensee.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.response.ApiResult;
import lt.lanlelin.protegus_opensee.response.ConnectionConfig;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebViewClient extends WebViewClient {

    /**
     * callJs casts this to MainActivity, and startGoogleSignIn casts listener to
     * MainActivityFragment, so both must be of those types for those methods to work.
     */
    private Context context;
    private PageListener listener;
    /**
     * Reset by onPageStarted; while true, onPageFinished skips the cookie sync and the listener
     * callback.
     */
    private boolean cookieSyncSkipped = false;

    /** The URL last loaded again after a failed load; each failing URL is retried once. */
    private String retriedUrl = null;

    private Socket socket;
    /**
     * Written by the socket's connect and disconnect listeners and by disconnectSocket;
     * shouldOverrideUrlLoading reads it to decide whether to drop the socket.
     */
    private boolean socketConnected = false;

    public AppWebViewClient(Context context, PageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        // The outcome of the sign-out is not acted on.
        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        //Nieko nedarom
                    }
                });
    }

    private void requestSocketParams(WebView webView) {
        // The script calls back only when the page defines getSocketParams as a function, so pages
        // without it never trigger a socket connection.
        webView.loadUrl("javascript:(function() { if (typeof getSocketParams !== 'undefined' && typeof getSocketParams === 'function') {window.jsi.onSocketParamsGot(getSocketParams());}})()");
    }

    private boolean isGoogleSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * The result reaches the fragment's onActivityResult under the request code chosen below; a
     * backend other than "php" or "angular" starts nothing.
     */
    public void startGoogleSignIn(String backend) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();

        // request codes: 100 for the PHP backend, 101 for the Angular backend
        if (backend.contentEquals("php")) {
            ((MainActivityFragment) listener).startActivityForResult(signInIntent, 100);
        } else if (backend.contentEquals("angular")) {
            ((MainActivityFragment) listener).startActivityForResult(signInIntent, 101);
        }
    }

    /**
     * Each entry of args is a one-letter type tag followed by its text. "s" becomes a JSON-quoted
     * string literal, while "o", "n" and "b" are pasted in as raw JavaScript, and empty entries
     * are dropped. For example, function "f" with {"sHi", "n3"} loads javascript: f("Hi",3);.
     */
    public void callJs(WebView webView, String function, String[] args) {

        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                StringBuilder sb = new StringBuilder();
                sb.append("javascript: ");
                sb.append(function);
                sb.append("(");
                boolean firstArg = true;
                for (String s : args) {
                    if (s.isEmpty()) {
                        continue;
                    }

                    if (!firstArg) {
                        sb.append(",");
                    }

                    if (s.startsWith("s")) {
                        // JSONObject.quote adds the surrounding quotes and escapes quotes and
                        // backslashes, so the text can't end the literal early.
                        sb.append(JSONObject.quote(s.substring(1)));
                    } else if (s.startsWith("o")) {
                        sb.append(s.substring(1));
                    } else if (s.startsWith("n")) {
                        sb.append(s.substring(1));
                    } else if (s.startsWith("b")) {
                        sb.append(s.substring(1));
                    }

                    firstArg = false;
                }
                sb.append(");");

                webView.loadUrl(sb.toString());
            }
        });
    }

    public void connectSocket(WebView webView, final ConnectionConfig conf) throws MalformedURLException, URISyntaxException {

        // Any earlier socket is disconnected first. Its listeners stay on that old object, and the
        // field is replaced below.
        disconnectSocket();

        // The host comes from the stored "status_server_host" preference, with the config's port
        // appended, and the token is sent as the connection query.
        String hostName = AppPreferences.getInstance().getStoredString("status_server_host");
        hostName = hostName + ":" + conf.getPort();

        IO.Options options = new IO.Options();
        options.query = "token=" + conf.getToken();
        socket = IO.socket(hostName, options);

        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = true;
                // Runs on every (re)connect, so the server is sent the client options again after
                // each reconnection.
                socket.emit("client-options", new Gson().toJson(conf.getClientOptions()));
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = false;
            }
        });

        int[] systemIds = new int[0];
        boolean hasUser = false;
        int userId = 0;
        int version = 0;

        // The client options are turned into JSON by Gson and read back with org.json to get
        // "systems", "version" and "user".
        String clientOptionsString = new Gson().toJson(conf.getClientOptions());
        JSONObject optionsObject = null;
        JSONArray systemIdsArray = null;
        try {
            optionsObject = new JSONObject(clientOptionsString);
            systemIdsArray = optionsObject.optJSONArray("systems");
            version = optionsObject.optInt("version", 0);
            // The version is resolved from what the options hold. {"systems":[5,7]} gives version
            // 1 with ids {5,7}. No systems with version 2 stays at 2. No systems with version 3
            // falls to 0, which uses the config's own system ids.
            if (systemIdsArray == null) {
                // Version 2 channels name no system, so only the older versions need the config's.
                if (version != 2) {
                    version = 0;
                }
            } else {
                if (version == 0) {
                    version = 1;
                }
                systemIds = new int[systemIdsArray.length()];
                for (int i = 0; i < systemIdsArray.length(); i++) {
                    systemIds[i] = systemIdsArray.getInt(i);
                }
            }

            try {
                // getInt throws when "user" is missing or not numeric; the catch then leaves
                // hasUser false, so no user channel is subscribed.
                userId = optionsObject.getInt("user");
                hasUser = true;
            } catch (JSONException e) {
                // no user id, so no user channel
                userId = 0;
            }
        } catch (JSONException e) {
            // Options that can't be parsed fall back to version 0 and the config's system ids.
            version = 0;
        }

        if (version == 0) {
            systemIds = conf.getSystemId();
        }

        if (version == 0 || version == 1) {
            // conf.getSystemId() may give null, in which case no per-system channels are
            // subscribed.
            if (systemIds != null) {
                for (int systemId : systemIds) {
                    // Per-system channels carry the id as a suffix; system 5 listens on
                    // "auto-reload-channel:5". Each event's arguments go to the page as a JSON
                    // array through the raw "o" tag.
                    socket.on("auto-reload-channel:" + systemId, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            String json = new Gson().toJson(args);
                            callJs(webView, "window.statusJsi.onArea", new String[]{"o" + json});
                        }
                    });

                    socket.on("system-status-reload:" + systemId, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            String json = new Gson().toJson(args);
                            callJs(webView, "window.statusJsi.onSystem", new String[]{"o" + json});
                        }
                    });

                    socket.on("pgm-channel:" + systemId, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            String json = new Gson().toJson(args);
                            callJs(webView, "window.statusJsi.onPgm", new String[]{"o" + json});
                        }
                    });
                }
            }
        } else if (version == 2) {
            // Version 2 channels have no system suffix and add the events and user-access
            // channels.
            socket.on("auto-reload-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onArea", new String[]{"o" + json});
                }
            });

            socket.on("system-status-reload", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onSystem", new String[]{"o" + json});
                }
            });

            socket.on("pgm-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onPgm", new String[]{"o" + json});
                }
            });

            socket.on("events-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onEvent", new String[]{"o" + json});
                }
            });

            socket.on("user-access-control", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onUserAccess", new String[]{"o" + json});
                }
            });
        }

        if (hasUser) {
            // The user channel is subscribed for any version whenever the options hold a numeric
            // "user".
            socket.on("user-system:" + userId, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String json = new Gson().toJson(args);
                    callJs(webView, "window.statusJsi.onUserSystemEvent", new String[]{"o" + json});
                }
            });
        }

        if (!socketConnected) {
            socket.connect();
        }
    }

    public void disconnectSocket() {
        // A socket still connecting is closed too.
        if (socket != null) {
            socketConnected = false;
            socket.disconnect();
        }
    }

    public void setupBackButton(WebView webView) {
        // The page reports its back target through window.jsi.setBackButtonUrl. A page with
        // window.backJsi gets the "#func:" handler. Otherwise every .btn whose data-handlers is
        // "back" reports its href, so the last such button wins. With neither, "close" is
        // reported.
        webView.loadUrl("javascript: \n" +
                "var found = false;\n" +
                "if ( window.backJsi != null ) { \n" +
                "found = true; \n" +
                "window.jsi.setBackButtonUrl('#func:window.backJsi.doBack;'); \n" +
                "} \n" +
                "if ( !found ) { \n" +
                "var elements = document.getElementsByClassName('btn'); \n" +
                "for (i = 0; i<elements.length; i++) {\n" +
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n" +
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n" +
                "found = true;\n" +
                "}\n" +
                "}\n" +
                "} \n" +
                "if (!found) {\n" +
                "window.jsi.setBackButtonUrl('close');\n" +
                "}");
    }

    public void onVisibilityChanged(boolean visible) {
        //Nieko nenaudojam
    }

    @Override
    public void onPageFinished(WebView webView, String s) {
        // The socket lives for one page: it is dropped here, and requestSocketParams lets the new
        // page ask for a fresh connection.
        disconnectSocket();
        requestSocketParams(webView);
        if (!cookieSyncSkipped) {
            CookieSyncManager.getInstance().sync();
            listener.onPageFinished(s);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
        // Lower case is used only for matching; the (?i) replaceAll works on the original URL, so
        // the rest of it keeps its case.
        String url = s.toLowerCase(Locale.ENGLISH);

        if (url.contains("https://securitywebapp-panel.example/")) {
            url = s.replaceAll("(?i)https://securitywebapp-panel\\.example/", "https://m.securitywebapp-panel.example/");
            // The current load is stopped and the mobile URL loaded. Returning skips
            // listener.onPageStarted for the abandoned URL, and the new load reports its own
            // start.
            webView.stopLoading();
            webView.loadUrl(url);
            return;
        }

        if (url.contains("https://www.securitywebapp-panel.example/")) {
            url = s.replaceAll("(?i)https://www\\.securitywebapp-panel\\.example/", "https://m.securitywebapp-panel.example/");
            webView.stopLoading();
            webView.loadUrl(url);
            return;
        }

        cookieSyncSkipped = false;

        listener.onPageStarted(s);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The platform's default implementation forwards main-frame errors to the four-argument
        // overload below, where retries happen; this overload only logs and filters.
        super.onReceivedError(view, request, error);

        if (request != null && request.getUrl().getPath() != null) {
            Log.d("CommonWebViewClient", "onReceivedError() Klaida ivyko adresui: " + request.getUrl().getPath());
        }

        if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_CACHE_MISS")) {
            return;
        }

        if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {

            return;
        }

        if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_SSL_PROTOCOL_ERROR")) {

        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Cache misses are ignored and never retried.
        if (description != null && description.contains("net::ERR_CACHE_MISS")) {
            return;
        }

        // A URL already retried once is not reloaded again until a new navigation clears
        // retriedUrl.
        if (failingUrl.equals(retriedUrl)) {
            return;
        }

        if (description != null && description.contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
            // retriedUrl is recorded before the reload, so a second failure of the same URL stops
            // at the check above.
            retriedUrl = failingUrl;
            view.loadUrl(failingUrl);
            return;
        }

        if (description != null && description.contains("net::ERR_SSL_PROTOCOL_ERROR")) {
            retriedUrl = failingUrl;
            view.loadUrl(failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String s) {
        if (socketConnected) {
            // Leaving the page drops its socket, whether or not the page finishes.
            disconnectSocket();
        }
        // A new navigation may retry a failing URL again.
        retriedUrl = null;

        // Lower case only to match; what is loaded or handed on keeps the page's case.
        String url = s.toLowerCase(Locale.ENGLISH);

        // The first pass appends the device type and cancels the original load, so "/register"
        // becomes "/register?device_type=android". The second pass already has it and goes on to
        // the checks below.
        if (url.contains("/register")) {
            if (!url.contains("?device_type=android")) {
                webView.loadUrl(s.concat("?device_type=android"));
                return true;
            }
        }

        // Returning true cancels the page load, and the native sign-in flow replaces it.
        if (url.contains("/login/google")) {
            startGoogleSignIn("php");
            return true;
        }

        // Local Google sign-out happens alongside the page's own logout, which still loads because
        // the method returns false.
        if (url.contains("/logout")) {
            signOutGoogle();
            return false;
        }

        if (url.contains("/user/delete/")) {
            signOutGoogle();
            DeviceSetup deviceSetup = new DeviceSetup(context);
            deviceSetup.deleteUser(s);

            return false;
        }

        if (url.contains("/profile/confirm-delete")) {
            signOutGoogle();

            return false;
        }

        // The first pass adds the shortcut through DeviceSetup and reloads with the result, for
        // example "&shortcut_id=42" when the result message is 42, or "&shortcut_id=0" on failure.
        // The reloaded URL contains "shortcut_id=", so it loads normally.
        if (url.contains("/shortcut/add")) {
            if (url.contains("shortcut_id=")) {
                return false;
            }

            DeviceSetup deviceSetup = new DeviceSetup(context);
            ApiResult result = deviceSetup.addShortcut(s);

            if (result.isSuccess()) {
                webView.loadUrl(s.concat("&shortcut_id=" + result.getMessage()));
            } else {
                webView.loadUrl(s.concat("&shortcut_id=0"));
            }

            return true;
        }

        if (url.contains("/shortcut/remove")) {
            DeviceSetup deviceSetup = new DeviceSetup(context);
            deviceSetup.removeShortcut(s);
            return false;
        }

        if (url.contains("/shortcut/update")) {
            DeviceSetup deviceSetup = new DeviceSetup(context);
            deviceSetup.updateShortcut("", false, false, "", "", "", 0);

            return false;
        }

        // The page is told whether a Google account is signed in on the device. A URL without
        // "google_linked" gets "?google_linked=1" or "?google_linked=0" appended once; the marked
        // URL then loads as is.
        if (url.contains("/profile/edit")) {
            if (isGoogleSignedIn()) {
                if (url.contains("google_linked")) {
                    return false;
                }
                webView.loadUrl(s.concat("?google_linked=1"));
                return true;
            } else {
                if (url.contains("google_linked")) {
                    return false;
                }
                webView.loadUrl(s.concat("?google_linked=0"));
                return true;
            }
        }

        if (url.contains("/unlink/google/completed")) {
            // After unlinking, the local Google session is also ended, and the page load continues
            // through the return false below.
            if (isGoogleSignedIn()) {
                signOutGoogle();
            }
        }

        return false;
    }

    /**
     * Told of each page start and finish; onPageFinished is not called while cookieSyncSkipped is
     * set.
     */
    public interface PageListener {
        public void onPageFinished(String url);
        public void onPageStarted(String url);
    }
}
