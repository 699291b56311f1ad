// Stand-in for the game's C++ engine (not here): a Robolectric shadow that receives
// JsBridge's native call and writes it to the log under the engine's tag.
package engine;

import com.brasalia.mjq.lib.JsBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JsBridge.class)
public class ShadowJsBridge {
    @Implementation
    protected static void meixinLoginSuccJson(String json) {
        Engine.call("meixinLoginSuccJson", json);
    }
}
