package SwingModelPackage;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Base classes for the Swing models of the programs: a list model that a JList or JComboBox takes, with the renderer that shows its elements.
 */
public class TableAndListModel {
    // -----------------------------------------------------------------------------------------
    // --- List Renderer --------
    // -----------------------------------------------------------------------------------------
    public static abstract class ListRenderer extends DefaultListCellRenderer {
        public abstract String getStringValue(Object p_Element);

        public abstract String getStringToolTip(Object p_Element);

        @Override
        public Component getListCellRendererComponent(JList<?> p_List, Object p_Element, int p_Index, boolean p_IsSelected, boolean p_HasFocus) {
            // Hands the string value to the superclass instead of the element, so the cell shows
            // getStringValue's text rather than the element's toString.
            super.getListCellRendererComponent(p_List, getStringValue(p_Element), p_Index, p_IsSelected, p_HasFocus);
            setToolTipText(getStringToolTip(p_Element));
            // One component serves every cell, so text and tooltip must be set again on each call.
            return this;
        }
    } // ListRenderer

    // -----------------------------------------------------------------------------------------
    // --- List Model --------
    // -----------------------------------------------------------------------------------------
    public static abstract class ListModel<T> extends DefaultComboBoxModel<T> {
        /**
         * @param p_EmptyEntry  Whether the list starts with an empty (null) entry.
         */
        public ListModel(boolean p_EmptyEntry) {
            super();
            // The null entry is element 0 and counts in getSize. Renderers then get null and must
            // handle it.
            if (p_EmptyEntry) {addElement(null);}
        }

        public abstract ListRenderer getListRenderer();
    } // ListModel
} // TableAndListModel
