package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's body (see README): the host's part, not a test, and it asserts nothing.
 * Robolectric stands in for the device; this launches the manifest's MAIN/LAUNCHER activity with
 * the launcher intent, lets the host bring up what the app starts and run the main looper, prints
 * the app's log and draws each screen shown to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppStart {
    @Test
    public void start() {
        Host host = new Host(true);
        host.launch();
        host.run(Long.getLong("start.millis", 20_000));
    }
}
