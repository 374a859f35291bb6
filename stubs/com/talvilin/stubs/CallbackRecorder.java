// Stands in for: the app that uses the middleware — it records every UEMiddlewareInterface callback
// (they come from the main looper or from the middleware's own threads) so a test can wait for one.
package com.talvilin.stubs;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CallbackRecorder implements UEMiddlewareInterface, OnLog {

    public static final class Event {
        public final String name;
        public final Object[] args;

        Event(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + java.util.Arrays.toString(args);
        }
    }

    private final List<Event> events = new ArrayList<>();
    private final Map<String, Integer> taken = new HashMap<>();

    /** Idles the main looper until the next not yet awaited callback of that name arrives; returns it. */
    public Event await(String name, long timeoutMs) {
        Event[] found = new Event[1];
        StandIns.waitFor(() -> (found[0] = next(name)) != null, timeoutMs, () -> name + " not called; got " + events());
        return found[0];
    }

    private synchronized Event next(String name) {
        int skip = taken.getOrDefault(name, 0);
        for (Event e : events) {
            if (e.name.equals(name) && skip-- == 0) {
                taken.merge(name, 1, Integer::sum);
                return e;
            }
        }
        return null;
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    private synchronized void record(String name, Object... args) {
        events.add(new Event(name, args));
    }

    @Override public void onConnected() { record("onConnected"); }
    @Override public void onDisconnected() { record("onDisconnected"); }
    @Override public void onTransactionComplete(UEMTransactionResult txn) { record("onTransactionComplete", txn); }
    @Override public void onDeviceInfoReceived(HashMap<String, String> data) { record("onDeviceInfoReceived", data); }
    @Override public void onError(UE_ERROR errType) { record("onError", errType); }
    @Override public void onStatusChanged(String statusText) { record("onStatusChanged", statusText); }
    @Override public void onSeePhoneNFC(HashMap<String, String> transInfo) { record("onSeePhoneNFC", transInfo); }
    @Override public void onPromptForPartialAuth(String authAmount, HashMap<String, String> data) { record("onPromptForPartialAuth", authAmount, data); }
    @Override public void onProgressBarUpdateAvailable(String title, String message, float progress) { record("onProgressBarUpdateAvailable", title, message, progress); }
    @Override public void onReceiptReceived(String receipt) { record("onReceiptReceived", receipt); }
    @Override public void onMerchantCapabilitiesReceived(JSONObject capabilities) { record("onMerchantCapabilitiesReceived", capabilities); }
    @Override public void onGatewayInfoReceived(JSONObject gatewayInfo) { record("onGatewayInfoReceived", gatewayInfo); }
    @Override public void onLogTrace(String tag) { }
    @Override public void onLog(String log) { }
}
