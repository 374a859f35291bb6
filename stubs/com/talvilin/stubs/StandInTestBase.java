// Stands in for: nothing itself — the base class a job test extends to run against the reader stand-in and
// the gateway stand-in (Robolectric runner, the stand-in shadows, start before and stop after each test).
package com.talvilin.stubs;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderShadows.UsbManagerShadow.class, ReaderShadows.UsbConnectionShadow.class,
        ReaderShadows.BluetoothDeviceShadow.class, ReaderShadows.BluetoothSocketShadow.class})
public abstract class StandInTestBase {

    protected StandIns standIns;
    protected Mp200Reader reader;
    protected GatewayServer gateway;
    protected CallbackRecorder callbacks;
    protected Context context;

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIns = StandIns.start();
        reader = standIns.reader;
        gateway = standIns.gateway;
        callbacks = standIns.callbacks;
    }

    @After
    public void stopStandIns() {
        standIns.stop();
    }
}
