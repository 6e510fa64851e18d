/*
 * Wraps one jSerialComm serial port behind a connect, write and listener interface, with one
 * reader thread and one writer thread per connection. connect runs doConnect on a helper thread,
 * which opens and configures the port and then builds a SerialReader and a SerialWriter bound to
 * it. Incoming bytes arrive through a jSerialComm data listener, are copied into a shared buffer
 * and handed to registered CommSerialPortEventListener objects on the reader thread, while write
 * calls queue pooled byte buffers that the writer thread sends in order. I/O errors, an unplugged
 * device or a failing reader or writer thread lead to disconnect, which tears down writer, reader
 * and port on its own thread and reports the new state to listeners. Static helpers list the free
 * ports, and set and later clean up the jSerialComm app id and its temporary directory.
 */
package ObreVio;

import MelreMex.OSChecker;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Three locks guard separate state: m_SyncConnection guards the port and its reader and writer,
 * m_SyncListener guards the listener list, and m_SyncParseReadenBytes guards the read buffer
 * passed between the library's event thread and the reader thread; listener callbacks run on
 * copies of the list, outside m_SyncListener.
 */
@SuppressWarnings("unused")
public class CommSerialPortConnection implements Serializable
{
	// Serial 			-----------------------------------------------

	/** 30000 = 30 Seconds */
	static final long s_SerialPortWaitTime = 30 * 1000; 

	/**
	 * Value representing five data bits per word. Used in
	 * {@link #connect(String, int, int, int, int)}.
	 */
	public final static int DATABITS_5 = 5;	

	/**
	 * Value representing six data bits per word. Used in
	 * {@link #connect(String, int, int, int, int)}.
	 */
	public final static int DATABITS_6 = 6;

	/**
	 * Value representing seven data bits per word. Used in
	 * {@link #connect(String, int, int, int, int)}.
	 */
	public final static int DATABITS_7 = 7;

	/**
	 * Value representing eight data bits per word. Used in
	 * {@link #connect(String, int, int, int, int)}.
	 */
	public final static int DATABITS_8 = 8;

	/**
	 * Value representing no parity. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int PARITY_NONE = SerialPort.NO_PARITY;

	/**
	 * Value representing odd parity. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int PARITY_ODD = SerialPort.ODD_PARITY;

	/**
	 * Value representing even parity. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int PARITY_EVEN = SerialPort.EVEN_PARITY;

	/**
	 * Value representing mark parity. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int PARITY_MARK = SerialPort.MARK_PARITY;

	/**
	 * Value representing space parity. Used in {@link #connect(String, int, int, int, int)}
	 */
	public final static int PARITY_SPACE = SerialPort.SPACE_PARITY;

	/**
	 * Value representing one stop bit. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int STOPBITS_1 = SerialPort.ONE_STOP_BIT;

	/**
	 * Value representing two stop bits. Used in {@link #connect(String, int, int, int, int)}.
	 */
	public final static int STOPBITS_2 = SerialPort.TWO_STOP_BITS;
	
	/**
	 * Value representing 1.5 stop bits.
	 */
	public final static int STOPBITS_1_5 = SerialPort.ONE_POINT_FIVE_STOP_BITS;

	/**
	 * Value representing no flowcontrol.
	 */
	public final static int FLOWCONTROL_NONE = SerialPort.FLOW_CONTROL_DISABLED;

	/**
	 * Value representing RTS/CTS flowcontrol.
	 */
	public final static int FLOWCONTROL_RTS = SerialPort.FLOW_CONTROL_RTS_ENABLED;

	/**
	 * Value representing DSR/DTR flowcontrol.
	 * DSR based inflow control
	 */
	public final static int FLOWCONTROL_DSR = SerialPort.FLOW_CONTROL_DSR_ENABLED;

	/**
	 * Value representing DSR/DTR flowcontrol.
	 * DTR based outflow control
	 */
	public final static int FLOWCONTROL_DTR = SerialPort.FLOW_CONTROL_DTR_ENABLED;
	
	/**
	 * Value representing CTS flowcontrol.
	 * CTS based outflow control
	 */
	public final static int FLOWCONTROL_CTS = SerialPort.FLOW_CONTROL_CTS_ENABLED;

	/**
	 * XON/XOFF control for inflow 
	 */
	public final static int FLOWCONTROL_XONXOFF_IN = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
	
	/**
	 * XON/XOFF control for outflow 
	 */
	public final static int FLOWCONTROL_XONXOFF_OUT = SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;

	/**
	 * Size of both reader arrays, so one read from the input stream takes at most 1024 bytes and
	 * at most 1024 undelivered bytes can wait for listeners.
	 */
	public final static int BUFFERLENGTH_DEFAULT = 1024;
	
	/**
	 * Serial port name
	 */
	private String m_PortName;

	/**
	 * Serial port baudrate
	 */
	private int m_Baud;

	/**
	 * Serial port databits
	 */
	private int m_DataBits;

	/**
	 * Serial port stopbits
	 */
	private int m_StopBits;

	/**
	 * Serial port parity
	 */
	private int m_Parity;

	/**
	 * Serial port
	 */
	private SerialPort m_RXTXPort;
	
	/**
	 * Serial reader
	 */
	private SerialReader m_SerialReader;

	/**
	 * Serial writer
	 */
	private SerialWriter m_SerialWriter;
	/**
	 * Lock and wait/notify monitor shared with the SerialWriter of this connection; it guards the
	 * writer's queue and wakes its thread when data is queued or close is requested.
	 */
	private final Object m_SyncWriterThread = new Object();

	/**
	 * Serial port exception flag
	 */
	private boolean m_IOExceptionOccured;


	/**
	 * Result of the port connection try
	 */
	private boolean m_ConnectionTrySuccess;

	/**
	 * Registered listeners, with no null or duplicate entries; the fire methods copy it under
	 * m_SyncListener, so a callback may add or remove listeners while an event is delivered.
	 */
	private ArrayList< CommSerialPortEventListener > m_InputListeners;

	/**
	 * Serializes connecting, disconnecting, flow-control changes and the port check in
	 * isConnected.
	 */
	private final Object m_SyncConnection = new Object();

	private final Object m_SyncListener = new Object();

	/**
	 * Guards the shared read buffer: parseSerialEvent fills it and waits on this monitor, and
	 * fireSerialPortReadData hands it to listeners and calls notifyAll once the bytes are
	 * consumed.
	 */
	private final Object m_SyncParseReadenBytes = new Object();
	
	static final long serialVersionUID = -3123491789822483146L;

	/**
	 * When true, connection, data, event and exception activity is printed to standard output.
	 */
	public static boolean s_DebugOn = false;

	// Library loading
	
	public static boolean s_LibraryLoaded = false;
	
	/**
	 * Application id given to jSerialComm, set by loadLibrary; unloadLibrary uses it to find the
	 * directory it deletes.
	 */
	public static String s_LibraryAppID = "";
	
	/**
	 * Only the first call between unloads has an effect, and a null id falls back to the class
	 * name. The id goes into the jSerialComm app id system property, and a shutdown hook
	 * registered through SerialPort.addShutdownHook calls unloadLibrary when the JVM exits.
	 */
	public static boolean loadLibrary(String p_AppID) throws Exception {
		if (s_LibraryLoaded) {
			return true;
		}
		
		if (p_AppID == null) {
			p_AppID = "CommSerialPortConnection";
		}
		
		// The random suffix makes the id, and so the directory named after it, distinct for each
		// call, e.g. CommSerialPortConnection_ followed by a UUID.
		s_LibraryAppID = p_AppID + "_" + UUID.randomUUID().toString();
		System.setProperty("fazecast.jSerialComm.appid", s_LibraryAppID);
		s_LibraryLoaded = true;
		
		Runnable o_Runnable = new Runnable() {
			public void run() {
				CommSerialPortConnection.unloadLibrary();
			}
		};
		SerialPort.addShutdownHook(new Thread(o_Runnable));
		
		return true;
	} // loadLibrary
	
	/**
	 * Returns false when nothing was loaded. Otherwise it removes java.io.tmpdir/jSerialComm/<app
	 * id> and everything under it, then clears the loaded flag so that loadLibrary may run again
	 * with a new id.
	 */
	public static boolean unloadLibrary() {
		if (!s_LibraryLoaded) return false;
		
		StringBuilder o_StringBuilder = new StringBuilder();
		o_StringBuilder.append(System.getProperty("java.io.tmpdir"));
		o_StringBuilder.append(File.separator);
		o_StringBuilder.append("jSerialComm");
		o_StringBuilder.append(File.separator);
		o_StringBuilder.append(s_LibraryAppID);
		
		File o_File = new File(o_StringBuilder.toString());
		if (o_File.exists()) deleteDir(o_File);
		
		s_LibraryLoaded = false;
		
		return true;
	} // unloadLibrary
	
	/**
	 * Works depth-first: children are deleted before their directory, since File.delete removes
	 * only empty directories. A failed delete is ignored and leaves the entry in place.
	 */
	private static void deleteDir(File p_File) {
		File[] contents = p_File.listFiles();
		// listFiles returns null for plain files and unreadable directories, which ends the
		// recursion.
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		try {
			// Delete File
			p_File.delete();
		} catch (Exception e) {

		}
	} // deleteDir
	
	/**
	 * Creates an unconnected object with default settings and no listeners; nothing touches a port
	 * until connect.
	 */
	public CommSerialPortConnection() {
		// ---------------------
		
		initMembers();
	} // Constructor
	
	/**
	 * Defaults are 57600 baud, 8 data bits, 1 stop bit and no parity. They are what the getters
	 * and reconnect use until a connect reads back the real values.
	 */
	private void initMembers() {
		// ---------------------
		
		m_Baud = 57600;
		m_DataBits = DATABITS_8;
		m_StopBits = STOPBITS_1;
		m_Parity = PARITY_NONE;

		// Shares the port and listener reset with the deserialization path.
		readResolve();
	} // initMembers
	
	/**
	 * Java serialization calls this after an object is read back. It drops any port reference and
	 * gives the object a fresh, empty listener list, so a deserialized connection starts
	 * disconnected and with no listeners.
	 */
	private Object readResolve() {
		// ---------------------
		
		m_RXTXPort = null;

		m_InputListeners = new ArrayList< CommSerialPortEventListener >();
		
		return this;
	} // readResolve
	
	/**
	 * Disconnects before clearing the listeners, so that the disconnect thread, when waited for,
	 * still reports NOTCONNECTED to the current listeners.
	 */
	public void close() {
		// -----------------
		
		// Close connection
		disconnect();
		
		synchronized (m_SyncListener) {
			m_InputListeners.clear();
		}
		
	} // close
	
	/**
	 * Enumeration runs on its own thread, which fills the result list; the caller waits at most
	 * s_SerialPortWaitTime (30 s) for it.
	 */
	public static ArrayList< SerialPort > getSerialPorts() {
		// -----------------

		final ArrayList< SerialPort > o_ArrayListSerialPortNames = new ArrayList< SerialPort >();
		Runnable o_Runnable = new Runnable() {
			public void run() {
				// ---------------------
				try {
					SerialPort[] o_SerialPorts = SerialPort.getCommPorts();
					
					if (o_SerialPorts == null) return;
					
					for (int intPort = 0; intPort < o_SerialPorts.length; intPort++) {
						SerialPort o_SerialPort = o_SerialPorts[intPort];
						if (o_SerialPort == null) continue;
						// Ports reported as open are left out, so only ports that are free to
						// connect are listed.
						if (o_SerialPort.isOpen()) continue;
						// On a Mac only names containing cu. are kept; other entries, such as tty.
						// devices, are dropped.
						if (OSChecker.getIsMac() && !o_SerialPort.getSystemPortName().toLowerCase().contains("cu.")) continue;
						
						o_ArrayListSerialPortNames.add(o_SerialPort);
					} // for
				} catch (Exception ex) {
					System.err.println("CommSerialPortConnection.getSerialPortNames Error " + ex.getMessage());
				}
			} // run
		};
		Thread o_Thread = new Thread(o_Runnable, "Thread_Comm_GetSerialPortNames");
		o_Thread.start();

		try {
			o_Thread.join(s_SerialPortWaitTime);
		} catch (Exception ex) {
			System.err.println("CommSerialPortConnection.getSerialPortNames Error " + ex.getMessage());
		}

		return o_ArrayListSerialPortNames;
	} // getSerialPorts
	
	/**
	 * Returns the system port names, e.g. COM3 on Windows, of the ports that getSerialPorts found,
	 * in the same order.
	 */
	public static ArrayList< String > getSerialPortNames() {
		// -----------------

		ArrayList< String > o_SerialPortNames = new ArrayList< String >();

		ArrayList< SerialPort > o_SerialPorts = getSerialPorts();
		
		for (int intPort = 0; intPort < o_SerialPorts.size(); intPort++) {
			SerialPort o_SerialPort = o_SerialPorts.get(intPort);
			if (o_SerialPort == null) continue;
			
			o_SerialPortNames.add(o_SerialPort.getSystemPortName());
		} // for
		
		return o_SerialPortNames;
	} // getSerialPortNames
	
	/**
	 * Blocking call: doConnect runs on a helper thread and this thread waits up to one minute for
	 * it. The result comes from m_ConnectionTrySuccess, which is reset to false first, so a
	 * failure, an exception in doConnect or a timeout all return false. Failures that doConnect
	 * detects are also reported to listeners.
	 */
	public boolean connect(
		final String p_PortName,
		final int p_Baud,
		final int p_DataBits,
		final int p_StopBits,
		final int p_Parity
	)
	{
		// ---------------------

		m_ConnectionTrySuccess = false;

		Runnable o_Runnable = new Runnable() {
			public void run() {
				// Holding m_SyncConnection for the whole attempt keeps a concurrent disconnect or
				// another connect from interleaving with it.
				synchronized(m_SyncConnection) {
					try {
						m_ConnectionTrySuccess = doConnect(
							p_PortName, 
							p_Baud, 
							p_DataBits, 
							p_StopBits, 
							p_Parity
						);
					} catch (Exception ex) {
						System.err.println("Comm Serial Port Connection connect: " + ex.getMessage());
					}
				} // sync
			} // run
		};
		Thread o_Thread = new Thread(o_Runnable, "Thread_Comm_Connect");
		o_Thread.start();
		
		try {
			o_Thread.join(60 * 1000 /* 1 minute */);
		} catch (Exception ex) {}

		return m_ConnectionTrySuccess;
	} // connect
	
	/**
	 * Steps, in order: reuse a port that is still open, otherwise close a stale one; look the port
	 * up by name; set baud, data bits, stop bits and parity; open it; read back the settings the
	 * port accepted; start a SerialReader and a SerialWriter; finally publish the port and fire
	 * SERIALPORT_CONNECTED, but only if no I/O error was flagged meanwhile. Failures in lookup,
	 * configuration or opening each fire one exception type (PORTUNKWOWN, PORTINUSE, PARAMETERS,
	 * IO or UNSUPPORTED) and return false, with m_RXTXPort left null.
	 */
	private boolean doConnect(
		String p_PortName, 
		int p_Baud, 
		int p_DataBits, 
		int p_StopBits, 
		int p_Parity
	)
	{
		// ---------------------

		// Port is already connected
		Throwable throwableExceptioCause = null;
		SerialPort o_SerialPort = null;
		
		synchronized(m_SyncConnection) {
			// A port still open from an earlier connect is kept and reported as success, without
			// firing a new CONNECTED event.
			o_SerialPort = m_RXTXPort;
			if (o_SerialPort != null) {
				// Connected?
				if (o_SerialPort.isOpen()) return true;
		
				// Disconnect
				o_SerialPort.closePort();
			
				m_RXTXPort = null;
			} // else no connection
		
			if (s_DebugOn) System.out.println(this.getClass().getSimpleName() + " doConnect()");
	
			// Cleared before the reader and writer are built, so an I/O error from an earlier
			// connection does not block this one; fireSerialPortException sets it again on any
			// EXCEPTION_IO.
			m_IOExceptionOccured = false;
	
			try {
				// Get SerialPort
				o_SerialPort = SerialPort.getCommPort(p_PortName);
				// Already open?
				if (o_SerialPort.isOpen()) o_SerialPort = null;
				
				} catch (Exception e_NoSuchPortException) {
				throwableExceptioCause = e_NoSuchPortException.getCause();
				o_SerialPort = null;
				m_RXTXPort = null;
			
				fireSerialPortException(new CommSerialPortException(
						CommSerialPortException.EXCEPTION_PORTUNKWOWN,
						"Port is unknown",
						throwableExceptioCause
				));
		
				return false;
			} // try

			// Reached when getCommPort returned a port that is already marked open, which is
			// treated as in use.
			if (o_SerialPort == null) {
				m_RXTXPort = null;
			
				fireSerialPortException(new CommSerialPortException(
						CommSerialPortException.EXCEPTION_PORTINUSE,
						"Port is use",
						throwableExceptioCause
				));

				return false;
			}
		
			// Set Port members
			m_PortName = o_SerialPort.getSystemPortName();
		
			// Parameters are applied before openPort. A false result from either call counts as a
			// failure, with no library exception to pass on.
			try {
				// Connect
				if (!o_SerialPort.setComPortParameters(
						p_Baud, 
						p_DataBits, 
						p_StopBits, 
						p_Parity))
				{
					o_SerialPort = null;
					m_RXTXPort = null;
				
					fireSerialPortException(new CommSerialPortException(
						CommSerialPortException.EXCEPTION_PARAMETERS,
						"Parameters wrong",
						null
					));
				
					return false;
				} // if
			
				if (!o_SerialPort.openPort()) {
					m_RXTXPort = null;
					o_SerialPort.removeDataListener();
				
					fireSerialPortException(new CommSerialPortException(
						CommSerialPortException.EXCEPTION_IO,
						"Port could not open",
						null
					));
				
					return false;
				}
			} catch (Exception e_PortInUseException) {
				m_RXTXPort = null;

				fireSerialPortException(new CommSerialPortException(
					CommSerialPortException.EXCEPTION_UNSUPPORTED,
					"Port could not open",
					e_PortInUseException.getCause()
				));
			
				return false;
			} // try
		
		} // sync
		
		// Get Port members
		m_Baud = o_SerialPort.getBaudRate();
		// Together with the baud rate above, the settings are read back from the open port rather
		// than copied from the arguments, so the getters and reconnect use what the port actually
		// holds.
		m_DataBits = o_SerialPort.getNumDataBits();
		m_StopBits = o_SerialPort.getNumStopBits();
		m_Parity = o_SerialPort.getParity();
	
		// Reader and Writer setzen 
		m_SerialReader = new SerialReader(this, o_SerialPort);		
		// Each constructor starts a thread. If a stream could not be obtained, that thread reports
		// EXCEPTION_IO, which sets the m_IOExceptionOccured flag checked below.
		m_SerialWriter = new SerialWriter(this, o_SerialPort);

		// Was an Exception?
		if (!m_IOExceptionOccured) {
			// m_RXTXPort is set only here, after the reader and writer exist; isConnected and
			// disconnect act only once it is set.
			m_RXTXPort = o_SerialPort;
		
			// 1 = connected
			fireSerialPortConnection(CommSerialPortEventListener.SERIALPORT_CONNECTED);
		
			return true;
		}
		
		// An I/O error flagged during setup closes the newly opened port and reports failure.
		if (o_SerialPort != null) o_SerialPort.closePort();
	
		m_RXTXPort = null;
	
		return false;
	} // doConnect

	/**
	 * True only when doConnect has published a port and jSerialComm still reports it open.
	 */
	public boolean isConnected() {
		// -----------------------
		
		synchronized(m_SyncConnection) {
			if (m_RXTXPort == null) return false;
		
			return m_RXTXPort.isOpen();
		}
	} // isConnected
	
	/**
	 * Runs only from the disconnect thread, under m_SyncConnection. Order matters: the writer is
	 * stopped first, then the reader, whose close waits up to 10 s for its thread. Only then are
	 * the data listener removed and the port closed, so both threads have been told to stop, and
	 * waited for, before the port closes.
	 */
	private void closeCommPort() {
		// ----------------------------
		
		synchronized(m_SyncConnection) {
			// Fields are copied to locals and cleared, so later callers see no reader, writer or
			// port even if one of the close calls fails.
			SerialPort o_RXTXPort = this.m_RXTXPort;
			SerialWriter o_SerialWriter = this.m_SerialWriter;
			SerialReader o_SerialReader = this.m_SerialReader;

			// writer beenden
			if (o_SerialWriter != null) o_SerialWriter.close();
			m_SerialWriter = null;

			// reader beenden
			if (o_SerialReader != null) {
				try {
					o_SerialReader.close();
				} catch (Exception e) {
				}
			}
			m_SerialReader = null;

			// Port beenden
			if (o_RXTXPort != null) {
				// Remove listener
				o_RXTXPort.removeDataListener();

				// Close port
				try {
					o_RXTXPort.closePort();
				} // p try
				catch (Exception e) {
				}
			}
			m_RXTXPort = null;
		}
	} // closeCommPort

	/**
	 * Reconnects with the last stored name and settings. Before any connect the name is null and
	 * the settings are the defaults from initMembers.
	 */
	public boolean reconnect() throws CommSerialPortException {
		// -----------------------
				
		return connect(
			m_PortName, 
			m_Baud, 
			m_DataBits, 
			m_StopBits, 
			m_Parity
		);
	} // reconnect
	
	/**
	 * Sets and at once clears the break condition on the port. It does nothing without a published
	 * port and ignores errors.
	 */
	public void sendBreak() {
		// -----------------------
		
		if (m_RXTXPort == null) return;
		
		try {
			m_RXTXPort.setBreak();
			m_RXTXPort.clearBreak();
		} catch (Exception e) {}
	} // sendBreak
	
	/**
	 * Does nothing when no port is published. Otherwise closeCommPort runs on a new thread under
	 * m_SyncConnection, and NOTCONNECTED is fired after that lock is released; the second null
	 * check inside the lock makes concurrent disconnects report only once per published port.
	 */
	public void disconnect() {
		// -----------------------

		if (m_RXTXPort == null) return;

		Runnable o_Runnable = new Runnable() {
			public void run() {
				synchronized(m_SyncConnection) { 
					if (m_RXTXPort == null) return; 
					if (s_DebugOn) System.out.println(this.getClass().getSimpleName() + " diconnect()");

					closeCommPort(); 
					m_RXTXPort = null;
				} // sync
				
				// 0 = disconnected
				fireSerialPortConnection(CommSerialPortEventListener.SERIALPORT_NOTCONNECTED);
			} // run
		};
		// Taken before the thread starts, so the checks below compare against the reader and
		// writer that this thread is about to close.
		SerialReader o_SerialReader = m_SerialReader;
		SerialWriter o_SerialWriter = m_SerialWriter;
		Thread o_Thread = new Thread(o_Runnable, "Thread_Comm_Disconnect");
		o_Thread.start();
		
		try {
			// Not on the reader or writer thread (a listener, an I/O error): closeCommPort() waits for that thread to end
			if (
				(o_SerialReader == null || Thread.currentThread() != o_SerialReader.m_ReaderThread) &&
				(o_SerialWriter == null || Thread.currentThread() != o_SerialWriter.m_WriterThread)
			) o_Thread.join(9 * 1000 /* 9 seconds */);
		} catch (Exception ex) {}
	} // disconnect

	public SerialPort getCommPort() {
		// ----------------------------

		return m_RXTXPort;
	}

	public SerialPort getSerialPort() {
		// ----------------------------

		return m_RXTXPort;
	}

	/**
	 * Returns the CTS, DSR, DTR, RTS and XOn/XOff flow control settings.
	 * 
	 * @return mode the set of enabled flow control settings, -1 without port
	 */
	public int getFlowControlMode() {
		// ---------------------

		SerialPort o_CommPort = m_RXTXPort;
		// -1 stands for no published port.
		if (o_CommPort == null) return -1;

		return o_CommPort.getFlowControlSettings();
	} // getFlowControlMode

	/**
	 * Sets the flow control settings for the serial port.
	 * 
	 * @param p_Mode the mode to set it to, a combination of the FLOWCONTROL_* values
	 */
	public void setFlowControlMode(int p_Mode) {
		// -----------------------

		Exception o_Exception = null;
		
		// The port lookup and setFlowControl run under m_SyncConnection, so closeCommPort cannot
		// close the port in between; the exception event is fired after the lock is released.
		synchronized(m_SyncConnection) {
			SerialPort o_CommPort = m_RXTXPort;
			if (o_CommPort == null) return;

			try {
				// jSerialComm reports a refused setting by its result
				if (!o_CommPort.setFlowControl(p_Mode)) o_Exception = new Exception();
			} catch (Exception e_UnsupportedCommOperationException) {
				o_Exception = e_UnsupportedCommOperationException;
			}
		} // sync
		
		// A refused setting is reported with a null cause, since the Exception created above
		// carries none.
		if (o_Exception != null) {
			fireSerialPortException(
				new CommSerialPortException(
					CommSerialPortException.EXCEPTION_PARAMETERS,
					"The FlowControlMode " + p_Mode + "cannot be set",
					o_Exception.getCause()
				)
			);
		}
	} // setFlowControlMode


	public String getPortName() {
		// ---------------------
		
		return m_PortName;
	} // getPortName
	
	public int getBaudRate() {
		// ---------------------
		
		return m_Baud;
	} // getBaudRate
	
	public int getDataBits() {
		// ---------------------
		
		return m_DataBits;
	} // getDataBits
	
	public int getStopBits() {
		// ---------------------
		
		return m_StopBits;
	} // getStopBits
	
	public int getParity() {
		// ---------------------
		
		return m_Parity;
	} // getParity
	
	/**
	 * Null and an already registered listener are ignored, so each listener receives each event
	 * once.
	 */
	public void addCommSerialPortEventListener(CommSerialPortEventListener p_CommSerialPortEventListener)
	{
		// ---------------------
		
		synchronized(m_SyncListener) {
			// auf null testen, Listener exisitiert schon
			if (p_CommSerialPortEventListener == null) return;
			if (m_InputListeners.contains(p_CommSerialPortEventListener)) return;
			
			m_InputListeners.add(p_CommSerialPortEventListener);
		}
	} // addCommSerialPortEventListener
	
	/**
	 * Returns true only when the listener was registered and has now been removed.
	 */
	public boolean removeCommSerialPortEventListener(CommSerialPortEventListener p_CommSerialPortEventListener)
	{
		// ---------------------
		
		synchronized(m_SyncListener)
		{
			if (p_CommSerialPortEventListener == null) return false;
			if (m_InputListeners == null) return false;
			
			return m_InputListeners.remove(p_CommSerialPortEventListener);
		}
	} // removeCommSerialPortEventListener
	
	/**
	 * Runs as a job on the reader thread. Under m_SyncListener it takes the reader's byte count,
	 * its buffer and a copy of the listeners. Then, holding m_SyncParseReadenBytes, every listener
	 * receives the same array and count, and listener exceptions are swallowed. Finally the
	 * delivered count is subtracted from the reader's counter and the waiting parseSerialEvent
	 * thread is woken.
	 */
	public void fireSerialPortReadData() {
		// ---------------------

		SerialReader o_SerialReader;
		int intBytesCount;
		byte[] o_BytesReaden;
		ArrayList< CommSerialPortEventListener > o_CommSerialPortEventListeners;
		
		synchronized(m_SyncListener) {
			o_SerialReader = m_SerialReader;
			if (o_SerialReader == null) return;
			
			if (s_DebugOn) System.out.println(this.getClass().getSimpleName() + " Data Received: Length = " + o_SerialReader.getBytesNewCount());
					
			// Only the first intBytesCount entries of the array are valid. Listeners get the
			// reader's own buffer, which later reads overwrite, so bytes needed later must be
			// copied.
			intBytesCount = o_SerialReader.getBytesNewCount();
			o_BytesReaden = o_SerialReader.getBytesNew();
			
			// Listeners kopieren
			o_CommSerialPortEventListeners = new ArrayList< CommSerialPortEventListener >(m_InputListeners.size());
			o_CommSerialPortEventListeners.addAll(m_InputListeners);
		} // sync
		
		// Eingehender Zwischenspeicher ist exklusiv nur für einen Listener
		synchronized(m_SyncParseReadenBytes) {
			for (int intListener = 0; intListener < o_CommSerialPortEventListeners.size(); intListener++) {
				CommSerialPortEventListener o_CommSerialEventListener = o_CommSerialPortEventListeners.get(intListener);
				try {
					if (o_CommSerialEventListener == null) continue;
					
					o_CommSerialEventListener.eventCommSerialPortDataReceived(
						o_BytesReaden, 
						intBytesCount
					);				
				} catch (Exception ex) {}
			} // for
			o_CommSerialPortEventListeners.clear();
			
			// The delivered count is subtracted, e.g. 300 bytes copied and 300 delivered leave 0,
			// so the next read appends from index 0 again.
			o_SerialReader.resetBytesNewCount(intBytesCount);
	
			// Wakes parseSerialEvent, which waits up to one second on this monitor after queuing
			// this job, so that it can go on filling the buffer.
			m_SyncParseReadenBytes.notifyAll();
		}
	} // fireSerialPortReadData
	
	/**
	 * Listeners are copied under m_SyncListener and called without it. An EXCEPTION_IO first marks
	 * the connection as failed and starts disconnect, so listeners learn of the error while
	 * teardown is already under way. Unlike data delivery, an exception thrown by a listener here
	 * propagates to the caller.
	 */
	private void fireSerialPortException(CommSerialPortException p_CommSerialPortException)
	{
		// ---------------------
		
		if (p_CommSerialPortException == null) return;
		
		ArrayList< CommSerialPortEventListener > o_CommSerialPortEventListeners;
		synchronized(m_SyncListener) {
			if (s_DebugOn) System.out.println(this.getClass().getSimpleName() + " Exception: Type " + p_CommSerialPortException.getExceptionType() + "Message " + p_CommSerialPortException.getMessage());
			
			o_CommSerialPortEventListeners = new ArrayList< CommSerialPortEventListener >(m_InputListeners.size());
			o_CommSerialPortEventListeners.addAll(m_InputListeners);
		} // sync
		
		// IO-Fehler: Verbindung trennen
		if (p_CommSerialPortException.getExceptionType() == CommSerialPortException.EXCEPTION_IO) {
			m_IOExceptionOccured = true;
			this.disconnect();
		}
		
		for (int intListener = 0; intListener < o_CommSerialPortEventListeners.size(); intListener++) {
			CommSerialPortEventListener o_CommSerialPortEventListener = o_CommSerialPortEventListeners.get(intListener);
			if (o_CommSerialPortEventListener == null) continue;

			o_CommSerialPortEventListener.eventCommSerialPortException(
				p_CommSerialPortException
			);
		} // for
		o_CommSerialPortEventListeners.clear();
	} // fireSerialPortException
	
	/**
	 * Forwards a raw port event, even a null one, to each listener's eventCommSerialPortComm;
	 * exceptions from listeners propagate.
	 */
	private void fireSerialPortEvent(CommSerialPortEvent p_CommSerialPortEvent) {
		// ---------------------
		
		ArrayList< CommSerialPortEventListener > o_CommSerialPortEventListeners;
		synchronized(m_SyncListener) {
			if (s_DebugOn) {
				if (p_CommSerialPortEvent != null) {
					System.out.println(this.getClass().getSimpleName() + " SerialPortEvent: Type " + p_CommSerialPortEvent.getEventType());
				} else {
					System.out.println(this.getClass().getSimpleName() + " SerialPortEvent: unknown");
				}
			} // debug
			
			o_CommSerialPortEventListeners = new ArrayList< CommSerialPortEventListener >(m_InputListeners.size());
			o_CommSerialPortEventListeners.addAll(m_InputListeners);
		} // sync
		
		for (int intListener = 0; intListener < o_CommSerialPortEventListeners.size(); intListener++) {
			CommSerialPortEventListener o_CommSerialPortEventListener = o_CommSerialPortEventListeners.get(intListener);
			if (o_CommSerialPortEventListener == null) continue;
			
			o_CommSerialPortEventListener.eventCommSerialPortComm(
				p_CommSerialPortEvent
			);
		} // for
		o_CommSerialPortEventListeners.clear();
	} // fireSerialPortEvent
	
	/**
	 * Status values come from CommSerialPortEventListener, e.g. SERIALPORT_CONNECTED from
	 * doConnect and SERIALPORT_NOTCONNECTED from the disconnect thread.
	 */
	private void fireSerialPortConnection(int p_ConnectionStatus) {
		// ---------------------
		
		ArrayList< CommSerialPortEventListener > o_CommSerialPortEventListeners;
		synchronized(m_SyncListener) {
			if (s_DebugOn) System.out.println(this.getClass().getSimpleName() + " ConnectionStatus: " + p_ConnectionStatus);
			
			o_CommSerialPortEventListeners = new ArrayList< CommSerialPortEventListener >(m_InputListeners.size());
			o_CommSerialPortEventListeners.addAll(m_InputListeners);
		} // sync
		
		for (int intListener = 0; intListener < o_CommSerialPortEventListeners.size(); intListener++) {
			CommSerialPortEventListener o_CommSerialPortEventListener = o_CommSerialPortEventListeners.get(intListener);
			if (o_CommSerialPortEventListener == null) continue;

			o_CommSerialPortEventListener.eventCommSerialPortConnection(
				p_ConnectionStatus
			);
		} // for
		o_CommSerialPortEventListeners.clear();
	} // fireSerialPortConnection
	
	/**
	 * Acts only when the given port is the one currently published. Listeners get
	 * HARDWARE_PLUGGED_OFF before the disconnect starts.
	 */
	public void eventRXTXPortDisconnected(SerialPort p_RXTXPort) {
		// -----------------
		
		// Port dieses Objekts?
		if (p_RXTXPort == m_RXTXPort) {
			
			fireSerialPortException(new CommSerialPortException(
				CommSerialPortException.EXCEPTION_HARDWARE_PLUGGED_OFF,
				"Hardware was disconnected!"
			) );
			
			this.disconnect();
		}
	} // eventRXTXPortDisconnected
	
	/**
	 * Called by the reader or writer thread at its end when it stopped on an error. Both
	 * parameters are ignored and the connection is torn down.
	 */
	public void eventErrorOccured(
		SerialWriter p_SerialWriter,
		SerialReader p_SerialReader)
	{
		// ---------------------
		
		// Verbindung trennen
		this.disconnect();
	} // eventErrorOccured
		
	/**
	 * Inner reader: parseSerialEvent reads on jSerialComm's event thread and queues jobs, which
	 * this class's own thread runs, so data delivery to listeners happens on the reader thread
	 * rather than on the library's event thread.
	 */
	public class SerialReader implements Runnable {
		// ----------------------

		private CommSerialPortConnection m_CommSerialPortConnection;
		private SerialPort m_SerialPort;	
		
		private InputStream m_InputStream;
		/**
		 * Scratch array that each input-stream read fills; BUFFERLENGTH_DEFAULT bytes long.
		 */
		private byte[] m_ByteArray;
		/**
		 * Bytes waiting for listeners, valid from index 0 up to m_BytesNewCount; getBytesNew hands
		 * this array out.
		 */
		private byte[] m_BytesReaden;
		/**
		 * Number of valid bytes in m_BytesReaden; parseSerialEvent raises it and
		 * resetBytesNewCount lowers it.
		 */
		private int m_BytesNewCount;
		/**
		 * FIFO job queue for the reader thread, guarded by m_SyncReaderThread; a given Runnable is
		 * queued at most once at a time.
		 */
		private ArrayList< Runnable > m_ReaderJobs;

		private Thread m_ReaderThread;
		/**
		 * Set by close; the thread leaves its loop at its next wakeup.
		 */
		private boolean m_ReaderEndFlag;
		private boolean m_ReaderErrorFlag;
		/**
		 * Guards the job queue and the byte-counter decrement, and is the monitor the reader
		 * thread waits on.
		 */
		private final Object m_SyncReaderThread = new Object();
		/**
		 * Single shared job instance, so several data events that arrive before the thread runs
		 * queue only one delivery.
		 */
		private Runnable m_Runnable_FireSerialPortReadData;
		private SerialPortDataListener m_SerialPortEventListener;
		
		/**
		 * Builds the buffers and thread, then takes the port's input stream and registers the data
		 * listener. A failure calls disconnect on the owner. The thread is started even after a
		 * failure, and a missing input stream makes it report EXCEPTION_IO and stop.
		 */
		public SerialReader(
			CommSerialPortConnection p_CommSerialPortConnection,
			SerialPort p_SerialPort
		)
		{
			// -----------------
				
			m_CommSerialPortConnection = p_CommSerialPortConnection;
			m_SerialPort = p_SerialPort;				

			initMembers();		
			
			try {
				
				m_InputStream = m_SerialPort.getInputStream();
				
				// DataListener 
				try {
					m_SerialPort.addDataListener(getSerialPortEventListener());
				} catch (Exception e_TooManyListenersException) {
					m_CommSerialPortConnection.disconnect();
				
					fireSerialPortException(
						new CommSerialPortException(
							CommSerialPortException.EXCEPTION_TOOMANYLISTENERS,
							"Error: too many serialport listeners " + this.getClass().getName() + " - " + m_SerialPort.getSystemPortName() + ""
						)
					);
				} // try
			} catch (Exception e) {
				m_CommSerialPortConnection.disconnect();
			} // try

			m_ReaderThread.start();
		} // Constructor
		
		private void initMembers() {
			// ---------------------

			m_ByteArray = new byte[BUFFERLENGTH_DEFAULT];
			m_BytesReaden = new byte[BUFFERLENGTH_DEFAULT];
			
			// Listens for incoming data and for the device going away; both events go to
			// parseSerialEvent.
			m_SerialPortEventListener = new SerialPortDataListener() {
				public int getListeningEvents() {
					return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
				}

				public void serialEvent(final SerialPortEvent p_SerialEvent) {
					parseSerialEvent(p_SerialEvent);
				} // serialEvent
			};

			m_Runnable_FireSerialPortReadData = new Runnable() {
				public void run() {
					fireSerialPortReadData();
				} // run
			};

			m_ReaderJobs = new ArrayList< Runnable >();
			// Created here but started only at the end of the constructor, once the stream and the
			// listener are in place.
			m_ReaderThread = new Thread(this, "Thread_Comm_SerialReader");
			m_ReaderEndFlag = false;
			m_ReaderErrorFlag = false;
		} // initMembers
		
		/**
		 * The flag is set first and then notifyAll is called, so a reader waiting for jobs wakes
		 * up and sees the flag. The join is skipped on the reader's own thread and waits at most
		 * 10 s.
		 */
		public void close() {
			// -----------------

			// Anweisung zum beenden geben
			m_ReaderEndFlag = true;
			
			synchronized(m_SyncReaderThread) {
				m_SyncReaderThread.notifyAll();
			}
			
			// Warten bis der Thread beendet ist
			try {
				if (Thread.currentThread() != m_ReaderThread) m_ReaderThread.join(10000);
			} catch( InterruptedException e) {
			}
		} // close

		public int getReaderBufferLength() {
			// ---------------------
		
			if (m_BytesReaden == null) return 0;
	
			return m_BytesReaden.length;	
		} // getReaderBufferLength
		
		public SerialPortDataListener getSerialPortEventListener() {
			// ---------------------
		
			return m_SerialPortEventListener;	
		} // getSerialPortEventListener
		
		
		public int getBytesNewCount() {
			// ---------------------
	
			return m_BytesNewCount;		
		} // getBytesNewCount
		
		/**
		 * Called after listeners consumed p_BytesCount bytes. The decrement runs under the reader
		 * lock, while increments happen in parseSerialEvent under m_SyncParseReadenBytes.
		 */
		public void resetBytesNewCount(int p_BytesCount) {
			// ---------------------
	
			synchronized(m_SyncReaderThread) {
				m_BytesNewCount -= p_BytesCount;		
			} // sync reader
		} // resetBytesNewCount
		
		/**
		 * Returns the live buffer, not a copy; the valid bytes run from index 0 to
		 * getBytesNewCount minus 1.
		 */
		public byte[] getBytesNew() {
			// ---------------------
			
			return m_BytesReaden;
		} // getBytesNew
		
		/**
		 * Runs on jSerialComm's event thread. A data event copies input into m_BytesReaden and
		 * queues delivery, a disconnect event goes to the owner, and any other event type is
		 * forwarded to listeners through a reader job.
		 */
		public void parseSerialEvent(final SerialPortEvent p_SerialPortEvent) {
			// -----------------------------------------

			if ((p_SerialPortEvent.getEventType() | SerialPort.LISTENING_EVENT_DATA_AVAILABLE) > 0) {
				fireSerialPortEvent(new CommSerialPortEvent(m_SerialPort, p_SerialPortEvent));
			}
			switch (p_SerialPortEvent.getEventType()) {
			case SerialPort.LISTENING_EVENT_DATA_AVAILABLE:
				// -----------------------
				
				final InputStream o_InputStream = m_InputStream;				
				// Reading stops here when there is no stream, after an I/O error on the
				// connection, or when there is no scratch buffer.
				if (o_InputStream == null) return;
							
				if (CommSerialPortConnection.this.m_IOExceptionOccured) return;
				
				if (m_ByteArray == null) return;
				
				// Eingehender Zwischenspeicher ist exklusiv nur für einen Listener
				synchronized(m_SyncParseReadenBytes) {
					// The lock is held while copying and is released only during the waits below,
					// which lets fireSerialPortReadData take it on the reader thread.
					byte[] o_ByteArray = m_ByteArray;
					try {
						int intDataAvailable = 0;
						int intDataLength = 0;
						int intReadByte = 0;

						// Read DataAvailable
						// No Sync, because otherwise read is blocked
						intDataAvailable = o_InputStream.available();
						// Read Data
						if (intDataAvailable != 0) {
							// Reads up to the free space of the scratch array, at most 1024 bytes,
							// e.g. 300 bytes when 300 are available.
							intReadByte = o_InputStream.read(
								o_ByteArray, 
								intDataLength, 
								o_ByteArray.length - intDataLength
							);
						
							// Copy read data to ReaderBuffer
							while(
								intReadByte > 0 && 
								intDataLength < o_ByteArray.length &&
								m_BytesNewCount <= m_BytesReaden.length - intReadByte
							) {
								// The loop above copies only while the new bytes fit after those
								// already waiting: with 900 waiting and 200 read, the test 900 <=
								// 1024 - 200 fails and nothing is copied. Here each read byte is
								// appended at m_BytesNewCount.
								for (int intByte = 0; intByte < intReadByte; intByte++) {
									m_BytesReaden[m_BytesNewCount] = o_ByteArray[intDataLength + intByte]; 
									m_BytesNewCount++;
								} // for ByteCopy
								// Eingelesene Bytesanzahl 
								// Vergleichen mit zu lesenden Bytesanzahl
								intDataLength += intReadByte;
							
								// --------------------------------
								
								// Letztes Paket
								if (
									intDataLength == o_ByteArray.length ||
									intDataLength >= intDataAvailable
								) {
									// A batch is complete once the scratch array is full or
									// everything reported available has been read; e.g. 300
									// available and 300 read sets intDataLength to 300 and queues
									// delivery. The wait then lets the reader thread deliver
									// before more bytes are appended.
									addReaderJob(m_Runnable_FireSerialPortReadData);									
									
									try {
										m_SyncParseReadenBytes.wait(1000);
									} catch (Exception ex) {}
									
									// The next reads start again at the beginning of the scratch
									// array.
									intDataLength = 0;
									intReadByte = 0;
								} // if
							
								// Read DataAvailable
								// No Sync, because otherwise read is blocked
								intDataAvailable = o_InputStream.available();
								// Stops once the stream reports nothing more; a later data event
								// starts a new pass.
								if (intDataAvailable <= 0) break;
							
								// Read Data
								intReadByte = o_InputStream.read(
									o_ByteArray, 
									intDataLength, 
									o_ByteArray.length - intDataLength
								);
							} // while
						} // available

						// Delivers bytes copied since the last delivery, e.g. 300 read while 500
						// were reported and then nothing more available.
						if (intDataLength > 0) {
							addReaderJob(m_Runnable_FireSerialPortReadData);									
							
							try {
								m_SyncParseReadenBytes.wait(1000);
							} catch (Exception ex) {}
						}
					} catch (final IOException e_IOException) {
						// The flag makes the reader thread leave its loop, after which it runs the
						// queued jobs, including this report, which fires EXCEPTION_IO and so
						// starts a disconnect.
						m_ReaderErrorFlag = true;
						
						Runnable o_Runnable = new Runnable() {
							public void run() {
								// Fehler als CommSerialPortException
								// über den Reader-Thread melden
								fireSerialPortException(
									new CommSerialPortException(
										CommSerialPortException.EXCEPTION_IO,
										e_IOException.getMessage(),
										e_IOException.getCause()
									)
								);
							}
						};
						
						addReaderJob(o_Runnable);
					} // try
				} // sync
				
				break;
					
			case SerialPort.LISTENING_EVENT_PORT_DISCONNECTED:
				// -------------------------------
				
				if (m_CommSerialPortConnection != null) {
					// The owner reports HARDWARE_PLUGGED_OFF and disconnects.
					m_CommSerialPortConnection.eventRXTXPortDisconnected(m_RXTXPort);
				}
				
				break;
				
			default:
				// ----------------------
				
				Runnable o_Runnable = new Runnable() {
					public void run() {
						SerialPort o_SerialPort = m_SerialPort;
						if (o_SerialPort == null) return;
						if (p_SerialPortEvent == null) return;
						fireSerialPortEvent(new CommSerialPortEvent(o_SerialPort, p_SerialPortEvent));
					} // run
				};
				
				// Each such event gets its own job instance, so the duplicate check in
				// addReaderJob does not merge them.
				addReaderJob(o_Runnable);					
			} // switch
		} // parseSerialEvent
		
		/**
		 * Null is ignored and an instance already queued is not added twice; notifyAll wakes the
		 * reader thread if it is waiting for work.
		 */
		private void addReaderJob(Runnable p_Runnable) {
			// ----------------------------------
			
			if (p_Runnable == null) return;
			
			synchronized(m_SyncReaderThread) {
				if (m_ReaderJobs.contains(p_Runnable)) return;
				
				m_ReaderJobs.add(p_Runnable);
				m_SyncReaderThread.notifyAll();				
			}
		} // addReaderJob
		
		/**
		 * Job loop of the reader thread: it waits on m_SyncReaderThread while the queue is empty,
		 * takes jobs in FIFO order and runs each outside the lock, so new jobs can be queued
		 * meanwhile; exceptions thrown by jobs are swallowed. It ends on close or on an error, and
		 * a missing input stream is reported as EXCEPTION_IO and also ends it.
		 */
		public void run() {
			// ------

			Runnable o_ReaderJob = null;
			
			while(
				// Flag: Ist das Ende eingeleitet
				!m_ReaderEndFlag &&
				// Flag: Ist ein Fehler aufgetreten
				!m_ReaderErrorFlag ||
				// Fehlender InputStream wird im Loop als Fehler gemeldet
				m_InputStream == null
			) {				
				synchronized(m_SyncReaderThread) {
					if (m_InputStream == null) {
						// Interner Thread Fehler; Verbindung trennen
						CommSerialPortException o_CommException = new CommSerialPortException(
							CommSerialPortException.EXCEPTION_IO,
							"Error SerialReader: InputStream == null"
						);

						fireSerialPortException(o_CommException);
						
						// Reader Fehler Flag setzen
						m_ReaderErrorFlag = true;
						
						// Reader schließen
						break;
					}
					
					// Keine Jobs
					if (m_ReaderJobs.size() <= 0) {
						try {
							// Woken by addReaderJob or close; continue rechecks the end and error
							// flags before a job is taken.
							m_SyncReaderThread.wait();

							// Dann sind entweder Jobs oder der Kill-Befehl
							continue;
						} catch( InterruptedException e) {
						}
					} else {
						// Nehme den ersten Job
						o_ReaderJob = m_ReaderJobs.get(0);
						m_ReaderJobs.remove(0);
					}
				} // sync readr
				
				if (o_ReaderJob != null) {
					try {
						// Job ausserhalb der Synchronisierung ausführen
						o_ReaderJob.run();
					} catch (Exception ex) {}
				} // doRunJob
			} // while
			
			// Teardown after the loop: close the input stream, run the jobs still queued, zero the
			// shared buffer and, if the loop ended on an error, ask the owner to disconnect.
			synchronized(m_SyncReaderThread) {
				// Auch Close des InputStreams
				if (m_InputStream != null) {
					try {
						m_InputStream.close();
						m_InputStream = null;
					} catch (Exception ex) {
						// Ignore
					}
				}
		
				/*
				OK; Reader schliessen
				Alle Jobs am Ende noch ausführen bevor der Thread sich
				endgültig beendet
				
				Weil: Wenn ein Fehler aufgetreten ist,
				dann wird im Job per IOException-Error 
				das Disconnect eingeleitet
				*/
				
				while(m_ReaderJobs.size() > 0) {
					synchronized(m_SyncReaderThread) {
						// Nehme den ersten Job
						o_ReaderJob = m_ReaderJobs.get(0);
						m_ReaderJobs.remove(0);
					} // sync reader prio
				
					if (o_ReaderJob == null) continue;
					
					o_ReaderJob.run();
				}
				m_ReaderJobs.clear();
				
				// Buffer leeren
				for (int intByte = 0; intByte < m_BytesReaden.length; intByte++) m_BytesReaden[intByte] = (byte)0x00;
		
				// Fehler melden
				if (m_ReaderErrorFlag) m_CommSerialPortConnection.eventErrorOccured(null, this);
			}
		} // run
	} // Reader


	/**
	 * Reusable send buffer: the array may be longer than the data, and only the first
	 * getDataLength bytes are written.
	 */
	public static class ByteArray_Write {
		// ---------------------
		
		private byte[] m_ByteArray;
		private int m_DataLength;
		
		public ByteArray_Write(int p_DataLength) {
			// -------------------
			
			m_DataLength = p_DataLength;
			
			initMembers();
		} // Constructor
		
		private void initMembers() {
			// --------------
			
			m_ByteArray = new byte[m_DataLength];
		} // initMembers
		
		public int getByteArrayLength() {
			// -----------------
			
			return m_ByteArray.length;
			
		} // getByteArrayLength
		
		public int getDataLength() {
			// --------------------
			
			return m_DataLength;
		} // getDataLength
		
		/**
		 * Grows the array only when needed, without keeping its old contents; e.g. with capacity
		 * 64, a length of 10 keeps the array and a length of 200 replaces it with a 200-byte one.
		 */
		public void setDataLength(int p_DataLength) {
			// ----------------------
			
			if (p_DataLength > m_ByteArray.length) m_ByteArray = new byte[p_DataLength];
			m_DataLength = p_DataLength;
		} // setDataLength
		
		public byte[] getByteArray() {
			// ------------------------------
			
			return m_ByteArray;
		} // getByteArray
	}
	
	
	/**
	 * Pool of send buffers shared by all connections: the writer fills it after sending and
	 * getByteArrayWrite drains it. It is guarded by s_SyncPoolByteArrayWrite and capped at
	 * s_PoolSizeMax_ByteArrayWrite entries.
	 */
	public static ArrayList< ByteArray_Write > s_PoolByteArrayWrite = new ArrayList< ByteArray_Write >(5);
	public static final Object s_SyncPoolByteArrayWrite = new Object();
	public static int s_PoolSizeMax_ByteArrayWrite = 100;

	/**
	 * Returns a buffer whose data length equals p_DataLength: the first pooled buffer with enough
	 * capacity, else a new one while the pool holds fewer than s_PoolSizeMax_ByteArrayWrite
	 * entries, else the last pooled buffer grown to fit. E.g. with pooled capacities 16 and 64, a
	 * request for 40 takes the 64 one and sets its length to 40.
	 */
	public static ByteArray_Write getByteArrayWrite(int p_DataLength) {
		// -------------------------------------------
		
		ByteArray_Write o_ByteArray_Write = null;
		
		synchronized(s_SyncPoolByteArrayWrite) {
			if (s_PoolByteArrayWrite.size() <= 0) {
				o_ByteArray_Write = new ByteArray_Write(p_DataLength);
				return o_ByteArray_Write;
			} // if
			
			// Search free ByteArray with correct size
			for (int intArray = 0; intArray < s_PoolByteArrayWrite.size(); intArray++) {
				o_ByteArray_Write = s_PoolByteArrayWrite.get(intArray);
				if (o_ByteArray_Write.getByteArrayLength() >= p_DataLength) {
					s_PoolByteArrayWrite.remove(intArray);
					
					o_ByteArray_Write.setDataLength(p_DataLength);
					
					return o_ByteArray_Write;
				}
				// Cleared so that, after the loop, null means no pooled buffer was large enough.
				o_ByteArray_Write = null;
			} // for
			
			if (o_ByteArray_Write == null) {
				if (s_PoolByteArrayWrite.size() < s_PoolSizeMax_ByteArrayWrite) {
					o_ByteArray_Write = new ByteArray_Write(p_DataLength);
					return o_ByteArray_Write;
				} // Add an new object
				
				// Pool is full; take the last in list
				o_ByteArray_Write = s_PoolByteArrayWrite.get(s_PoolByteArrayWrite.size() - 1);
				s_PoolByteArrayWrite.remove(s_PoolByteArrayWrite.size() - 1);
				
				o_ByteArray_Write.setDataLength(p_DataLength);
			} // Search is OK!
		}	 // sync
		
		return o_ByteArray_Write;
	} // getByteArrayWrite
	
	/**
	 * Returns a sent buffer to the pool unless the pool is full; null is ignored. Entries are not
	 * checked for duplicates, so each buffer must be returned only once.
	 */
	public static void addEmptyByteArrayWrite(ByteArray_Write p_ByteArray_Write) {
		// -------------------------------------------
		
		if (p_ByteArray_Write == null) return;
		
		synchronized(s_SyncPoolByteArrayWrite) {
			if (s_PoolByteArrayWrite.size() >= s_PoolSizeMax_ByteArrayWrite) return;
		
			s_PoolByteArrayWrite.add(p_ByteArray_Write);
		}	 // sync
		
		return;
	} // addEmptyByteArrayWrite

	
	/**
	 * Copies the caller's bytes into a pooled buffer, so the array may be reused right after the
	 * call. Without a writer, as after a disconnect, the bytes are dropped and nothing is
	 * reported.
	 */
	public void write(final byte[] p_ByteArray) {
		// ----------------------

		if (p_ByteArray == null) return;
		if (p_ByteArray.length <= 0) return;

		SerialWriter o_SerialWriter = m_SerialWriter;
		if (o_SerialWriter != null) {
			ByteArray_Write o_ByteArray_Write = getByteArrayWrite(p_ByteArray.length);
			System.arraycopy(
				p_ByteArray, 
				0, 
				o_ByteArray_Write.getByteArray(), 
				0, 
				p_ByteArray.length
			);
			write(o_ByteArray_Write);
		}
	} // write
	
	/**
	 * Queues the buffer for the writer thread, which returns it to the pool after sending, so
	 * callers must not touch it after this call; without a writer it is neither sent nor pooled.
	 */
	public void write(final ByteArray_Write p_ByteArrayWrite) {
		// ----------------------
		
		if (p_ByteArrayWrite == null) return;
		
		SerialWriter o_SerialWriter = m_SerialWriter;
		if (o_SerialWriter != null) {
			o_SerialWriter.write(p_ByteArrayWrite);
		}
	} // write




	/**
	 * Inner writer: a queue of pooled buffers drained by one thread, which writes them to the
	 * port's output stream in the order write was called, so callers do not wait for the port.
	 */
	public class SerialWriter implements Runnable {
		// ----------------------

		private CommSerialPortConnection m_CommSerialPortConnection;
		private SerialPort m_SerialPort;	
		
		private OutputStream m_OutputStream;
		
		private ArrayList< ByteArray_Write > m_DataArrays;
		
		private Thread m_WriterThread;
		private boolean m_WriterEndFlag;
		private boolean m_WriterErrorFlag;
		
		public SerialWriter(
			CommSerialPortConnection p_CommSerialPortConnection,
			SerialPort p_SerialPort
		)
		{
			// -----------------
		
			m_CommSerialPortConnection = p_CommSerialPortConnection;
			m_SerialPort = p_SerialPort;
		
			try {
				m_OutputStream = m_SerialPort.getOutputStream();
			} catch (Exception e) {
				m_CommSerialPortConnection.disconnect();
			}
			
			readResolve();		
		} // Constructor
		
		/**
		 * Also serves as the deserialization hook. It creates the queue and flags and starts the
		 * writer thread at priority NORM_PRIORITY + 2, keeping the default priority if that cannot
		 * be set.
		 */
		private Object readResolve() {
			// ----------------------
		
			m_WriterThread = new Thread(this, "Thread_Comm_SerialWriter");
			try {
				// Set Prio Normal plus 2
				m_WriterThread.setPriority(Thread.NORM_PRIORITY + 2);
			} catch (Exception ex) {
				
			}
			m_DataArrays = new ArrayList< ByteArray_Write>();
			m_WriterEndFlag = false;
			m_WriterErrorFlag = false;
			m_WriterThread.start();
			
			return this;
		} // readResolve

		/**
		 * Same sequence as the reader: flag, notify, then join for at most 10 s unless called on
		 * the writer thread. Queued buffers that were not sent are discarded without going back to
		 * the pool.
		 */
		public void close() {
			// -----------------
		
			// Anweisung zum beenden geben
			m_WriterEndFlag = true;
			
			synchronized(m_SyncWriterThread) {
				m_SyncWriterThread.notifyAll();
			} // sync
			
			// Warten bis der Thread beendet ist
			try {
				if (Thread.currentThread() != m_WriterThread) m_WriterThread.join(10000);
			} catch( InterruptedException e) {}
			
			// Restliche Auftrage löschen
			if (m_DataArrays != null) {
				synchronized(m_SyncWriterThread) {
					m_DataArrays.clear();
				}
			}
		} // close

		/**
		 * Empty buffers are dropped; others join the queue under m_SyncWriterThread and wake the
		 * writer thread.
		 */
		public void write(final ByteArray_Write p_ByteArrayWrite) {
			// -----------------------

			if (p_ByteArrayWrite == null) return;
			if (p_ByteArrayWrite.getDataLength() <= 0) return;

			synchronized(m_SyncWriterThread) {
				// New Dataarrays
				m_DataArrays.add(p_ByteArrayWrite);
				
				m_SyncWriterThread.notifyAll();
			} // sync
		} // write
				
		/**
		 * Writer loop: wait while the queue is empty, take the oldest buffer under the lock, then
		 * write it outside the lock so write calls can keep queuing during a slow send.
		 * Interrupted waits and write failures are reported as EXCEPTION_IO, which disconnects,
		 * and they end the loop. After the loop the output stream is closed and an error is passed
		 * to eventErrorOccured.
		 */
		public void run() {
			// -----------------------

			CommSerialPortException o_CommException;
			
			while(
				// Flag: Ist das Ende eingeleitet
				!m_WriterEndFlag &&
				// Flag: Ist ein Fehler aufgetreten
				!m_WriterErrorFlag ||
				// Fehlender OutputStream wird im Loop als Fehler gemeldet
				m_OutputStream == null
			) {
				// noch OK
				ByteArray_Write o_ByteArrayWrite = null;
				
				synchronized(m_SyncWriterThread) {
					if (m_OutputStream == null) {
						// Interner Thread Fehler; Verbindung trennen
						o_CommException = new CommSerialPortException(
							CommSerialPortException.EXCEPTION_IO,
							"Error SerialWriter: OutputStream == null"
						);

						fireSerialPortException(o_CommException);

						m_WriterErrorFlag = true;
						
						// writer schließen
						break;
					}

					if (m_DataArrays.size() <= 0) {
						try {
							// Woken by write or close; continue rechecks the flags and the queue.
							m_SyncWriterThread.wait();
						} catch (InterruptedException e_InterruptedException) {
							// Fehler melden
							o_CommException = new CommSerialPortException(
								CommSerialPortException.EXCEPTION_IO,
								e_InterruptedException.getMessage(),
								e_InterruptedException.getCause()
							);

							// Fehler Exception an alle Listener rausgeben
							fireSerialPortException(o_CommException);

							m_WriterErrorFlag = true;
						}
						
						// Dann gibts noch eine Nachricht nachzusenden oder refresh
						continue;
					} // Kein neuen Nachrichten zum senden
					
					// Warteschlange verlassen
					o_ByteArrayWrite = m_DataArrays.get(0);
					m_DataArrays.remove(0);
				} // wait exit

				if (o_ByteArrayWrite != null) {
					if (o_ByteArrayWrite.getDataLength() > 0) {
						try {
							// Schreiben ausserhalb der Synchronisierung
							m_OutputStream.write(o_ByteArrayWrite.getByteArray(), 0, o_ByteArrayWrite.getDataLength());
						} catch(IOException e_IOException) {
							// Fehler melden
							o_CommException = new CommSerialPortException(
								CommSerialPortException.EXCEPTION_IO,
								e_IOException.getMessage(),
								e_IOException.getCause()
							);

							// Fehler Exception an alle Listener rausgeben
							fireSerialPortException(o_CommException);

							// The failed buffer is not returned to the pool; continue goes
							// straight to the loop test, which now exits.
							m_WriterErrorFlag = true;
							
							continue;
						}
					}
				} // Daten sind versendet
				
				// A sent buffer goes back to the shared pool for reuse by later write calls.
				addEmptyByteArrayWrite(o_ByteArrayWrite);
			} // while
			
			synchronized(m_SyncWriterThread) {
				// Auch Close des Write streams
				if (m_OutputStream != null) {
					try {
						m_OutputStream.close();
						m_OutputStream = null;
					} catch( Exception e) {}
				}
			
				// Fehler melden
				if (m_WriterErrorFlag) m_CommSerialPortConnection.eventErrorOccured(this, null);
			} // sync write stream
		} // run
		
	} // Writer

} // CommSerialPortConnection
