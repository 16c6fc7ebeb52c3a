/*
 * STAND-IN for Firebase Instance ID, which can't be had here. It issues this app instance's push
 * token: one random token per app process and sender, the same on every later call.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "/" + scope;
        if (!tokens.containsKey(key)) {
            // Tokens live only as long as this process here; Firebase keeps an instance's token
            // across restarts.
            tokens.put(key, authorizedEntity + ":" + UUID.randomUUID().toString().replace("-", ""));
        }
        return tokens.get(key);
    }
}
