/*
 * Ties a single-selection combo box to one DOM node. addDataNode chooses the text node or
 * attribute holding the value. actionPerformed runs on a combo action or when focus leaves, and
 * copies the combo box's tooltip text into that node when it differs. The node's current value is
 * read but never displayed, and the combo items are not consulted.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Subclass of XComponent for single selection. 
 * 
 * @see XSelect
 * @see XInput
 * @see XTextField
 * @see XTextArea
 */
public class XSelect1 extends XComponent implements ActionListener, FocusListener {

   private JComboBox comboField = new JComboBox();
   /**
    * The bound text node or attribute; null when nothing is bound, so writes are skipped.
    */
   private Node node;
   private Element bind;

   public XSelect1(String label) 
   {
      super();
      comboField.addFocusListener(this);
      comboField.addActionListener(this);
      // Placeholder item that clear selects again through index 0.
      comboField.addItem("SINGLE SELECTION");
      setLayout(new BorderLayout());
      add("Center", comboField);
      setLabel(label);
   }
   public XSelect1() 
   {
      this("New field:");
   }      
   public void clear() 
   {
      this.node = null;
      if (this.comboField.getItemCount() > 0)
         this.comboField.setSelectedIndex(0);
      // Clearing leaves the combo box disabled until setEnabled(true) is called.
      this.comboField.setEnabled(false);
   }
   /** set components enabled/disabled */
   public void setEnabled(boolean enable) 
   {
      comboField.setEnabled(enable);  
   }
   /** return the input JComponent (JComboBox in this case) */
   public JComboBox getTextField() {
      return comboField;
   }
   public void refreshFromDataNodes() {
      // Saved first because clear sets node to null.
      Node dataNode = this.node;
      clear();
      this.addDataNode(dataNode);
   }
   public void addDataNode(Node dataNode) {
      if (dataNode  instanceof Element) {
         node = dataNode.getFirstChild();
         if (node == null) {
            Document doc = dataNode.getOwnerDocument();
            node = doc.createTextNode("");
            // An empty element gets a text child so there is a node to write into.
            dataNode.appendChild(node);                  
         }
      }
      else if (dataNode instanceof Attr) {
         node = dataNode;
      }
      else if (dataNode instanceof Text) {
         node = dataNode;
      }
      else {
         node = null;               
      }
    
      String val = (node != null) ? node.getNodeValue() : "";
      String defaultValue = XMLUtil.getStringValue(this.getComponentElement(), "default");
      /** if nodes are not attached (null) show default value */
      if (!isAttached(dataNode) && val.trim().length() < 1 && defaultValue != null) 
      {
         this.actionPerformed(null);
      }
   }
   private boolean isAttached(Node dataNode) {
      // Attributes have no DOM parent, so the walk starts from the owner element and succeeds only
      // on reaching a Document.
      if (dataNode instanceof Attr) dataNode = ((Attr) dataNode).getOwnerElement();
      while (dataNode != null && !(dataNode instanceof Document)) {
         dataNode = dataNode.getParentNode();
      }
      return (dataNode == null) ? false : true;
   }
   public void configure(Element pairTypeElement) {
      setLabel(getCaptionXForm());
   }
   public void focusGained(FocusEvent evt) {
   }
   public void focusLost(FocusEvent evt) {
      actionPerformed(null);
   }
   public void actionPerformed(ActionEvent evt) {
      // getToolTipText returns null when no tooltip is set, which ends the method without a write.
      String text = comboField.getToolTipText();
      if (node == null || text == null)
         return;
      // A write happens only when text and node value differ, for example value "x" and text "y".
      if ((node.getNodeValue() == null && text.length() > 0) ||
          (node.getNodeValue() != null && !node.getNodeValue().equals(text))) {
         node.setNodeValue(text); 
      }
   }
}
