/*
 * An exception that carries an int type code next to its message and optional cause, so handlers
 * can branch on getExceptionType instead of parsing text. The type constants are distinct powers
 * of two, and the constructors store whichever code the caller passes without checking it against
 * them.
 */
package ObreVio;

/**
 * This class implements an extension of the normal Exception class but with the ability to hold id's for better convenience in handling.
 */
public class CommSerialPortException extends Exception {
    // ---------------------------------------------------------------
    // --- Error Constants ------------------------------------
    // ---------------------------------------------------------------
    public static final int EXCEPTION_PORTUNKWOWN = 1;
    /**
     * Each code is a separate bit, for example 2 is binary 10 and 8 is binary 1000; the value 16
     * is not used.
     */
    public static final int EXCEPTION_PORTINUSE = 2;
    public static final int EXCEPTION_PARAMETERS = 4;
    public static final int EXCEPTION_NOSERIALPORT = 8;
    public static final int EXCEPTION_IO = 32;
    
    public static final int EXCEPTION_TOOMANYLISTENERS = 64;
    public static final int EXCEPTION_UNSUPPORTED = 128;

    public static final int EXCEPTION_HARDWARE_PLUGGED_OFF = 256;
 
    
    // ---------------------------------------------------------------
    // --- Variables ------------------------------------
    // ---------------------------------------------------------------
    private int m_ExceptionType;
    
    // ---------------------------------------------------------------
    // --- Constructor ------------------------------------
    // ---------------------------------------------------------------
    public CommSerialPortException(int p_ExceptionType, String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
        // The code is kept as given, so a value outside the constants is stored unchanged.
        m_ExceptionType = p_ExceptionType;
    }

    // ---------------------------------------------------------------
    public CommSerialPortException(int p_ExceptionType, String p_Message) {
        super(p_Message);
        m_ExceptionType = p_ExceptionType;
    }
    
    // ---------------------------------------------------------------
    // --- Exception specific functions ------------------------------------
    // ---------------------------------------------------------------
    public int getExceptionType() {
        return m_ExceptionType;
    }
}
