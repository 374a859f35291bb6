package com.talvilin.middleware.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.ReaderJobsTest;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.stubs.StandIns;
import com.talvilin.stubs.StandInTestBase;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ConnectRulesTest extends StandInTestBase {

    @Test
    public void theBluetoothDeviceFormKeepsTheGatewayHost() throws Exception {
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        List<BluetoothDevice> devices = middleware.getAvailableDevices();
        // The reader is offered over Bluetooth at its own address as the first device.
        assertEquals(reader.bluetoothAddress, devices.get(0).getAddress());
        // With the stored host cleared, the gateway request can only go to the host passed to this
        // connect.
        MiddlewareState.reset();
        MiddlewareState.host = null;
        middleware.connect(devices.get(0), StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 10000);
        assertTrue(middleware.isConnected());
        middleware.getGatewayInfo();              // a gateway request goes to the host this connect was given
        assertEquals("Stand-in", ((JSONObject) callbacks.await("onGatewayInfoReceived", 10000).args[0]).getString("environment"));
        middleware.disconnect();
        callbacks.await("onDisconnected", 15000);
    }

    @Test
    public void anUnchangedTerminalConfigSkipsTheUpdateAndIsReadBackFromItsFile() throws Exception {
        MiddlewareState.reset();
        ReaderJobsTest.manifestFiles(gateway.downloads);
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, true, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 10000);
        // The saved config file can appear only after onConnected, so the test waits for it before
        // disconnecting.
        StandIns.waitFor(() -> new File(context.getFilesDir(), "userterminalconfig.json").exists(), 5000);
        middleware.disconnect();
        callbacks.await("onDisconnected", 5000);

        MiddlewareState.userTerminalConfig = null;       // as after a restart of the app
        // With the in-memory config cleared, getTerminalConfig reads the saved file back.
        assertEquals(new TerminalConfig("MP200", true, true, false, true).toJson().toString(),
                middleware.getTerminalConfig().toJson().toString());
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, true, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 10000);
        // The updating message is counted over both connects. It must come from the first connect
        // only, since the same config needs no second update.
        long updates = callbacks.events().stream().filter(e -> "MP200 reader is updating".equals(e.args.length > 0 ? e.args[0] : null)).count();
        assertEquals(1, updates);
        middleware.disconnect();
    }

    @Test
    public void anUpdateFileTheServerLacksCancelsTheUpdateAndStillConnects() throws Exception {
        MiddlewareState.reset();
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 10000);
        // No manifest files are placed for download here, so the update cannot fetch its files.
        // Nothing reaches the reader and no capabilities are cached, yet onConnected still
        // arrives.
        assertFalse(reader.files.containsKey("pub.CAP"));
        assertFalse(new File(context.getFilesDir(), "merchconfig.json").exists());
        middleware.disconnect();
    }

    @Test
    public void aHostWithASchemeOrAMissingKeyIsRefused() throws Exception {
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        // A host must be bare, without a scheme. A null key or a null Bluetooth device is refused
        // too.
        assertThrows(MiddlewareException.class, () -> middleware.connect("BT", StandIns.SOURCE_KEY, StandIns.PIN, "https://x"));
        assertThrows(MiddlewareException.class, () -> middleware.connect("USB", null, StandIns.PIN, StandIns.HOST));
        assertThrows(MiddlewareException.class, () -> middleware.connect((BluetoothDevice) null, StandIns.SOURCE_KEY, StandIns.PIN));
        // Refused arguments throw at the call and raise no callback.
        assertTrue(callbacks.events().isEmpty());
    }
}
