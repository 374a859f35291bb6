package com.talvilin.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talvilin.stubs.Card;
import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

/**
 * The host's part of the example, nothing more: Robolectric runs Android code only under its JUnit runner, so
 * main() runs one sandboxed "test" that starts the reader and gateway stand-ins, has the reader take the card
 * by the entry given (chip, swipe or tap), starts ExampleActivity and waits until it finishes.
 * Arguments: link (BT or USB), amount (left out: an empty amount), card entry. Exit code 0 when the Activity
 * finished with RESULT_OK.
 */
public final class ExampleLauncher {

    public static class Run extends StandInTestBase {
        @Test
        public void run() {
            String[] args = System.getProperty("example.args").split("\n", -1);
            String pan = "4111111111111111", expiry = "3012";
            reader.presentCard(args[2].equals("swipe") ? Card.swipe(pan, expiry)
                    : args[2].equals("tap") ? Card.tap(pan, expiry) : Card.chip(pan, expiry));
            Intent intent = new Intent(context, ExampleActivity.class).putExtra("link", args[0])
                    .putExtra("amount", args[1]).putExtra("key", StandIns.SOURCE_KEY).putExtra("pin", StandIns.PIN);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            StandIns.waitFor(activity::isFinishing, 60000);
            assertTrue("ExampleActivity did not finish with RESULT_OK", shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        }
    }

    public static void main(String[] args) {
        if (args.length == 2) {
            args = new String[] {args[0], "", args[1]};
        }
        if (args.length != 3 || !args[2].matches("chip|swipe|tap")) {
            System.err.println("arguments: BT|USB [amount] chip|swipe|tap");
            System.exit(2);
        }
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("example failed: " + failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);   // Robolectric leaves non-daemon threads behind
    }
}
