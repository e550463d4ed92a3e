/*
 * Callback that tells listeners which component edited which data node.
 */
package org.elrobex.gui.xform;

import org.w3c.dom.Node;

public interface XComponentListener {

    public void nodeEdited(XComponent xcomponent, Node node);

}
