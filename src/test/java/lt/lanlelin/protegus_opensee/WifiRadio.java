/*
 * Extends Robolectric's Wi-Fi manager shadow so that enabling a saved network with a connect
 * request makes it the current connection at once. A test can also set it to make Android refuse
 * the networks the app adds.
 */
package lt.lanlelin.protegus_opensee;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's Wi-Fi, with the radio joining a network the app enables, as a phone does; here it
 * is on it at once.
 */
@Implements(WifiManager.class)
public class WifiRadio extends ShadowWifiManager {

    /** Whether Android refuses the networks the app adds. */
    public boolean refusesNetworks = false;

    @Implementation
    @Override
    protected int addNetwork(WifiConfiguration config) {
        // -1 is the id WifiManager.addNetwork gives when adding fails, so a refusal looks like a
        // real failed add.
        return refusesNetworks ? -1 : super.addNetwork(config);
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        for (WifiConfiguration network : getConfiguredNetworks()) {
            if (enabled && attemptConnect && network.networkId == netId) {
                // Saved SSIDs carry surrounding quotes. They are stripped here because WifiInfo
                // reports the name quoted again, as "\"Home\"" in WifiTest shows.
                join(network.SSID.replace("\"", ""));
            }
        }
        return enabled;
    }

    public void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        setConnectionInfo(info);
    }
}
