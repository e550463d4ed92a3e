/*
 * Empty implementations of every ZoomListener callback, so a subclass overrides only the events it
 * needs.
 */
package org.elrobex.gui.zoom;

/**
 * Adapter class for ZoomListeners
 */
public class ZoomAdapter implements ZoomListener
{
    public void zoomLayerAdded(ZoomMaster zm, ZoomLayerPanel zl) {}
    public void zoomLayerExposed(ZoomMaster zm, ZoomLayerPanel zl) {}
    public void zoomLayerRemoved(ZoomMaster zm, ZoomLayerPanel zl) {}
}
