package ObreVio;

/**
 * This is the interface that can be implemented by a class that can or wants to listen to the events of a serial port.
 * 
 * @see CommSerialPortEvent
 */
public interface CommSerialPortEventListener {
    // ---------------------------------------------------------------
    // --- Constants ---------------------------------
    // ---------------------------------------------------------------
    public static final int SERIALPORT_NOTCONNECTED = 0;
    /**
     * These are the two values passed as p_Connected to eventCommSerialPortConnection.
     * Implementations should compare against these constants rather than literal numbers.
     */
    public static final int SERIALPORT_CONNECTED = 1;

    // ---------------------------------------------------------------
    // --- Interface ---------------------------------
    // ---------------------------------------------------------------
    /**
     * This function is called when the serial port is connected or disconnected.
     * 
     * @param p_Connected   Is "1" when connected, and "0" when disconnected.
     */
    public void     eventCommSerialPortConnection(int p_Connected);
    
    /**
     * This function is called for every serial port event. This event is called before any actual data is checked or copied.
     * 
     * @param p_Event
     */
    public void     eventCommSerialPortComm(CommSerialPortEvent p_Event);
    
    /**
     * This function is called when there is an actual data event, and all received data has been copied to a given buffer.
     * 
     * @param p_Buffer  The buffer into which all data was read.
     * @param p_Size    The total size of the data.
     */
    public void     eventCommSerialPortDataReceived(byte[] p_Buffer, int p_Size);
    
    /**
     * This function is called in case an (I/O) exception happens during a reading of serial port data.
     * 
     * @param p_Exception   The exception that occured.
     */
    public void     eventCommSerialPortException(Exception p_Exception);
}
