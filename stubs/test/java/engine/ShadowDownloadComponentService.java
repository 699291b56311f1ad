// Stand-in for libapplypatch (native code that can't be had): a Robolectric shadow of
// DownloadComponentService's native upgradeByPatch, which applies a bsdiff patch to the original
// through jbsdiff, checking the original's and the result's MD5 against the ones it is given.
package engine;

import com.galtenor.open.DownloadComponentService;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DownloadComponentService.class)
public class ShadowDownloadComponentService {
    @Implementation
    protected boolean upgradeByPatch(String oldApk, String omd5, String newApk, String nmd5, String patchPath, int mode) {
        Engine.call("upgradeByPatch", oldApk, newApk, patchPath, mode);
        try {
            byte[] old = Files.readAllBytes(new File(oldApk).toPath());
            if (!md5(old).equalsIgnoreCase(omd5)) return false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Patch.patch(old, Files.readAllBytes(new File(patchPath).toPath()), out);
            if (!md5(out.toByteArray()).equalsIgnoreCase(nmd5)) return false;
            Files.write(new File(newApk).toPath(), out.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
