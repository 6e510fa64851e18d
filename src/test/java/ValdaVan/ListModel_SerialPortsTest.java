/*
 * Checks the text and tooltip that the ListModel_SerialPorts renderer gives a port, and the text
 * it gives a null element.
 */
package ValdaVan;

import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class ListModel_SerialPortsTest {
    @Test
    void rendererShowsDescriptionAndName() {
        ListModel_SerialPorts o_ListModel = new ListModel_SerialPorts();
        // getCommPort builds a port object for the path without opening it.
        o_ListModel.addElement(SerialPort.getCommPort("/dev/null"));
        JList<SerialPort> o_List = new JList<SerialPort>(o_ListModel);
        o_List.setCellRenderer(o_ListModel.getListRenderer());

        JLabel o_Cell = (JLabel) o_List.getCellRenderer().getListCellRendererComponent(o_List, o_ListModel.getElementAt(0), 0, false, false);
        assertEquals("User-Specified Port (null)", o_Cell.getText());
        assertEquals("User-Specified Port (null)", o_Cell.getToolTipText());

        // A null element at index -1, as a JComboBox renders its closed box with no selection,
        // must give empty text.
        o_Cell = (JLabel) o_List.getCellRenderer().getListCellRendererComponent(o_List, null, -1, false, false);
        assertEquals("", o_Cell.getText());
    }
}
