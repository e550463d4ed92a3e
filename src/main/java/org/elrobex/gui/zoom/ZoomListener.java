/*
 * Callbacks that a ZoomMaster invokes when a layer is added, removed, or exposed as the top layer.
 */
package org.elrobex.gui.zoom;

/**
 * A listener for receiving ZoomEvents
 */
public interface ZoomListener
{
    public void zoomLayerAdded(ZoomMaster zm, ZoomLayerPanel zl);
    public void zoomLayerExposed(ZoomMaster zm, ZoomLayerPanel zl);
    public void zoomLayerRemoved(ZoomMaster zm, ZoomLayerPanel zl);
}
