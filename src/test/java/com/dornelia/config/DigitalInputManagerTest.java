/*
 * Sets up four input points once for all tests: X3 read from the GPIO8 file under module-io/gpio
 * through PORT_3, X5 with a 3 step filter both ways, X7 inverted with a preset state, and I0 on
 * PORT_0. Tests change a line either by writing the GPIO file or by calling setState, then read
 * element states and the event ids posted to the shared queue. events() drains that queue and is
 * also used by CounterManagerTest, so each test empties it before the action whose events it
 * checks.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CalibrationKey;
import unnamed.DelayedBinaryOutput;
import unnamed.FilterPoint;

/** Digital inputs: module GPIO edge, debounce and the events they post. */
public class DigitalInputManagerTest {

    static File gpio;
    static DigitalInputManager dim;

    /**
     * filterLH applies to rises and filterHL to falls; X5's filter of 3 is the 300 ms one its test
     * waits out, and 0 applies the change at once.
     */
    static FilterPoint point(int id, CalibrationKey key, int filterLH, int filterHL) {
        FilterPoint p = new FilterPoint();
        p.pointId = id;
        p.source = key;
        p.filterLH = filterLH;
        p.filterHL = filterHL;
        return p;
    }

    /** Event ids posted so far, waiting up to ms for at least want of them. */
    static Vector events(int want, long ms) throws Exception {
        // The do-while drains the queue at least once even when ms is 0, so events(0, 0) just
        // empties it. Otherwise it polls every 20 ms until want ids are taken or ms has passed.
        Vector v = new Vector();
        long end = System.currentTimeMillis() + ms;
        do {
            while (EventDispatcher.getInstance().eventQueue.size() > 0) {
                v.addElement(EventDispatcher.getInstance().eventQueue.take());
            }
            if (v.size() >= want) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return v;
    }

    static void setLevel(String pin, String level) throws Exception {
        // FileWriter replaces the file's content, so the pin holds only the new level.
        FileWriter w = new FileWriter(new File(gpio, pin));
        w.write(level);
        w.close();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        File home = new File(System.getProperty("user.home"));
        new File(home, ".microemulator/filesystem/A:").mkdirs();
        gpio = new File(home, "module-io/gpio");
        gpio.mkdirs();
        // module.dir is the parent of the gpio directory, and GPIO8 reads "0" before init, so X3
        // starts off.
        System.setProperty("module.dir", gpio.getParent());
        setLevel("GPIO8", "0");
        DeviceConfig.init();
        DeviceConfig.deviceType = 8;
        // X3 has rise filter 2 and fall filter 0, so its fall posts at once.
        DeviceConfig.contactsX.addElement(point(3, DigitalInputManager.PORT_3, 2, 0));
        DeviceConfig.contactsX.addElement(point(5, new CalibrationKey(4, 1, 0, 5), 3, 3));
        DeviceConfig.contactsI.addElement(point(0, DigitalInputManager.PORT_0, 0, 0));
        // X7 gets no filters, so its state follows setState without delay.
        FilterPoint nc = point(7, new CalibrationKey(4, 1, 0, 7), 0, 0);
        nc.flags = 8;                       // NC: inverted
        nc.stateIndex = 0x80;               // preset state 0 when enabled
        DeviceConfig.contactsX.addElement(nc);
        (dim = DigitalInputManager.getInstance()).setTimer(new Timer(true));
        dim.openInPort();
        DeviceConfig.fireEvents();
    }

    @Test
    public void gpioEdgeIsDebouncedAndPostsItsEvent() throws Exception {
        DelayedBinaryOutput x3 = dim.getElement(3);
        assertEquals(0, x3.getState());
        events(0, 0);
        setLevel("GPIO8", "1");
        // The file change is picked up in the background, so the test waits up to 3000 ms for the
        // event.
        Vector ev = events(1, 3000);
        assertEquals(1, x3.getState());
        assertEquals(new Integer(3), ev.elementAt(0));
        // filterHL 0: the fall applies at once and posts 512 + 3
        setLevel("GPIO8", "0");
        assertEquals(new Integer(515), events(1, 3000).elementAt(0));
        assertEquals("0", dim.getElement(3).getCommandBuffer().toString());
    }

    @Test
    public void bounceShorterThanTheFilterChangesNothing() throws Exception {
        CalibrationKey key = new CalibrationKey(4, 1, 0, 5);
        dim.setState(key, false);
        events(0, 0);
        dim.setState(key, true);
        // Right after the rise X5 is still 0 while the filter runs.
        assertEquals(0, dim.getElement(5).getState());
        assertTrue(dim.getElement(5).getPayloadBuffer().toString().startsWith("0,U1"));
        dim.setState(key, false);
        // Falling back before 300 ms cancels the pending change: no event within 600 ms.
        assertEquals(0, events(1, 600).size());
        assertEquals(0, dim.getElement(5).getState());
        // held past the 300 ms filter it switches
        dim.setState(key, true);
        assertEquals(new Integer(5), events(1, 2000).elementAt(0));
        assertEquals(1, dim.getElement(5).getState());
    }

    @Test
    public void enablingAnInvertedInputWithPresetKeepsItsInput() throws Exception {
        dim.setState(new CalibrationKey(4, 1, 0, 7), false);
        assertEquals("NC: a low line is on", 1, dim.getElement(7).getState());
        dim.getElement(7).setActive(true);
        assertEquals(1, dim.getElement(7).getState());
    }

    @Test
    public void inputOnPort0IsTheDefaultElement() throws Exception {
        dim.setState(DigitalInputManager.PORT_0, false);
        events(0, 0);
        dim.setState(DigitalInputManager.PORT_0, true);
        assertSame(dim.getElement(1000), DigitalInputManager.getDefaultElement());
        assertEquals(new Integer(6144), events(1, 1000).elementAt(0));
    }
}
