// Stand-in for the native code of the game (its C++ engine, not here): the native side of the calls that
// the Java code makes into it. Each call is written to the log under the engine's tag.
package engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

final class Engine {
    private Engine() {
    }

    static void call(String name, Object... args) {
        List<String> shown = new ArrayList<>();
        for (Object a : args) {
            shown.add(a instanceof byte[] ? ((byte[]) a).length + " bytes" : String.valueOf(a));
        }
        Log.i(Cocos2dxJavascriptJavaBridge.TAG, name + "(" + String.join(", ", shown) + ")");
    }
}
