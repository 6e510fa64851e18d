/*
 * Tests OS detection from the os.name property, creation of the per-program config folder under
 * user.home, and the folding of repeated lines in executeShell output. System properties are
 * JVM-wide and shared with other tests, so each test that changes one restores it in finally.
 */
package MelreMex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSCheckerTest {
    @TempDir
    Path m_TempDir;

    @Test
    void detectsTheOperatingSystem() {
        // Paired by index with the o_Expected rows of {group, OS}; FreeBSD is expected to fall
        // through to the unknown group and OS.
        String[] o_Names = {"Windows 10", "Windows 8.1", "Windows 7", "Windows Vista", "Windows XP", "Windows 2000", "Mac OS X", "Linux", "SunOS", "FreeBSD"};
        int[][] o_Expected = {
            {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS10}, {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS8},
            {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS7}, {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWSVISTA},
            {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWSXP}, {OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS},
            {OSChecker.OSGROUP_MAC, OSChecker.OS_MAC}, {OSChecker.OSGROUP_LINUX, OSChecker.OS_LINUX},
            {OSChecker.OSGROUP_SOLARIS, OSChecker.OS_SOLARIS}, {OSChecker.OSGROUP_UNKNOWN, OSChecker.OS_UNKNOWN}};
        String stringOSName = System.getProperty("os.name");
        try {
            for (int intCase = 0; intCase < o_Names.length; intCase++) {
                System.setProperty("os.name", o_Names[intCase]);
                assertEquals(o_Expected[intCase][1], OSChecker.checkOS(), o_Names[intCase]);
                // Checked after checkOS, since the group flag is expected to follow the last
                // detection.
                assertEquals(o_Expected[intCase][0], OSChecker.getOSGroupFlag(), o_Names[intCase]);
            }
        } finally {
            System.setProperty("os.name", stringOSName);
            // Detection runs again with the real name, so the flags left for later code match the
            // host.
            OSChecker.checkOS();
        }
    }

    @Test
    void programStartMakesTheConfigFolder() {
        String stringUserHome = System.getProperty("user.home");
        System.setProperty("user.home", m_TempDir.toString());
        try {
            assertTrue(OSChecker.checkProgramStart("OSCheckerTest"));
            assertTrue(new File(m_TempDir.toFile(), ".OSCheckerTest").isDirectory());
        } finally {
            System.setProperty("user.home", stringUserHome);
        }
    }

    @Test
    void executeShellFoldsRepeatedLines() throws Exception {
        File o_Script = new File(m_TempDir.toFile(), "lines.sh");
        FileWriter o_FileWriter = new FileWriter(o_Script);
        o_FileWriter.write("#!/bin/sh\necho a\necho a\necho b\necho a\n");
        o_FileWriter.close();
        assertTrue(o_Script.setExecutable(true));
        // The script prints a, a, b, a; only the adjacent pair is folded, so the later a stays and
        // the result is a\nb\na\n.
        assertEquals("a\nb\na\n", OSChecker.executeShell(o_Script));
        assertNull(OSChecker.executeShell(new File(m_TempDir.toFile(), "missing.sh")));
    }
}
