package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvilin.stubs.StandIns;
import com.talvilin.stubs.StandInTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ReaderJobsTest extends StandInTestBase {

    private UEMiddleware middleware;

    @After
    public void disconnect() {
        if (middleware != null && middleware.isConnected()) {
            middleware.disconnect();
        }
    }

    private UEMiddleware connect(String link) throws Exception {
        middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect(link, StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
        return middleware;
    }

    @Test
    public void connectOverBluetoothWritesTheConfigFilesThatDiffer() throws Exception {
        byte[] config = "<emv>stand-in</emv>".getBytes();
        Files.write(new File(gateway.downloads, "emv_config.xml").toPath(), config);
        connect("BT");
        assertEquals("Connecting MP200 with BT", callbacks.await("onStatusChanged", 0).args[0]);
        assertArrayEquals(config, reader.files.get("emv_config.xml"));
        assertTrue(middleware.isConnected());
    }

    @Test
    public void connectOverUsbWritesTheConfigFilesThatDiffer() throws Exception {
        byte[] config = "UDOL 9F3704".getBytes();
        Files.write(new File(gateway.downloads, "UDOL_Config.txt").toPath(), config);
        reader.files.put("UDOL_Config.txt", "old".getBytes());
        connect("USB");
        assertArrayEquals(config, reader.files.get("UDOL_Config.txt"));
    }
}
