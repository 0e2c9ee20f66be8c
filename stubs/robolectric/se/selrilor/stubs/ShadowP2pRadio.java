// Stand-in for the Wi-Fi P2P radio of a phone, as a Robolectric shadow of WifiP2pManager that
// extends Robolectric's own (registered in src/test/resources/robolectric.properties, so the tests
// and the example get it). Each channel is one phone with its own device address. A phone is in
// range of the others while it discovers; the phone that connects becomes the group owner at
// 127.0.0.1. Actions answer success and send the broadcasts a device sends, but local services
// can't be set while Wi-Fi is off; a DNS-SD service added on one channel is what discoverServices
// reports, with its TXT record, on the others.
// In one process only the phone whose probe starts first listens on the card port (8988): its
// receiver is the first to handle the group.
package se.selrilor.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {

    private static class Phone {
        final Context context;
        final WifiP2pDevice device = new WifiP2pDevice();
        boolean discovering;
        Phone groupPeer;
        Map<String, String> txtRecord;
        WifiP2pManager.DnsSdTxtRecordListener txtListener;

        Phone(Context context, int number) {
            this.context = context;
            device.deviceAddress = String.format("02:00:00:00:00:%02x", number);
            device.deviceName = "Phone " + number;
            device.status = WifiP2pDevice.AVAILABLE;
        }
    }

    private static final Map<Channel, Phone> phones = new LinkedHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    @Resetter
    public static void resetRadio() {
        phones.clear();
    }

    @Implementation
    @Override
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        Channel channel = super.initialize(context, looper, listener);
        phones.put(channel, new Phone(context, phones.size() + 1));
        setConnectionInfo(channel, new WifiP2pInfo());
        // The P2P state is sticky, as on a device: a receiver registered later still gets it.
        WifiManager wifi = context.getSystemService(WifiManager.class);
        context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, wifi != null && wifi.isWifiEnabled()
                ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        return channel;
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        Phone phone = phones.get(channel);
        phone.discovering = true;
        succeed(listener);
        broadcast(phone, new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        broadcast(phone, new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        Phone phone = phones.get(channel);
        phone.discovering = false;
        succeed(listener);
        broadcast(phone, new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
    }

    @Implementation
    protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        // A peer is any other phone that is discovering, whether or not this one is; a device
        // lists only peers its own discovery found.
        for (Phone other : inRange(channel)) devices.add(other.device);
        // Listeners here run on the main looper, not on the looper passed to initialize as on a
        // device.
        main.post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(devices)));
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel,
            WifiP2pManager.DnsSdServiceResponseListener serviceListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // The service response listener is ignored, so onDnsSdServiceAvailable never fires here,
        // unlike on a device.
        phones.get(channel).txtListener = txtListener;
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo service, ActionListener listener) {
        if (disabled(channel, listener)) return;
        // The record replaces any earlier one, whereas a device keeps every local service added.
        phones.get(channel).txtRecord = txtRecordOf(service);
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        if (disabled(channel, listener)) return;
        phones.get(channel).txtRecord = null;
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        // The request is ignored: discoverServices answers with or without requests here, where a
        // device fails with NO_SERVICE_REQUESTS.
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        Phone phone = phones.get(channel);
        succeed(listener);
        for (Phone other : inRange(channel)) {
            Map<String, String> txt = other.txtRecord;
            if (txt != null && phone.txtListener != null) {
                // The full domain name is passed as null here; a device passes the service's full
                // domain name.
                main.post(() -> phone.txtListener.onDnsSdTxtRecordAvailable(null, txt, other.device));
            }
        }
    }

    @Implementation
    @Override
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        Phone phone = phones.get(channel);
        Phone client = null;
        for (Phone other : inRange(channel)) {
            if (other.device.deviceAddress.equals(config.deviceAddress)) client = other;
        }
        if (client == null) {
            main.post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        succeed(listener);
        phone.groupPeer = client;
        client.groupPeer = phone;
        setConnectionInfo(channel, groupInfo(true));
        setConnectionInfo(channelOf(client), groupInfo(false));
        // On a device both phones get this broadcast, carrying the P2P info, network info and
        // group extras; here only the caller gets it, and without extras.
        broadcast(phone, new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    @Override
    protected void removeGroup(Channel channel, ActionListener listener) {
        Phone phone = phones.get(channel);
        if (phone.groupPeer == null) {
            main.post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        setConnectionInfo(channelOf(phone.groupPeer), new WifiP2pInfo());
        setConnectionInfo(channel, new WifiP2pInfo());
        phone.groupPeer.groupPeer = null;
        phone.groupPeer = null;
        succeed(listener);
        // As in connect, the peer gets no broadcast and the intent carries no extras.
        broadcast(phone, new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    private static WifiP2pInfo groupInfo(boolean isOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    private static ArrayList<Phone> inRange(Channel channel) {
        ArrayList<Phone> found = new ArrayList<>();
        for (Map.Entry<Channel, Phone> entry : phones.entrySet()) {
            if (entry.getKey() != channel && entry.getValue().discovering) found.add(entry.getValue());
        }
        return found;
    }

    private static Channel channelOf(Phone phone) {
        for (Map.Entry<Channel, Phone> entry : phones.entrySet()) {
            if (entry.getValue() == phone) return entry.getKey();
        }
        throw new IllegalStateException("unknown phone");
    }

    /** Fails the action as busy while the phone's Wi-Fi, and so its P2P radio, is off. */
    private static boolean disabled(Channel channel, ActionListener listener) {
        WifiManager wifi = phones.get(channel).context.getSystemService(WifiManager.class);
        if (wifi == null || wifi.isWifiEnabled()) return false;
        if (listener != null) main.post(() -> listener.onFailure(WifiP2pManager.BUSY));
        return true;
    }

    private static void succeed(ActionListener listener) {
        if (listener != null) main.post(listener::onSuccess);
    }

    private static void broadcast(Phone phone, Intent intent) {
        main.post(() -> phone.context.sendBroadcast(intent));
    }

    /** The key=value pairs of the service's DNS-SD TXT record, as the supplicant would get them. */
    private static Map<String, String> txtRecordOf(WifiP2pServiceInfo service) {
        Map<String, String> txt = new HashMap<>();
        for (String query : service.getSupplicantQueryList()) {
            // "bonjour <request hex> <record hex>"; the request ends in the DNS type and a version.
            String[] parts = query.split(" ");
            if (parts.length != 3 || !parts[1].endsWith("001001")) continue;
            byte[] data = new byte[parts[2].length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
            }
            for (int at = 0; at < data.length; at += 1 + (data[at] & 0xff)) {
                String entry = new String(data, at + 1, data[at] & 0xff, StandardCharsets.UTF_8);
                int equals = entry.indexOf('=');
                if (equals > 0) txt.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
        }
        return txt;
    }
}
