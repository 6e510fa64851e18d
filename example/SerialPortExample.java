/*
 * Reports the platform and config folder, lists the serial ports, and, given a port name as first
 * argument, runs a line-based terminal session on it. OSChecker.checkProgramStart and
 * CommSerialPortConnection.loadLibrary run before any port is touched, and checkProgramClose runs
 * on both the list-only path and the connected path. Received bytes reach the console only through
 * the listener registered before connect. The main thread just reads standard input and writes it
 * to the port.
 */
import MelreMex.OSChecker;
import ObreVio.CommSerialPortConnection;
import ObreVio.CommSerialPortEvent;
import ObreVio.CommSerialPortEventListener;
import ValdaVan.ListModel_SerialPorts;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Lists the serial ports and, given a port name, connects to it at 57600 8N1, sends each line of standard input
 * and prints what comes back, until the end of input.
 */
public class SerialPortExample {
    public static void main(String[] p_Args) throws Exception {
        OSChecker.checkProgramStart("SerialPortExample");
        System.out.println("OS: " + OSChecker.getOSName() + ", group " + OSChecker.getOSGroupFlag() + ", " + OSChecker.getOSArchitectureFlag() + " bit");
        System.out.println("Config folder: " + OSChecker.getPathUserHomeConfigDirectory());
        CommSerialPortConnection.loadLibrary("SerialPortExample");

        // --- Ports --------
        ListModel_SerialPorts o_ListModel = new ListModel_SerialPorts();
        for (SerialPort o_SerialPort : CommSerialPortConnection.getSerialPorts()) {
            o_ListModel.addElement(o_SerialPort);
        }
        System.out.println("Serial ports: " + o_ListModel.getSize());
        for (int intPort = 0; intPort < o_ListModel.getSize(); intPort++) {
            // The renderer's getStringValue is called directly, so the console shows the same text
            // the list renderer puts in a Swing cell.
            System.out.println("  " + o_ListModel.getListRenderer().getStringValue(o_ListModel.getElementAt(intPort)));
        }
        // Without an argument the program ends after the listing, still calling checkProgramClose.
        if (p_Args.length == 0) {
            OSChecker.checkProgramClose();
            return;
        }

        // --- Connection --------
        CommSerialPortConnection o_Connection = new CommSerialPortConnection();
        o_Connection.addCommSerialPortEventListener(new CommSerialPortEventListener() {
            public void eventCommSerialPortConnection(int p_Connected) {
                System.out.println("Connection: " + p_Connected);
            }

            public void eventCommSerialPortComm(CommSerialPortEvent p_Event) {
            }

            public void eventCommSerialPortDataReceived(byte[] p_Buffer, int p_Size) {
                System.out.println("Received: " + new String(p_Buffer, 0, p_Size, StandardCharsets.UTF_8));
            }

            public void eventCommSerialPortException(Exception p_Exception) {
                System.out.println("Exception: " + p_Exception.getClass().getSimpleName() + ": " + p_Exception.getMessage());
            }
        });
        // On failure connect returns false and the reason goes to eventCommSerialPortException;
        // then only close runs.
        if (o_Connection.connect(p_Args[0], 57600, CommSerialPortConnection.DATABITS_8, CommSerialPortConnection.STOPBITS_1, CommSerialPortConnection.PARITY_NONE)) {
            BufferedReader o_BufferedReader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String stringLine;
            while ((stringLine = o_BufferedReader.readLine()) != null) {
                // readLine drops the line terminator, so a newline is added back; end of input
                // (null) ends the loop.
                o_Connection.write((stringLine + "\n").getBytes(StandardCharsets.UTF_8));
            }
            o_Connection.disconnect();
        }
        o_Connection.close();
        OSChecker.checkProgramClose();
    } // main
} // SerialPortExample
