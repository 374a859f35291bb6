package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.struct.UE_ERROR;
import com.talvilin.stubs.StandIns;
import com.talvilin.stubs.StandInTestBase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReaderJobsTest extends StandInTestBase {

    private UEMiddleware middleware;

    @Before
    public void forgetEarlierTests() throws Exception {
        // MiddlewareState is process-wide: start from no terminal config and no cached capabilities
        new UEMiddleware("MP200", context, callbacks, callbacks).clearCachedFiles();
    }

    @After
    public void disconnect() {
        if (middleware != null && middleware.isConnected()) {
            middleware.disconnect();
        }
    }

    private UEMiddleware connect(String link, TerminalConfig config) throws Exception {
        middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        if (config != null) {
            middleware.setTerminalConfig(config);
        }
        middleware.connect(link, StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
        return middleware;
    }

    private void download(String name, String content) throws Exception {
        Files.write(new File(gateway.downloads, name).toPath(), content.getBytes());
    }

    /** The files the middleware's built-in update manifest names (terminal configs, card selection). */
    public static void manifestFiles(File downloads) throws Exception {
        for (String name : new String[]{"glbl_allcvm_tc_20160721.CAP", "glbl_tipadj_tc_20160721.CAP",
                "CardSel_NO_20160721.CAP", "CardSel_YES_20160721.CAP"}) {
            Files.write(new File(downloads, name).toPath(), ("CAP " + name).getBytes());
        }
    }

    @Test
    public void connectOverBluetoothWritesTheConfigFilesThatDiffer() throws Exception {
        download("emv_config.xml", "<emv>stand-in</emv>");
        manifestFiles(gateway.downloads);
        TerminalConfig config = new TerminalConfig("MP200", true, false, false, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:55"));     // a bonded device that reports no name
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        connect("BT", config);
        assertEquals(1, middleware.getAvailableDevices().size());
        assertEquals("Connecting MP200 with BT", callbacks.await("onStatusChanged", 0).args[0]);
        assertEquals("MP200 reader is updating", callbacks.await("onStatusChanged", 0).args[0]);
        callbacks.await("onMerchantCapabilitiesReceived", 0);
        assertArrayEquals("<emv>stand-in</emv>".getBytes(), reader.files.get("emv_config.xml"));
        assertTrue(middleware.isConnected());
        assertSame(config, middleware.getTerminalConfig());
        assertArrayEquals("CAP CardSel_NO_20160721.CAP".getBytes(), reader.files.get("pub.CAP"));
    }

    @Test
    public void connectOverUsbWritesTheConfigFilesThatDiffer() throws Exception {
        download("UDOL_Config.txt", "UDOL 9F3704");
        reader.files.put("UDOL_Config.txt", "old".getBytes());
        download("emv_config.xml", "<emv>same</emv>");
        byte[] same = "<emv>same</emv>".getBytes();
        reader.files.put("emv_config.xml", same);
        manifestFiles(gateway.downloads);
        connect("USB", new TerminalConfig("MP200", true, false, false, true));
        assertArrayEquals("UDOL 9F3704".getBytes(), reader.files.get("UDOL_Config.txt"));
        assertSame(same, reader.files.get("emv_config.xml"));     // its MD5 matched: not written again
        assertArrayEquals("CAP CardSel_NO_20160721.CAP".getBytes(), reader.files.get("pub.CAP"));
    }

    @Test
    public void disconnectEndsEitherLink() throws Exception {
        connect("USB", null).disconnect();
        callbacks.await("onDisconnected", 5000);
        assertFalse(middleware.isConnected());
        connect("BT", null).disconnect();
        callbacks.await("onDisconnected", 15000);    // the socket's reader notices the closed link after a few seconds
        assertFalse(middleware.isConnected());
    }

    @Test
    public void constructionNeedsADeviceNameAndHoldsTheMp200() throws Exception {
        assertThrows(MiddlewareException.class, () -> new UEMiddleware(null, context, callbacks, callbacks));
        assertFalse(new UEMiddleware("MP300", context, callbacks, callbacks).hardReset());
        assertTrue(new UEMiddleware("MP200", context, callbacks, callbacks).hardReset());
        assertEquals(UE_ERROR.NOT_CONNECTED, callbacks.await("onError", 5000).args[0]);
    }

    @Test
    public void deviceInfoCarriesTheReadersSerialVersionsBatteryAndKsns() throws Exception {
        reader.swVersion = "16101202";
        reader.batteryLevel = 6;
        connect("USB", null).getDeviceInfo();
        @SuppressWarnings("unchecked")
        HashMap<String, String> info = (HashMap<String, String>) callbacks.await("onDeviceInfoReceived", 10000).args[0];
        assertEquals(reader.serial, info.get("serialNum"));
        assertEquals("16101202", info.get("swVersion"));
        assertEquals("6", info.get("batteryLevel"));
        assertEquals("FFFF9876543000000000", info.get("DUKPT"));
        assertEquals("FFFF9876543100000000", info.get("SRED"));
        assertEquals("FFFF9876543200000000", info.get("DUKPT_DEFAULT"));
        assertEquals("FFFF9876543300000000", info.get("DUKPT_MAC"));
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "deviceinfo.json").toPath())).contains(reader.serial));
    }

    @Test
    public void rebootTerminalRestartsTheReaderWithoutATransaction() throws Exception {
        manifestFiles(gateway.downloads);
        assertTrue(connect("BT", new TerminalConfig("MP200", true, false, false, true)).rebootTerminal());
        callbacks.await("onDisconnected", 15000);
    }

    @Test
    public void clearCachedFilesIsRefusedWhileConnectedAndWorksAfterDisconnect() throws Exception {
        manifestFiles(gateway.downloads);
        connect("USB", new TerminalConfig("MP200", true, false, false, false));
        File capabilities = new File(context.getFilesDir(), "merchconfig.json");
        middleware.clearCachedFiles();
        assertEquals(UE_ERROR.DEVICE_CONNECTED, callbacks.await("onError", 0).args[0]);
        assertTrue(capabilities.exists());
        middleware.disconnect();
        callbacks.await("onDisconnected", 5000);
        middleware.clearCachedFiles();
        assertFalse(capabilities.exists());
    }

    @Test
    public void cancelUpdateStopsTheUpdateAfterTheFileInProgress() throws Exception {
        download("emv_config.xml", "<emv/>");
        download("emvcl_config.xml", "<emvcl/>");
        boolean[] cancelled = {false};
        middleware = new UEMiddleware("MP200", context, (UEMiddlewareInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UEMiddlewareInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onProgressBarUpdateAvailable") && !cancelled[0]) {
                        cancelled[0] = true;
                        middleware.cancelUpdate();
                    }
                    return method.invoke(callbacks, args);
                }), callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
        assertEquals(1, reader.files.size());
    }

    @Test
    public void softwareVersionAndTheLogCarryTheMiddlewaresLines() throws Exception {
        List<String> lines = new ArrayList<>();
        middleware = new UEMiddleware("MP200", context, callbacks, new OnLog() {
            @Override public void onLogTrace(String line) { lines.add(line); }
            @Override public void onLog(String log) { }
        });
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
        assertEquals("2.3", middleware.getSoftware());
        assertTrue(lines.contains("Initializing USB connection.."));
        assertTrue(middleware.getLogStream().contains("Initializing USB connection.."));
        assertNotEquals(0, lines.size());
    }
}
