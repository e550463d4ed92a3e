/*
 * Binds a one-line text field to one DOM node. addDataNode picks the node that holds the value and
 * fills the field from it, or from a configured default. actionPerformed runs on Enter or when
 * focus leaves, and writes the field's text back into that node. refreshFromDataNodes binds the
 * same node again so the field picks up changes made elsewhere in the document.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Subclass of XComponent for textfields. 
 * 
 * @see XTextField
 * @see XTextArea
 * @see XSelect
 * @see XSelect1
 */
public class XInput extends XComponent implements ActionListener, FocusListener {

   private JTextField textField = new JTextField();
   /**
    * The text node or attribute being edited; null means nothing is bound, and edits are then
    * dropped.
    */
   private Node node;

   public XInput(String label) {
      super();
      textField.addFocusListener(this);
      textField.addActionListener(this);
      textField.setDisabledTextColor(Color.black);
      setLayout(new BorderLayout());
      add("Center", textField);
      setLabel(label);
   }
   public XInput() {
      this("New field:");
   }      
   public void clear() {
      this.node = null;
      this.textField.setText("");
   }
   /** set components enabled/disabled */
   public void setEnabled(boolean enable) {
      textField.setEnabled(enable);  
   }
   /** return the input JComponent (JTextField in this case) */
   public JTextField getTextField() {
      return textField;
   }
   public void refreshFromDataNodes() {
      Node dataNode = this.node;
      // clear sets node to null, so it is saved first; after an element was bound, this passes its
      // text child, which takes the Text branch below.
      clear();
      this.addDataNode(dataNode);
   }
   public void addDataNode(Node dataNode) {
      if (dataNode  instanceof Element) {
         node = dataNode.getFirstChild();
         if (node == null) {
            Document doc = dataNode.getOwnerDocument();
            node = doc.createTextNode("");
            // An empty element gets an empty text child so that later edits have a node to write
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
         textField.setText(val);
         this.actionPerformed(null);
      }
      else {
         textField.setText(val);
      }
   }

   private boolean isAttached(Node dataNode) {
      // An attribute has no parent in DOM, so the walk starts from its owner element and succeeds
      // only if it reaches a Document.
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
      String text = "" + textField.getText();
      // Text in parentheses, such as "(none)", is selected whole so typing replaces it; the ""
      // prefix keeps a null from reaching startsWith.
      if (text.startsWith("(") && text.endsWith(")"))
         textField.selectAll(); 
   }
   public void focusLost(FocusEvent evt) {
      actionPerformed(null);
      textField.select(0,0);
   }
   public void actionPerformed(ActionEvent evt) {
      String text = textField.getText();
      if (node == null || text == null)
         return;
      // Writes only on a real change: a null value with empty text is left alone, while value "a"
      // with text "b" writes "b".
      if ((node.getNodeValue() == null && text.length() > 0) ||
          (node.getNodeValue() != null && !node.getNodeValue().equals(text))) {
         node.setNodeValue(text); 
      }
   }
}
