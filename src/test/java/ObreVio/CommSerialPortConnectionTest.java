/*
 * Tests CommSerialPortConnection against a script that creates /dev/ttyVTest and echoes every byte
 * back. Before each test the script is started and its ready line awaited, then this class
 * registers as the listener. After each test the connection is disconnected and closed, and the
 * script is killed. Each callback puts its event in one queue in arrival order: the connection
 * state as Integer, port events, received data as String, and exceptions. Helpers read that queue
 * by type, and m_Reaction lets a test act from inside a callback.
 */
package ObreVio;

import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in serial device stubs/serial-device.sh, which echoes back every byte (needs root and socat).
 */
class CommSerialPortConnectionTest implements CommSerialPortEventListener {
    private static final String PORT = "ttyVTest";
    /**
     * Unbounded and thread-safe, so callbacks can add while the test thread polls with a timeout.
     */
    private final BlockingQueue<Object> m_Events = new LinkedBlockingQueue<Object>();
    private final CommSerialPortConnection m_Connection = new CommSerialPortConnection();
    private Process m_Device;
    /**
     * Volatile, so a reaction set by the test thread is seen by whichever thread delivers the next
     * event; the default does nothing.
     */
    private volatile Consumer<Object> m_Reaction = o_Event -> {};

    // ---------------------------------------------------------------
    // --- Stand-in device ---------------------------------
    // ---------------------------------------------------------------
    @BeforeEach
    void plugIn() throws Exception {
        m_Device = new ProcessBuilder("stubs/serial-device.sh", PORT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script reports the device, so connect never runs before the port
        // exists.
        assertEquals("ready /dev/" + PORT, new BufferedReader(new InputStreamReader(m_Device.getInputStream())).readLine());
        m_Connection.addCommSerialPortEventListener(this);
    }

    @AfterEach
    void unplug() throws Exception {
        m_Connection.disconnect();
        m_Connection.close();
        m_Device.destroy();
        assertTrue(m_Device.waitFor(30, TimeUnit.SECONDS));
    }

    // ---------------------------------------------------------------
    // --- Listener: every event in the order it came, then the test's reaction to it on the caller's thread ----------
    // ---------------------------------------------------------------
    public void eventCommSerialPortConnection(int p_Connected) {add(p_Connected);}
    public void eventCommSerialPortComm(CommSerialPortEvent p_Event) {add(p_Event);}
    public void eventCommSerialPortDataReceived(byte[] p_Buffer, int p_Size) {add(new String(p_Buffer, 0, p_Size, StandardCharsets.UTF_8));}
    public void eventCommSerialPortException(Exception p_Exception) {add(p_Exception);}

    /**
     * The event is queued before the reaction runs, so it is recorded even when the reaction
     * disconnects or sets parameters.
     */
    private void add(Object p_Event) {
        m_Events.add(p_Event);
        m_Reaction.accept(p_Event);
    }

    /**
     * Skips events of other types, so a test can wait for, say, the next String without caring
     * about port events; fails if nothing arrives within 30 s.
     */
    private <T> T next(Class<T> p_Type) throws InterruptedException {
        while (true) {
            Object o_Event = m_Events.poll(30, TimeUnit.SECONDS);
            assertNotNull(o_Event, "no " + p_Type.getSimpleName() + " event");
            if (p_Type.isInstance(o_Event)) return p_Type.cast(o_Event);
        }
    }

    /**
     * Echoed data can come in several callbacks, so chunks are joined until at least p_Length
     * characters are in; for one, two and three that is 4 + 4 + 6 = 14.
     */
    private String received(int p_Length) throws InterruptedException {
        StringBuilder o_StringBuilder = new StringBuilder();
        while (o_StringBuilder.length() < p_Length) o_StringBuilder.append(next(String.class));
        return o_StringBuilder.toString();
    }

    private void connect() throws InterruptedException {
        assertTrue(m_Connection.connect(PORT, 57600, CommSerialPortConnection.DATABITS_8, CommSerialPortConnection.STOPBITS_1, CommSerialPortConnection.PARITY_NONE));
        // A true result is not enough: the CONNECTED state event must also follow.
        assertEquals(CommSerialPortEventListener.SERIALPORT_CONNECTED, next(Integer.class));
    }

    // ---------------------------------------------------------------
    // --- Tests ---------------------------------
    // ---------------------------------------------------------------
    @Test
    void writesAndReceivesTheEcho() throws Exception {
        connect();
        m_Connection.write("one\n".getBytes(StandardCharsets.UTF_8));
        m_Connection.write("two\n".getBytes(StandardCharsets.UTF_8));
        m_Connection.write("three\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("one\ntwo\nthree\n", received(14));
    }

    @Test
    void portEventComesBeforeItsData() throws Exception {
        connect();
        m_Connection.write(new byte[] {'x'});
        // Polled directly instead of through next(), since here the order matters: after
        // CONNECTED, the first event must be the data-available port event.
        Object o_Event = m_Events.poll(30, TimeUnit.SECONDS);
        assertTrue(o_Event instanceof CommSerialPortEvent, "first came " + o_Event);
        assertEquals(SerialPort.LISTENING_EVENT_DATA_AVAILABLE, ((CommSerialPortEvent) o_Event).getEventType());
        assertEquals("x", next(String.class));
    }

    @Test
    void unknownPortIsReported() throws Exception {
        assertFalse(m_Connection.connect("ttyNoSuchPort", 57600, CommSerialPortConnection.DATABITS_8, CommSerialPortConnection.STOPBITS_1, CommSerialPortConnection.PARITY_NONE));
        // An unknown port makes connect return false and is reported as an exception of type
        // EXCEPTION_PORTUNKWOWN.
        assertEquals(CommSerialPortException.EXCEPTION_PORTUNKWOWN, next(CommSerialPortException.class).getExceptionType());
    }

    @Test
    void reconnectsAfterDisconnect() throws Exception {
        connect();
        m_Connection.disconnect();
        assertEquals(CommSerialPortEventListener.SERIALPORT_NOTCONNECTED, next(Integer.class));
        // reconnect takes no parameters and is expected to reuse those of the earlier connect.
        assertTrue(m_Connection.reconnect());
        assertEquals(CommSerialPortEventListener.SERIALPORT_CONNECTED, next(Integer.class));
        m_Connection.write("again".getBytes(StandardCharsets.UTF_8));
        assertEquals("again", received(5));
    }

    @Test
    void disconnectFromTheDataListenerDoesNotWaitForItself() throws Exception {
        connect();
        // disconnect is called on the thread that delivers received data, so it must not wait for
        // that thread to end.
        m_Reaction = o_Event -> {if (o_Event instanceof String) m_Connection.disconnect();};
        m_Connection.write("bye".getBytes(StandardCharsets.UTF_8));
        assertEquals("bye", next(String.class));
        // disconnect() gives up waiting for its thread after 9 s
        assertEquals(CommSerialPortEventListener.SERIALPORT_NOTCONNECTED, m_Events.poll(8, TimeUnit.SECONDS));
    }

    @Test
    void closeDisconnectsBeforeItReturns() throws Exception {
        connect();
        m_Connection.close();
        // poll without a timeout: the NOTCONNECTED event must already be queued when close
        // returns.
        assertEquals(CommSerialPortEventListener.SERIALPORT_NOTCONNECTED, m_Events.poll());
        assertFalse(m_Connection.isConnected());
    }

    @Test
    void unpluggedDeviceIsReported() throws Exception {
        connect();
        m_Device.destroy();
        // Killing the script removes the device while connected; this must be reported first as a
        // plug-off exception and then as the NOTCONNECTED state.
        assertEquals(CommSerialPortException.EXCEPTION_HARDWARE_PLUGGED_OFF, next(CommSerialPortException.class).getExceptionType());
        assertEquals(CommSerialPortEventListener.SERIALPORT_NOTCONNECTED, next(Integer.class));
    }

    @Test
    void flowControlModeIsKept() throws Exception {
        // Expected to be -1 before the first connect.
        assertEquals(-1, m_Connection.getFlowControlMode());
        connect();
        // The flow-control constants are bit flags combined with OR.
        int intMode = CommSerialPortConnection.FLOWCONTROL_XONXOFF_IN | CommSerialPortConnection.FLOWCONTROL_XONXOFF_OUT;
        m_Connection.setFlowControlMode(intMode);
        assertEquals(intMode, m_Connection.getFlowControlMode());

        // Unplugged, the port still held: the setting is refused
        m_Reaction = o_Event -> {
            if (o_Event instanceof CommSerialPortException && ((CommSerialPortException) o_Event).getExceptionType() == CommSerialPortException.EXCEPTION_HARDWARE_PLUGGED_OFF) m_Connection.setFlowControlMode(intMode);
        };
        m_Device.destroy();
        assertEquals(CommSerialPortException.EXCEPTION_HARDWARE_PLUGGED_OFF, next(CommSerialPortException.class).getExceptionType());
        assertEquals(CommSerialPortException.EXCEPTION_PARAMETERS, next(CommSerialPortException.class).getExceptionType());
    }
}
