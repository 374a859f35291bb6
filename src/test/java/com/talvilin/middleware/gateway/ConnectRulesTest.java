package com.talvilin.middleware.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.stubs.StandIns;
import com.talvilin.stubs.StandInTestBase;

import android.bluetooth.BluetoothDevice;

import java.util.List;

import org.junit.Test;

public class ConnectRulesTest extends StandInTestBase {

    @Test
    public void theBluetoothDeviceFormKeepsTheGatewayHost() throws Exception {
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        List<BluetoothDevice> devices = middleware.getAvailableDevices();
        assertEquals(reader.bluetoothAddress, devices.get(0).getAddress());
        MiddlewareState.stateDetail = null;
        middleware.connect(devices.get(0), StandIns.SOURCE_KEY, StandIns.PIN, "127.0.0.1");
        callbacks.await("onConnected", 10000);
        assertEquals("127.0.0.1", MiddlewareState.stateDetail);
        assertTrue(middleware.isConnected());
        middleware.disconnect();
        callbacks.await("onDisconnected", 10000);
    }

    @Test
    public void aHostWithASchemeOrAMissingKeyIsRefused() throws Exception {
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        assertThrows(MiddlewareException.class, () -> middleware.connect("BT", StandIns.SOURCE_KEY, StandIns.PIN, "https://x"));
        assertThrows(MiddlewareException.class, () -> middleware.connect("USB", null, StandIns.PIN, StandIns.HOST));
        assertThrows(MiddlewareException.class, () -> middleware.connect((BluetoothDevice) null, StandIns.SOURCE_KEY, StandIns.PIN));
        assertTrue(callbacks.events().isEmpty());
    }
}
