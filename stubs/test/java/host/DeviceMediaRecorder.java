// Stand-in for the device's microphone and AMR encoder, not part of the app: a Robolectric shadow
// of MediaRecorder that, as a device does, fails to prepare when its output file can't be written
// (and is then unusable), fails to stop before it has a frame of audio, and writes an AMR file of
// silence for the time it recorded.
package host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] SILENT_FRAME = {0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private long startedAt;
    private boolean failed;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        if (failed) {
            throw new IllegalStateException("recorder in error state");
        }
        super.setOutputFile(path);
    }

    @Implementation
    @Override
    protected void prepare() {
        // Only a missing parent folder fails here, thrown as IllegalStateException around the
        // IOException; Android's prepare throws the IOException itself.
        File out = new File(getOutputPath());
        if (!out.getParentFile().isDirectory()) {
            failed = true;
            throw new IllegalStateException(new IOException("can't open " + out));
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = (SystemClock.uptimeMillis() - startedAt) / 20;
        if (frames == 0) {
            throw new RuntimeException("stop failed: no valid audio data");
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            for (long i = 0; i < frames; i++) out.write(SILENT_FRAME);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
