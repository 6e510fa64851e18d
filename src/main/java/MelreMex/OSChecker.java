/*
 * Detects the host operating system and architecture from Java system properties and caches the
 * result in static fields. Getters run checkOS, checkJavaHome or checkUserHome lazily on first
 * use. checkProgramStart gathers this information, creates a per-program config directory under
 * the user home, and on Windows Vista or 7 checks whether the uxsms service is running. If it is,
 * the class writes batch scripts into that directory and runs them to stop the service.
 * checkProgramClose writes and runs the matching scripts that start it again. The same static
 * flags tie the start and close calls together.
 */
package MelreMex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class does some checks on the operating system and communicates some of its results through static functions.<br /><br />
 * 
 * ------------------------------------------------------------------------------
 * The result of checkOS() method will be one of the OS_ flag constants.<br />
 * ------------------------------------------------------------------------------
 */
public class OSChecker {
    // ------------------------------------------------------
    // --- OS Group Constants ------------------------------------
    // ------------------------------------------------------
    public static final int OSGROUP_UNKNOWN = -1;
    /**
     * Groups are coarse families; checkOS sets exactly one group together with a matching, finer
     * OS_ flag.
     */
    public static final int OSGROUP_WINDOWS = 1;
    public static final int OSGROUP_LINUX = 2;
    public static final int OSGROUP_MAC = 3;
    public static final int OSGROUP_SOLARIS = 4;
    
    // ------------------------------------------------------
    // --- OS Flag Constants ------------------------------------
    // ------------------------------------------------------
    public static final int OS_UNKNOWN = -1;
    /**
     * Windows flags occupy 0 to 5, while the other families start at 100, 1000 and 10000, so each
     * family has its own range.
     */
    public static final int OS_WINDOWS = 0;
    public static final int OS_WINDOWSXP = 1; 
    public static final int OS_WINDOWSVISTA = 2; 
    public static final int OS_WINDOWS7 = 3; 
    public static final int OS_WINDOWS8 = 4; 
    public static final int OS_WINDOWS10 = 5; 
    public static final int OS_LINUX = 100;
    public static final int OS_MAC = 1000;    
    public static final int OS_SOLARIS = 10000; 
    
    // ------------------------------------------------------
    // --- OS Architecture constants ------------------------------
    // ------------------------------------------------------
    public static final int OS_32 = 32; 
    public static final int OS_64 = 64; 
    
    // ------------------------------------------------------
    // --- Program Info ----------------------------------
    // ------------------------------------------------------
    public static String s_ProgramName;
    
    // ------------------------------------------------------
    // --- OS Info ----------------------------------
    // ------------------------------------------------------
    private static int s_OSGroup;
    /**
     * Holds one of the OS_ constants and is chosen by checkOS from the lower-cased os.name.
     */
    private static int s_OSFlag;
    private static int s_OSARchitectureFlag;
    private static String s_OSVersion;
    private static String s_OSName;
    private static String s_OSArchitecture;
    private static File s_FileJavaHome;
    private static File s_FileUserHome;
    private static File s_FileUserHomeConfig;
    /**
     * These flags record that a check has run at least once, so the lazy getters call each check
     * only the first time.
     */
    private static boolean s_OSChecked = false;
    private static boolean s_JavaHomeChecked = false;
    private static boolean s_UserHomeChecked = false;
    private static boolean s_WindowsAeroChecked = false;
    /**
     * Set only by checkWindowsAero when uxsms reports a running state. checkProgramStart and
     * checkProgramClose read it to decide whether to stop or restart the service, and the script
     * writers use it to choose real commands over REM lines.
     */
    private static boolean s_WindowsMustStopAero = false;

    
    // ------------------------------------------------------
    // --- Static Functions ----------------------------------
    // ------------------------------------------------------
    public static int getOSGroupFlag() {
        // The first call to any getter triggers detection; later calls return the cached fields
        // without reading the properties again.
        if (!s_OSChecked) {checkOS();}
        return s_OSGroup;
    }
    // ------------------------------------------------------
    public static int getOSFlag() {
        if (!s_OSChecked) {checkOS();}
        return s_OSFlag;
    }
    // ------------------------------------------------------
    public static String getOSName() {
        if (!s_OSChecked) {checkOS();}
        return s_OSName;
    }
    // ------------------------------------------------------
    public static String getOSVersion() {
        if (!s_OSChecked) {checkOS();}
        return s_OSVersion;
    }
    // ------------------------------------------------------
    public static int getOSArchitectureFlag() {
        if (!s_OSChecked) {checkOS();}
        return s_OSARchitectureFlag;
    }
    // ------------------------------------------------------
    public static String getOSArchitecture() {
        if (!s_OSChecked) {checkOS();}
        return s_OSArchitecture;
    }
    // ------------------------------------------------------
    public static void setProgramName(String p_ProgramName) {
        // A null or empty name becomes "unknown", so the config directory name built from it is
        // never just a dot.
        if (p_ProgramName == null || p_ProgramName.length() <= 0) {p_ProgramName = "unknown";}
        s_ProgramName = p_ProgramName;
    }
    
    // ------------------------------------------------------
    // --- Main Check Functions ----------------------------------
    // ------------------------------------------------------
    public static boolean checkProgramStart(String p_ProgramName) {
        boolean boolOK = true;
        // The name must be set before the config directory is created, because
        // getUserHomeConfigDirectory builds the folder name from s_ProgramName.
        setProgramName(p_ProgramName);

        // First do the basic information gathering...
        if (!s_OSChecked) {checkOS();}
        if (!s_JavaHomeChecked) {boolOK = checkJavaHome();}
        // Only the result of the last home check that ran reaches the test below.
        if (!s_UserHomeChecked) {boolOK = checkUserHome();}
        // If we don't have the minimum information we will exit here...
        if (!boolOK) {return false;}
        
        // Now go over the OS specific checks...
        getUserHomeConfigDirectory(); // We do this just to make sure we have it...
        
        String stringShellAnswer = "";
        switch (s_OSGroup) {
            case OSGROUP_WINDOWS:
            {
                // Only Vista and Windows 7 get the service check; on other Windows versions
                // s_WindowsMustStopAero stays false and no script runs.
                if (s_OSFlag == OS_WINDOWSVISTA || s_OSFlag == OS_WINDOWS7) {
                    if (!s_WindowsAeroChecked) {
                        boolOK = checkWindowsAero();
                    }
                }
                if (!boolOK) {return false;}
                if (s_WindowsMustStopAero) {
                    // OK, we must adjust those windows service once more...
                    File o_WindowsShellFileAdmin = make_WindowsShell_StartConfig();
                    if (o_WindowsShellFileAdmin == null || !o_WindowsShellFileAdmin.exists()) {return false;}
                    // executeShell returns null when the script cannot be started, read or waited
                    // on; that null is caught after the switch.
                    stringShellAnswer = executeShell(o_WindowsShellFileAdmin);
                }
                break;
            }
            case OSGROUP_MAC:
            {
                break;
            }
            case OSGROUP_LINUX: 
            {
                break;
            }
            case OSGROUP_UNKNOWN:
            default: 
            {
                break;
            }
        }
        // An empty answer still counts as success; only null, meaning the shell run failed,
        // aborts.
        if (stringShellAnswer == null) {return false;}
        
        return true;
    }

    // ------------------------------------------------------
    public static boolean checkProgramClose() {
        boolean boolOK = true;

        // Now go over the OS specific checks...
        String stringShellAnswer = "";
        // This method does not call checkOS itself. If detection never ran, s_OSGroup is still 0,
        // matches no case and falls to default, so the method returns true without doing anything.
        switch (s_OSGroup) {
            case OSGROUP_WINDOWS:
            {
                if (s_OSFlag == OS_WINDOWSVISTA || s_OSFlag == OS_WINDOWS7) {
                    // The service is restarted only when the start check found it running, so a
                    // service that was already stopped stays stopped.
                    if (s_WindowsMustStopAero) {
                        // OK, we must adjust those windows service once more...
                        File o_WindowsShellFileAdmin = make_WindowsShell_CloseConfig();
                        if (o_WindowsShellFileAdmin == null || !o_WindowsShellFileAdmin.exists()) {return false;}
                        stringShellAnswer = executeShell(o_WindowsShellFileAdmin);
                    }
                }
                break;
            }
            case OSGROUP_MAC:
            {
                break;
            }
            case OSGROUP_LINUX: 
            {
                break;
            }
            case OSGROUP_UNKNOWN:
            default: 
            {
                break;
            }
        }
        if (stringShellAnswer == null) {return false;}
        
        return true;
    }

    // ------------------------------------------------------
    // --- Specific Check Functions ----------------------------------
    // ------------------------------------------------------
    public static int checkOS() {
        // Basic OS Info...
        s_OSName = System.getProperty("os.name");
        // These raw property strings are cached for the getters; os.name is read again below and
        // lower-cased for matching.
        s_OSVersion = System.getProperty("os.version");
        s_OSArchitecture = System.getProperty("os.arch");
        s_OSARchitectureFlag = checkOSArchitecture();
        
 	// Lower-casing lets plain substring tests match names such as "Windows 7" or "Linux"
 	// regardless of case.
 	String stringOS = System.getProperty( "os.name" ).toLowerCase();
 
 	if ((stringOS.indexOf("win") >= 0)) {
            // This is Windows...
            s_OSGroup = OSGROUP_WINDOWS;
            // The first matching test wins, so this order decides the flag when a name holds
            // several markers; for example, a name containing both "10" and "7" yields
            // OS_WINDOWS10.
            if (stringOS.indexOf("10") >= 0) {
                s_OSFlag = OS_WINDOWS10;
            } else if (stringOS.indexOf("8") >= 0) {
                s_OSFlag = OS_WINDOWS8;
            } else if (stringOS.indexOf("7") >= 0) {
                s_OSFlag = OS_WINDOWS7;
            } else if (stringOS.indexOf("vista") >= 0) {
                s_OSFlag = OS_WINDOWSVISTA;
            } else if (stringOS.indexOf("xp") >= 0) {
                s_OSFlag = OS_WINDOWSXP;
            } else {
                s_OSFlag = OS_WINDOWS;
            }
        } else if( stringOS.indexOf("mac") >= 0 ) {
            // This is OS X...
            s_OSGroup = OSGROUP_MAC;
            s_OSFlag = OS_MAC;
 	} else if( (stringOS.indexOf("nix") >= 0) || (stringOS.indexOf("nux") >= 0)) {
            // This is Linux
            s_OSGroup = OSGROUP_LINUX;
            s_OSFlag = OS_LINUX;
 	} else if(stringOS.indexOf("sunos") >= 0) {
            // This is Solaris
            s_OSGroup = OSGROUP_SOLARIS;
            s_OSFlag = OS_SOLARIS;
 	} else{
            // Other OS
            s_OSGroup = OSGROUP_UNKNOWN;
            s_OSFlag = OS_UNKNOWN;
        }
        // The flag is set only after every field is filled, so a getter never sees a half-finished
        // detection.
        s_OSChecked = true;
        return s_OSFlag;
    }
    
    // ------------------------------------------------------
    private static int checkOSArchitecture() {
        // Any architecture string containing "64" counts as 64-bit: "amd64" gives OS_64 and "x86"
        // gives OS_32. The result is stored in the field and also returned.
        String stringOSArchitecture = System.getProperty( "os.arch" ).toLowerCase();
        
        if (stringOSArchitecture.indexOf("64") >= 0) {
            s_OSARchitectureFlag = OS_64;
        } else {
            s_OSARchitectureFlag = OS_32;
        }

        return s_OSARchitectureFlag;
    }
    
    // ------------------------------------------------------
    public static boolean getIsWindows() {
        if (!s_OSChecked) {checkOS();}
        if (s_OSGroup == OSGROUP_WINDOWS) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------
    public static boolean getIsMac() {
        if (!s_OSChecked) {checkOS();}
        if (s_OSGroup == OSGROUP_MAC) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------
    public static boolean getIsLinux() {
        if (!s_OSChecked) {checkOS();}
        if (s_OSGroup == OSGROUP_LINUX) {
            return true;
        }
        return false;
    }
    
    
    // ------------------------------------------------------
    public static String getPathJavaHomeDirectory() {
        if (!s_JavaHomeChecked) {checkJavaHome();}
        if (s_FileJavaHome == null) {return null;}
        return s_FileJavaHome.getAbsolutePath();
    }
    // ------------------------------------------------------
    public static  File getJavaHomeDirectory() {
        if (!s_JavaHomeChecked) {checkJavaHome();}
        return s_FileJavaHome;
    }
    
    // ------------------------------------------------------
    public static String getPathUserHomeDirectory() {
        if (!s_UserHomeChecked) {checkUserHome();}
        if (s_FileUserHome == null) {return null;}
        return s_FileUserHome.getAbsolutePath();
    }
    // ------------------------------------------------------
    public static File getUserHomeDirectory() {
        if (!s_UserHomeChecked) {checkUserHome();}
        return s_FileUserHome;
    }
    
    // ------------------------------------------------------
    public static String getPathUserHomeConfigDirectory() {
        if (s_FileUserHomeConfig == null) {getUserHomeConfigDirectory();}
        // This relies on getUserHomeConfigDirectory having assigned the field.
        return s_FileUserHomeConfig.getAbsolutePath();
    }
    // ------------------------------------------------------
    public static File getUserHomeConfigDirectory() {
        if (s_FileUserHome == null) {getUserHomeDirectory();}
        if (s_FileUserHomeConfig == null) {
            // Check if we have the config directory in the user home dir yet...
            // So lets check now...
            s_FileUserHomeConfig = new File(s_FileUserHome.getAbsolutePath() + "/." + s_ProgramName);
            if (!s_FileUserHomeConfig.exists()) {
                // mkdir creates only the last directory level. On failure the error is printed,
                // but the File is still cached and returned, so callers must not assume the folder
                // exists.
                if (!s_FileUserHomeConfig.mkdir()) {
                    System.out.println("Error: Cannot create User Config Directory: " + s_FileUserHomeConfig.getAbsolutePath());
                }
            }
        }
        return s_FileUserHomeConfig;
    }    
    
    // ------------------------------------------------------
    public static boolean getWindowsAeroWasRunning() {
        return s_WindowsMustStopAero;
    }
    
    // ------------------------------------------------------
    public static boolean checkJavaHome() {
        s_FileJavaHome = new File(System.getProperty("java.home"));
        // The checked flag is set before the existence test, so a failed check is not retried by
        // the lazy getters. The field stays null until checkJavaHome is called again directly.
        s_JavaHomeChecked = true;
        // Do some checking to save not-to-be-used null pointer handling...
        if (!s_FileJavaHome.exists()) {
            // Something went wrong...
            s_FileJavaHome = null;
            return false;
        }
        return true;
    }
    
    // ------------------------------------------------------
    public static boolean checkUserHome() {
        s_FileUserHome = new File(System.getProperty("user.home"));
        // Same pattern as checkJavaHome: the flag is set first, and the field becomes null if the
        // path does not exist.
        s_UserHomeChecked = true;
        // Do some checking to save not-to-be-used null pointer handling...
        if (!s_FileUserHome.exists()) {
            // Something went wrong...
            s_FileUserHome = null;
            return false;
        }
        return true;
    }

    // ------------------------------------------------------
    public static boolean checkWindowsAero() {
        // The flag is reset on each call, so only the latest query decides whether the service is
        // handled.
        s_WindowsMustStopAero = false;
        if (s_OSFlag== OS_WINDOWS7 || s_OSFlag == OS_WINDOWSVISTA) {
            // We will check here whether the Windows Aero service is running and must be stopped...
            StringBuilder o_StringBuilder = new StringBuilder();
            // The batch uses sc query to read the uxsms service and findstr to keep only its STATE
            // line. The for /f loop then echoes the text after the first token, which becomes
            // executeShell's answer.
            o_StringBuilder.append("@ECHO OFF \n"
                    + " for /f \"tokens=2*\" %%a in ('sc query uxsms ^| findstr STATE') do echo %%b");
            File o_ShellFile = new File(getPathUserHomeConfigDirectory() + "/Windows_CheckAero.bat");
            try {
                // The file is deleted and recreated each time, so the script always holds the
                // current content.
                if (o_ShellFile.exists()) {o_ShellFile.delete();}
                o_ShellFile.createNewFile();
                FileWriter o_FileWriter = new FileWriter(o_ShellFile);
                BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
                o_BufferedWriter.write(o_StringBuilder.toString());
                o_BufferedWriter.flush();
                o_BufferedWriter.close();
                o_FileWriter.close();
                
                String stringAnswer = executeShell(o_ShellFile);
                if (stringAnswer != null) {
                    // The check is case-insensitive on "run", so any answer containing it (such as
                    // a RUNNING state) marks the service for stopping. Any other non-null answer
                    // leaves the flag false but still returns true.
                    if (stringAnswer.toLowerCase().contains("run")) {
                        s_WindowsMustStopAero = true;
                    }
                    return true;
                }
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        // For flags other than Vista and 7 nothing is queried, and the method reports success with
        // the flag left false.
        return true;        
    }
    
    // ------------------------------------------------------
    public static File make_WindowsShell_StartConfig() {
        StringBuilder o_StringBuilder = new StringBuilder();
        if (s_WindowsMustStopAero) {
            // Stops uxsms when the check found it running; otherwise a REM line makes the script a
            // harmless no-op.
            o_StringBuilder.append("net stop uxsms");
        } else {
            o_StringBuilder.append("REM All OK");
        }

        // This is for the normal start and stop of the shell as an unpriviledged administrator user
        File o_ShellFile = new File(getPathUserHomeConfigDirectory() + "\\Windows_StartConfig.bat");
        try {
            if (o_ShellFile.exists()) {o_ShellFile.delete();}
            o_ShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_ShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            o_ShellFile.setExecutable(true);
        } catch (IOException e) {
            return null;
        }
        
        // For everything other then Windows XP there will also be an admin confirm script that will 'require' to be run as a Windows administrator...
        if (s_OSFlag == OS_WINDOWSXP || s_OSFlag == OS_WINDOWS) {
            // For Windows XP things are ok...
            return o_ShellFile;
        }

        o_StringBuilder = new StringBuilder();
        if (s_WindowsMustStopAero) {
            // The wrapper script writes a two-line VBScript that calls
            // Shell.Application.ShellExecute with the "runas" verb on Windows_StartConfig.bat,
            // then runs it. The plain script must already exist, which is why it is written first.
            o_StringBuilder.append("set currentpath=" + getPathUserHomeConfigDirectory() + "\\Windows_StartConfig.bat\n");
            o_StringBuilder.append("echo Set UAC = CreateObject(\"Shell.Application\") > \"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("echo call UAC.ShellExecute(\"%currentpath%\" , \"\", \"\", \"runas\", 1) >> \"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("\"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"");
        } else {
            o_StringBuilder.append("REM All OK");
        }
                
        // This is the priviledged administrator shell command...
        File o_AdminShellFile = new File(getPathUserHomeConfigDirectory() + "\\WindowsAdmin_Start.bat");
        try {
            if (o_AdminShellFile.exists()) {o_AdminShellFile.delete();}
            o_AdminShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_AdminShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            o_AdminShellFile.setExecutable(true);
        } catch (IOException e) {
            return null;
        }
        
        // On Vista and later the caller runs this wrapper, not the plain script, so the service
        // command runs with elevated rights.
        return o_AdminShellFile;
    }
    
    // ------------------------------------------------------
    public static File make_WindowsShell_CloseConfig() {
        StringBuilder o_StringBuilder = new StringBuilder();
        if (s_WindowsMustStopAero) {
            // This mirrors the start script, but uses net start so the service stopped at program
            // start is restarted.
            o_StringBuilder.append("net start uxsms");
        } else {
            o_StringBuilder.append("REM All OK");
        }

        // This is for the normal start and stop of the shell as an unpriviledged administrator user
        File o_ShellFile = new File(getPathUserHomeConfigDirectory() + "\\Windows_CloseConfig.bat");
        try {
            if (o_ShellFile.exists()) {o_ShellFile.delete();}
            o_ShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_ShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            o_ShellFile.setExecutable(true);
        } catch (IOException e) {
            return null;
        }

        o_StringBuilder = new StringBuilder();
        if (s_WindowsMustStopAero) {
            // The wrapper writes to the same WindowsAdmin.vbs as the start path, overwriting it;
            // only the target batch file differs.
            o_StringBuilder.append("set currentpath=" + getPathUserHomeConfigDirectory() + "\\Windows_CloseConfig.bat\n");
            o_StringBuilder.append("echo Set UAC = CreateObject(\"Shell.Application\") > \"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("echo call UAC.ShellExecute(\"%currentpath%\" , \"\", \"\", \"runas\", 1) >> \"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("\"" + getPathUserHomeConfigDirectory() + "\\WindowsAdmin.vbs\"");
        } else {
            o_StringBuilder.append("REM All OK");
        }
                
        // This is the priviledged administrator shell command...
        File o_AdminShellFile = new File(getPathUserHomeConfigDirectory() + "\\WindowsAdmin_Close.bat");
        try {
            if (o_AdminShellFile.exists()) {o_AdminShellFile.delete();}
            o_AdminShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_AdminShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            o_AdminShellFile.setExecutable(true);
        } catch (IOException e) {
            return null;
        }
        
        return o_AdminShellFile;
    }
    
    
    /**
     * Runs the given file as a single-element command with no arguments and returns its collected
     * output. It returns null if the process cannot start, if reading fails, or if the wait is
     * interrupted.
     */
    public static String executeShell(File p_File_Shell) {
        List<String> o_ShellCommands = new ArrayList<>();
        o_ShellCommands.add(p_File_Shell.getAbsolutePath());
        
        // and run it...
        ProcessBuilder o_ProcessBuilder = new ProcessBuilder(o_ShellCommands);
        // Merging stderr into stdout lets one reader drain all output, so a full error pipe cannot
        // stall the process.
        o_ProcessBuilder.redirectErrorStream(true);        
        Process o_ShellProcess = null;
        try {
            o_ShellProcess = o_ProcessBuilder.start();
        } catch (IOException e) {
            return null;
        }
        
        StringBuilder stringShellOutput = new StringBuilder();
        
        // Collect the output, skipping lines that repeat the previous one
        BufferedReader o_BufferedReader = new BufferedReader(new InputStreamReader(o_ShellProcess.getInputStream()));
        String stringLine = null;
        String stringPrevious = null;
        try {
            while ((stringLine = o_BufferedReader.readLine()) != null) {
                // Only consecutive duplicates are dropped: lines "a","a","b","a" yield
                // "a\nb\na\n".
                if (!stringLine.equals(stringPrevious)) {
                    stringPrevious = stringLine;
                    stringShellOutput.append(stringLine).append('\n');
                }
            }
            o_BufferedReader.close();
        } catch (IOException e) {
            try {
                o_BufferedReader.close();
            } catch (Exception e1) {
                // do nothing...
            }
            return null;
        }
        
        try {
            // A non-zero exit code only echoes the output to stderr; the output is still returned,
            // so callers treat it as success.
            if (o_ShellProcess.waitFor() != 0) {
                System.err.println(stringShellOutput.toString());
            }
        } catch (InterruptedException e) {
            return null;
        }

        return stringShellOutput.toString();
    }
}
