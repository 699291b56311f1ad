// What the engine stand-in was told, read back from the log for tests.
package engine;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

public final class EngineLog {
    private EngineLog() {
    }

    /** The messages to the engine that start with the prefix, e.g. "nativeRead(" or "evalString payCallback(". */
    public static List<String> calls(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            if (item.msg.startsWith(prefix)) out.add(item.msg);
        }
        return out;
    }

    /** The argument of the last script that called this JavaScript function, as JSON, or null. */
    public static JSONObject script(String function) {
        List<String> all = calls("evalString " + function + "(");
        if (all.isEmpty()) return null;
        String s = all.get(all.size() - 1);
        try {
            return new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
