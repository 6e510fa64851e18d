package ObreVio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * This class is a proxy class for the SerialPortEvent. It does almost everything just the same, but add the serial component what caused the event to the object. (the component is normally not included)
 * 
 * @see CommSerialPortEventListener
 */
public class CommSerialPortEvent extends SerialPortEvent {
    // ---------------------------------------------------------------
    // --- Variables ---------------------------------
    // ---------------------------------------------------------------
    private SerialPort m_SerialPort;

    // ---------------------------------------------------------------
    // --- Constructor ---------------------------------
    // ---------------------------------------------------------------
    public CommSerialPortEvent(SerialPort p_SerialPort, SerialPortEvent p_SerialPortEvent) {
        // Event type and received data are copied from the wrapped event, but the event source is
        // the port passed here.
        super(p_SerialPort, p_SerialPortEvent.getEventType(), p_SerialPortEvent.getReceivedData());
        m_SerialPort = p_SerialPort;
    }
}
