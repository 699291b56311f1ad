/*
 * Tests PropertiesParser on a two-key channel.properties written into a temporary folder: single
 * and listed keys read by path or stream, and a key saved and read back. A missing key or a
 * missing file reads as an empty string, in lists too.
 */
package google.android.Parser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PropertiesParser parser = new PropertiesParser();

    /**
     * TemporaryFolder gives each test a new folder, so newFile never finds the name taken; the
     * method returns the file's path.
     */
    private String write() throws Exception {
        File f = tmp.newFile("channel.properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write("MChannel=1001\nCChannel=7\n");
        }
        return f.getPath();
    }

    @Test
    public void readsKeysByPathStreamAndList() throws Exception {
        String path = write();
        assertEquals("1001", parser.getKeyValue(path, PropertiesParser.M_CHANNEL));
        assertEquals("", parser.getKeyValue(path, "missing"));
        assertEquals("", parser.getKeyValue(path + ".absent", PropertiesParser.M_CHANNEL));
        assertEquals("7", parser.getKeyValue(new FileInputStream(path), PropertiesParser.C_CHANNEL));
        // Values come back in the order the keys were asked for, with "" for a missing key.
        assertEquals(Arrays.asList("7", ""),
                parser.getKeyValue(new FileInputStream(path), Arrays.asList("CChannel", "missing")));
        assertEquals(Arrays.asList("1001", ""), parser.getValues(path, Arrays.asList("MChannel", "missing")));
    }

    @Test
    public void saveAppendsAKeyThatReadsBack() throws Exception {
        String path = write();
        parser.saveProperties(path, "gid", "30");
        assertEquals("30", parser.getKeyValue(path, "gid"));
        // Saving gid keeps the keys already in the file.
        assertEquals("1001", parser.getKeyValue(path, PropertiesParser.M_CHANNEL));
    }
}
