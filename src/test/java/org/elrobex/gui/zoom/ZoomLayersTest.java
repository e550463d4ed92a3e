/*
 * Drives a ZoomMaster's layer stack on the event dispatch thread and checks the listener calls it
 * makes. The first test adds layers, pops those above the base by a press on the base header, then
 * pops down to an empty stack and beyond, comparing the recorded event list. The second test
 * checks that the toolkit's AWT event listener count is restored after the ZoomMaster's frame is
 * disposed.
 */
package org.elrobex.gui.zoom;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Job 18: zoom layers as a caller uses them. */
public class ZoomLayersTest {

    /**
     * Filled only by recorder, which runs on the event dispatch thread inside the test's
     * invokeAndWait.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Added and exposed events record the layer's number; removed events record the label text,
     * since a removed layer is no longer counted.
     */
    private final ZoomListener recorder = new ZoomListener() {
        public void zoomLayerAdded(ZoomMaster zm, ZoomLayerPanel zl) {
            events.add("added " + zm.getLayerNumber(zl));
        }
        public void zoomLayerExposed(ZoomMaster zm, ZoomLayerPanel zl) {
            events.add("exposed " + zm.getLayerNumber(zl));
        }
        public void zoomLayerRemoved(ZoomMaster zm, ZoomLayerPanel zl) {
            events.add("removed " + ((JLabel) zl.getView()).getText());
        }
    };

    @Test
    public void layersAreAddedExposedByAPressAndPopped() throws Exception {
        List<Throwable> thrown = new Vector<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects throws from the focus updates queued by layer changes; the previous handler is
        // restored after the flush below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        SwingUtilities.invokeAndWait(() -> {
            ZoomMaster zoom = new ZoomMaster();
            zoom.setBounds(0, 0, 400, 300);
            // The base is set before the listener is added, so no event is recorded for it and the
            // list starts at "added 1".
            ZoomLayerPanel base = zoom.setBaseLayer("base", new JLabel("form"));
            zoom.addZoomListener(recorder);
            zoom.addLayer("one", new JLabel("first"));
            zoom.addLayer("two", new JLabel("second"));
            assertEquals(3, zoom.getLayerCount());
            assertTrue(zoom.getTopLayer().isActive());
            assertFalse(base.isActive());

            // A press at (2, 2) on the base layer's header must remove the two layers above it,
            // then report the base as exposed at number 0.
            base.getHeader().dispatchEvent(new MouseEvent(base.getHeader(),
                MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
            assertEquals(1, zoom.getLayerCount());
            assertSame(base, zoom.getTopLayer());
            assertTrue(base.isActive());

            zoom.addLayer("three", new JLabel("third"));
            // Three pops: the third layer, then the base, then one on an empty stack, which must
            // neither throw nor record an event.
            zoom.popTopLayer();
            zoom.popTopLayer();
            zoom.popTopLayer();
            assertEquals(0, zoom.getLayerCount());
            assertEquals(List.of("added 1", "added 2", "removed first", "removed second",
                "exposed 0", "added 1", "removed third", "removed form"), events);
        });
        // the focus updates queued by the layer changes run on an empty stack
        SwingUtilities.invokeAndWait(() -> {});
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Checked only after the handler is restored, so a failure leaves the JVM's handler as it
        // was.
        assertEquals(List.of(), thrown);
    }

    @Test
    public void aZoomMasterStopsListeningWhenItsWindowIsDisposed() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The count before the frame exists; it must return to this value, so any listener the
            // ZoomMaster adds to the toolkit is removed again on dispose.
            int listeners = Toolkit.getDefaultToolkit().getAWTEventListeners().length;
            JFrame frame = new JFrame();
            frame.add(new ZoomMaster());
            // pack makes the frame displayable, so its components are added to it and dispose
            // later removes them again.
            frame.pack();
            frame.dispose();
            assertEquals(listeners, Toolkit.getDefaultToolkit().getAWTEventListeners().length);
        });
    }
}
