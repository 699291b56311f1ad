// Stand-in for the game's C++ engine (not here): a Robolectric shadow that receives
// TcpClient's native calls and writes each to the log under the engine's tag; nativeRead takes
// the whole packet.
package engine;

import org.cocos2dx.util.TcpClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TcpClient.class)
public class ShadowTcpClient {
    @Implementation
    protected static void nativeConnected(int sid, boolean isSuccess) {
        Engine.call("nativeConnected", sid, isSuccess);
    }

    @Implementation
    protected static void nativeClose(int sid, byte code) {
        Engine.call("nativeClose", sid, code);
    }

    @Implementation
    protected static int nativeRead(int sid, byte[] data, int readlen) {
        Engine.call("nativeRead", sid, data, readlen);
        return readlen;
    }
}
