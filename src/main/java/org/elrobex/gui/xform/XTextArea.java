/*
 * Binds a word-wrapped, scrollable multi-line text area to one DOM node. addDataNode picks the
 * text node or attribute that holds the value and shows it, or shows a trimmed default for a node
 * outside any document. The text is written back by actionPerformed, which here runs only on focus
 * loss and from addDataNode: no action listener is registered, and a text area fires no action
 * events. refreshFromDataNodes binds the same node again to pick up changes made elsewhere.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Subclass of XComponent for multi-line textareas. 
 * 
 * @see XInput
 * @see XTextField
 * @see XSelect
 * @see XSelect1
 */
public class XTextArea extends XComponent implements ActionListener, FocusListener {

   private JTextArea textArea = new JTextArea();
   /**
    * The text node or attribute being edited; null when nothing is bound.
    */
   private Node node;
   private Element bind;
   private JScrollPane scroller;

   public XTextArea(String label) {
      super();
      textArea.setDisabledTextColor(Color.black);
      // Only a focus listener is added, so edits are committed when focus leaves the area.
      textArea.addFocusListener(this);
      textArea.setLineWrap(true);
      // Lines wrap at word boundaries, so the scroller below never needs a horizontal bar.
      textArea.setWrapStyleWord(true);
      textArea.setTabSize(4);
      // Three rows set the preferred height; longer text scrolls vertically inside the scroller.
      textArea.setRows(3);
      scroller = new JScrollPane(textArea);
      scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      setLayout(new BorderLayout());
      add("Center", scroller);
      setLabel(label);
   }
   public XTextArea() {
      this("New field:");
   }      
   public void clear() {
      this.node = null;
      this.textArea.setText("");
   }
   /** set components enabled/disabled */
   public void setEnabled(boolean enable) {
      textArea.setEnabled(enable);  
   }
   /** return the input JComponent (JTextArea in this case) */
   public JTextArea getTextField() {
      return textArea;
   }
   public void refreshFromDataNodes() {
      // Saved first because clear sets node to null; after an element was bound, this is its text
      // child.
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
            // An empty element gets an empty text child so later edits have a node to write into.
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
         textArea.setText(val);
         this.actionPerformed(null);
      }
      else {
         textArea.setText(val);
      }
   }
   private boolean isAttached(Node dataNode) {
      // An attribute has no DOM parent, so the walk starts from its owner element and succeeds
      // only on reaching a Document.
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
      String text = "" + textArea.getText();
      // Text in parentheses, such as "(none)", is selected whole so typing replaces it.
      if (text.startsWith("(") && text.endsWith(")"))
         textArea.selectAll(); 
   }
   public void focusLost(FocusEvent evt) {
      actionPerformed(null);
      // select(0,0) drops any selection left by focusGained.
      textArea.select(0,0);
   }
   public void actionPerformed(ActionEvent evt) {
      String text = textArea.getText();
      if (node == null || text == null)
         return;
      // Writes only on a real change: value "a" with text "b" writes "b", while a null value with
      // empty text is left alone.
      if ((node.getNodeValue() == null && text.length() > 0) ||
          (node.getNodeValue() != null && !node.getNodeValue().equals(text))) {
         node.setNodeValue(text); 
      }
   }
}
