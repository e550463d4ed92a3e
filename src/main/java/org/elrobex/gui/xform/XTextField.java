/*
 * Binds a text field to one DOM node and to a matching string in a language document held by the
 * parent form. addDataNode binds the node as the other components do. It then uses the node's
 * name, or its parent element's name, to choose the first, second or third language document and
 * to label the field with that language's name. Next it finds a string entry in that document by
 * id and loads its text into the field. actionPerformed writes changed text to both the bound node
 * and that entry, and marks the node's document edited.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Subclass of XComponent for textfields. 
 * 
 * @see XInput
 * @see XTextArea
 * @see XSelect
 * @see XSelect1
 */
public class XTextField extends XComponent implements ActionListener, FocusListener {

   private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
   private JTextField textField = new JTextField();
   /**
    * node is the edited text node or attribute; langNode is the matching entry in a language
    * document, or null when none is bound.
    */
   private Node node, langNode;
   private String langName;

   public XTextField(String label) {
      super();
      textField.addFocusListener(this);
      textField.addActionListener(this);
      textField.setDisabledTextColor(Color.black);
      setLayout(new BorderLayout());
      add("Center", textField);
      setLabel(label);
   }
   public XTextField() {
      this("New field:");
   }      
   public void clear() {
      this.node = null;
      // Both bindings are dropped, so actionPerformed writes nowhere until addDataNode runs again.
      this.langNode = null;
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
            // An empty element gets an empty text child so edits have a node to write into.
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
         // A default that was filled in is also reported as an edit of the data node.
         this.fireEditedEvent(dataNode);                  
      }
      else {
         textField.setText(val);
      }
      // The language is named by the node that holds the value: the element around a text node,
      // or the attribute itself. An unsupported or null dataNode fails at this line.
      String langName = (node instanceof Attr) ? node.getNodeName() : node.getParentNode().getNodeName();
      Document langDoc = null;
      // Example: a text node inside an element named "alertlang2" selects the second language
      // document, and the label becomes the caption, a space, the second language's name and a
      // colon; any other name falls back to the first language.
      if (langName.equalsIgnoreCase("lang3")
      || langName.equalsIgnoreCase("alertlang3")
      ) {
         langDoc = getParentXForm().getLangDocument3();
         setLabel(this.getCaption() + " " + getParentXForm().getLangName3() + ":");
      } else if (langName.equalsIgnoreCase("lang2")
                 || langName.equalsIgnoreCase("alertlang2")
      ) {
         langDoc = getParentXForm().getLangDocument2();
         setLabel(this.getCaption() + " " + getParentXForm().getLangName2() + ":");
      } else {
         langDoc = getParentXForm().getLangDocument1();
         setLabel(this.getCaption() + " " + getParentXForm().getLangName1() + ":");
      }
      Element langs = langDoc.getDocumentElement();
      NodeList nl = langs.getChildNodes();
      // The searches below scan the root's children in order; j advances only on a mismatch, so
      // after a match s stays on the matching entry and the found flag ends the loop on the next
      // pass.
      int m = nl.getLength(), j = 0;
      boolean found = false;
      Node s = nl.item(j);
      // A "label" element under the data node's parent decides the id: without one it is "alert"
      // for alert names and the form's process name otherwise; with one it comes from the label's
      // ref attribute.
      Element strings = (Element)this.getDataNodeParent();
      Element title = XMLUtil.selectFirstElement(strings,"label");
      if (title == null) {
         if (langName.startsWith("alert")) {
            while (j < m) {
               if (found) break;
               if (XMLUtil.getAttribute(s,"id") != null) {
                  if (XMLUtil.getAttribute(s,"id").equalsIgnoreCase("alert")) {
                     langNode = s;
                     textField.setText(XMLUtil.getStringValue(s));
                     this.actionPerformed(null);
                     found = true;
                  } else s = nl.item(++j);
               } else s = nl.item(++j);
            }
         } else {
            while (j < m) {
               if (found) break;
               if (XMLUtil.getAttribute(s,"id") != null) {
                  if (XMLUtil.getAttribute(s,"id").equalsIgnoreCase(this.getParentXForm().getProcessName())) {
                     langNode = s;
                     textField.setText(XMLUtil.getStringValue(s));
                     this.actionPerformed(null);
                     found = true;
                  } else s = nl.item(++j);
               } else s = nl.item(++j);
            }
         }
         // After either search the field takes its text from the entry s ended on, and that text
         // is written back through actionPerformed.
         langNode = s;
         textField.setText(XMLUtil.getStringValue(s));
         this.actionPerformed(null);
      } else {                                                                   
         String titleS = title.getAttribute("ref");
         // strip the reference down to the string id that follows the '@'
         titleS = titleS.substring(titleS.lastIndexOf('@')+5,titleS.length()-2);
         while (j < m) {
            if (found) break;
            if (XMLUtil.getAttribute(s,"id") != null) {
               // Ids are compared without regard to case, here and in both searches above.
               if (XMLUtil.getAttribute(s,"id").equalsIgnoreCase(titleS)) {
                  langNode = s;
                  textField.setText(XMLUtil.getStringValue(s));
                  this.actionPerformed(null);
                  found = true;
               } else s = nl.item(++j);
            } else s = nl.item(++j);
         }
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
      // Uses the component's own caption; addDataNode later extends it with the language name.
      setLabel(this.getCaption());
   }
   public void focusGained(FocusEvent evt) {
      String text = "" + textField.getText();
      // Text in parentheses, such as "(none)", is selected whole so typing replaces it.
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
      // Writes only when the text differs from the node's value; a null value with empty text
      // counts as unchanged.
      if ((node.getNodeValue() == null && text.length() > 0) ||
          (node.getNodeValue() != null && !node.getNodeValue().equals(text))) {
         node.setNodeValue(text); 
         // Without a language entry for this field there is no string to copy the text to.
         if (langNode != null)
            this.setLangValues(langNode,text);
      }
   }
   private void setLangValues(Node langNode, String text) {
      XMLUtil.setStringValue(langNode, text);
      // The edited flag is set on the bound node's document, not on the language document that
      // received the text.
      XMLDriver.setDocumentEdited(node.getOwnerDocument(), true);
   }
}
