/*
 * A list model for jSerialComm SerialPort entries whose renderer shows each port as its
 * description followed by its system name in parentheses. The tooltip uses the same text. The
 * renderer is an anonymous class that is created once after the superclass constructor and
 * returned by getListRenderer.
 */
package ValdaVan;

import SwingModelPackage.TableAndListModel;

import com.fazecast.jSerialComm.SerialPort;

public class ListModel_SerialPorts extends TableAndListModel.ListModel<SerialPort> {
    // -----------------------------------------------------------------------------------------
    // --- Variables --------
    // -----------------------------------------------------------------------------------------
    public static final int COLUMNCOUNT = 3;
    public TableAndListModel.ListRenderer m_ListRenderer;
    
    // -----------------------------------------------------------------------------------------
    // --- Constructor --------
    // -----------------------------------------------------------------------------------------
    public ListModel_SerialPorts() {
        // Until initComponentsFurther runs below, m_ListRenderer is null, so getListRenderer
        // returns null if it is called during the superclass constructor.
        super(false);
        
        initComponentsFurther();
    }
    
    private void initComponentsFurther() {
        m_ListRenderer = new TableAndListModel.ListRenderer() {
            @Override
            public String    getStringValue(Object p_Element) {
                // Elements are cast to SerialPort, so this renderer works only for lists that hold
                // SerialPort objects.
                return getDisplayName_String((SerialPort) p_Element);
            }
    
            @Override
            public String    getStringToolTip(Object p_Element) {
                return getToolTipText_String((SerialPort) p_Element);
            }
        };
    }
    
    // -----------------------------------------------------------------------------------------
    // --- CommSerialPort specific --------
    // -----------------------------------------------------------------------------------------
    public String getDisplayName_String(SerialPort p_SerialPort) {
        // A null port renders as an empty string rather than throwing.
        if (p_SerialPort == null) {return "";}
        StringBuilder o_StringBuilder = new StringBuilder();
        // For description "USB Serial" and port "COM3", the result is "USB Serial (COM3)".
        o_StringBuilder.append(p_SerialPort.getPortDescription());
        o_StringBuilder.append(" (");
        o_StringBuilder.append(p_SerialPort.getSystemPortName());
        o_StringBuilder.append(")");
        return o_StringBuilder.toString();
    }

    public String getToolTipText_String(SerialPort p_SerialPort) {
        // The tooltip reuses the display text, so both change together.
        return getDisplayName_String(p_SerialPort);
    }

    // -----------------------------------------------------------------------------------------
    // --- TableAndListModel specific --------
    // -----------------------------------------------------------------------------------------    
    /**
     * @return the m_ListRenderer
     */
    @Override
    public TableAndListModel.ListRenderer  getListRenderer() {
        return m_ListRenderer;
    }
}
