/*
 * Shows a bound DOM value as the text of a button and keeps the two in step. addDataNode picks the
 * node holding the value and puts that value, or a trimmed default, on the button. actionPerformed
 * runs on a click or when focus leaves; it writes the button text back and, on a real change,
 * fires an edited event for the node. configure replaces the button text with the form caption.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Subclass of XComponent for buttons. 
 * 
 * @see XForm
 */
public class XSubmit extends XComponent implements ActionListener, FocusListener {

   private JButton button = new JButton();
   private Node node;
   private Element bind;

   public XSubmit(String label) {
      super();
      button.addFocusListener(this);
      button.addActionListener(this);
      setLayout(new BorderLayout());
      add("Center", button);
      // The label argument is ignored; the caption goes on the button instead and the label stays
      // empty.
      setLabel("");
   }
   public XSubmit() {
      this("New field:");
   }      
   public void clear() {
      this.node = null;
      this.button.setText("");
   }
   /** set components enabled/disabled */
   public void setEnabled(boolean enable) {
      button.setEnabled(enable);  
   }
   /** return the input JComponent (JButton in this case) */
   public JButton getTextField() {
      return button;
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
            // An empty element gets an empty text child so the button text has a node to write
            // into.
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
      if (!isAttached(dataNode) && val.trim().length() < 1 && defaultValue != null) {
         val = defaultValue.trim();
         button.setText(val);
         this.actionPerformed(null);
      }
      else {
         button.setText(val);
      }
   }
   private boolean isAttached(Node dataNode) {
      // An attribute has no DOM parent, so the walk starts from its owner element.
      if (dataNode instanceof Attr) dataNode = ((Attr) dataNode).getOwnerElement();
      while (dataNode != null && !(dataNode instanceof Document)) {
         dataNode = dataNode.getParentNode();
      }
      return (dataNode == null) ? false : true;
   }
   public void configure(Element pairTypeElement) {
      // Overwrites whatever addDataNode put on the button with the form caption.
      button.setText(getCaptionXForm());
      setLabel("");
   }
   public void focusGained(FocusEvent evt) {
   }
   public void focusLost(FocusEvent evt) {
      actionPerformed(null);
   }
   public void actionPerformed(ActionEvent evt) {
      String text = button.getText();
      if (node == null || text == null)
         return;
      // Null value with empty text counts as unchanged; otherwise any difference triggers a write.
      if ((node.getNodeValue() == null && text.length() > 0) ||
          (node.getNodeValue() != null && !node.getNodeValue().equals(text))) {
         node.setNodeValue(text); 
         // Listeners are told only when the node's value actually changed.
         fireEditedEvent(node);
      }
   }
}
