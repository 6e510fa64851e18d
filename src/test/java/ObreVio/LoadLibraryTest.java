package ObreVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Needs a JVM of its own in which jSerialComm has not been used yet (the build forks one for each test class).
 */
class LoadLibraryTest {
    @Test
    void unloadRemovesTheExtractedLibrary() throws Exception {
        assertTrue(CommSerialPortConnection.loadLibrary("LoadLibraryTest"));
        // Listing ports uses jSerialComm, which puts its native files in the folder below.
        // unloadLibrary must remove that folder.
        CommSerialPortConnection.getSerialPorts();
        File o_Folder = new File(System.getProperty("java.io.tmpdir"), "jSerialComm" + File.separator + CommSerialPortConnection.s_LibraryAppID);
        assertTrue(o_Folder.isDirectory());
        assertTrue(CommSerialPortConnection.unloadLibrary());
        assertFalse(o_Folder.exists());
    }
}
