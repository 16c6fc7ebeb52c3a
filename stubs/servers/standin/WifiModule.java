/*
 * STAND-IN for the alarm system's Wi-Fi module, a device that can't be had here: a TCP server
 * speaking the module's line protocol. A request is "POST" and then "key=value" lines:
 * ssid-sw7i (home network name), ssid-sw7ih (that name in hex), ssid-sw7p (password) and
 * return-mac=1 store the settings and answer "MAC:<12 hex digits>"; return-status=1 answers
 * "Status:wifi=<0|1>,protegus=<0|1>": whether it has joined the home network and reached its
 * server.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts each connection on its own thread and reads lines until the peer closes; key=value lines
 * build up a request, and a "POST" line clears it. Settings are kept only when the hex field
 * equals the UTF-8 hex of the name, otherwise the answer is "ERR". save, status and reset are
 * synchronized on the module, since connection threads can run at the same time.
 */
public class WifiModule {

    private final ServerSocket serverSocket;
    public final String mac = "a1b2c3d4e5f6";
    public String homeSsid;
    public String homePassword;
    /** Whether the module reaches its server once it is on the home network. */
    public boolean reachesServer = true;
    /** Whether the settings answer carries the MAC. */
    public boolean answersMac = true;

    public WifiModule() throws IOException {
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "wifi-module");
        accept.setDaemon(true);
        accept.start();
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public synchronized void reset() {
        homeSsid = null;
        homePassword = null;
        reachesServer = true;
        answersMac = true;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            Map<String, String> request = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("POST")) {
                    request.clear();
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    request.put(line.substring(0, eq), line.substring(eq + 1));
                }
                if (line.equals("return-mac=1")) {
                    out.println(save(request));
                } else if (line.equals("return-status=1")) {
                    out.println(status());
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    private synchronized String save(Map<String, String> request) {
        String ssid = request.get("ssid-sw7i");
        StringBuilder hex = new StringBuilder();
        for (byte b : (ssid == null ? "" : ssid).getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        if (ssid == null || !hex.toString().equals(request.get("ssid-sw7ih"))) {
            return "ERR";
        }
        homeSsid = ssid;
        homePassword = request.get("ssid-sw7p");
        return answersMac ? "MAC:" + mac : "OK";
    }

    private synchronized String status() {
        boolean wifi = homeSsid != null;
        return "Status:wifi=" + (wifi ? 1 : 0) + ",protegus=" + (wifi && reachesServer ? 1 : 0);
    }
}
