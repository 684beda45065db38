/*
 * Sets up three counters once for all tests: counter 1 adds 0.5 per rising edge of the line
 * switched with K1, counter 2 (mode 4, same source) adds one per tick while that line is on, and
 * counter 3 totals analog channel 4. The tests drive the line with DigitalInputManager.setState
 * and the channel with ChannelManager.setValue, and call CounterManager.onTick and checkSchedule
 * by hand rather than waiting on a clock. Posted event ids come from
 * DigitalInputManagerTest.events, which drains the shared event queue. All tests share cnt and its
 * counters, so each test resets what it reads first.
 */
package com.dornelia.config;

import static org.junit.Assert.*;
import static com.dornelia.config.DigitalInputManagerTest.events;

import java.util.Calendar;
import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CalibrationKey;
import unnamed.CounterEntry;
import unnamed.LabelSet;
import unnamed.ModePoint;
import unnamed.Setup;

/** Counters (edges, time, analog totals, periods) and the minute schedules. */
public class CounterManagerTest {

    /**
     * The key whose state changes counters 1 and 2 follow in countsEdgesTimeAndAnalogTotals.
     */
    static final CalibrationKey K1 = new CalibrationKey(4, 1, 0, 1);
    static CounterManager cnt;

    /**
     * Bits 0..59 of the minute mask and bits 0..23 of the hour mask are set, so the set matches
     * every minute of every hour. eventId is the id posted when a schedule using this set fires.
     */
    static LabelSet always(int eventId) {
        LabelSet s = new LabelSet();
        s.minutes = (1L << 60) - 1;
        s.hours = (1 << 24) - 1;
        s.eventId = eventId;
        return s;
    }

    /**
     * Builds a counter point and adds it to DeviceConfig.contactsC; setUp calls fireEvents only
     * after all three are added.
     */
    static ModePoint counter(int id, int mode, int source) {
        ModePoint c = new ModePoint();
        c.pointId = id;
        c.extra = id;
        c.mode = mode;
        c.sourcePointId = source;
        DeviceConfig.contactsC.addElement(c);
        return c;
    }

    /**
     * fireEvents runs last, after every counter is in contactsC. The Timer is a daemon, so it
     * cannot keep the JVM alive after the tests.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        LastValueStore.clearAll();
        DeviceConfig.deviceType = 8;
        Setup.x(1, K1);
        Setup.t(4, 20, ChannelManager.channel4);
        ModePoint c1 = counter(1, 1, 1);
        // With 0.5 per edge and limits 0.5..0.8, two edges give 1.0, over the max, and no edges
        // give 0, under the min; scheduleClosesThePeriodWithItsAlarms relies on both cases.
        c1.valueConvert = 0.5;
        c1.labels = always(0);
        c1.maxValue = 0.8;
        c1.minValue = 0.5;
        counter(2, 4, 1);
        counter(3, 1, 4);
        Timer timer = new Timer(true);
        DigitalInputManager.getInstance().setTimer(timer);
        DigitalInputManager.getInstance().openInPort();
        ChannelManager.getInstance().schedule(timer);
        cnt = CounterManager.getInstance();
        DeviceConfig.fireEvents();
    }

    @Test
    public void countsEdgesTimeAndAnalogTotals() throws Exception {
        DigitalInputManager dim = DigitalInputManager.getInstance();
        cnt.stop();                                                // resets every counter
        boolean[] line = { false, true, false, true };
        for (int i = 0; i < line.length; i++) dim.setState(K1, line[i]);
        assertEquals("two rising edges x 0.5", 1.0, cnt.getCounter(1).getTotal(), 1e-9);
        for (int i = 0; i < 3; i++) CounterManager.onTick(cnt);   // 1 s ticks while X1 is on
        dim.setState(K1, false);
        CounterManager.onTick(cnt);
        assertEquals(3.0, cnt.getCounter(2).getTotal(), 1e-9);
        dim.setState(K1, true);
        cnt.getCounter(2).setActive(false);                     // paused: the ticks count nothing
        CounterManager.onTick(cnt);
        cnt.getCounter(2).setActive(true);
        dim.setState(K1, false);
        assertEquals(3.0, cnt.getCounter(2).getTotal(), 1e-9);
        // Counter 3 follows the channel value: setting 123.0 makes its total 123.0.
        ChannelManager.getInstance().setValue(ChannelManager.channel4, 123.0);
        assertEquals(123.0, cnt.getCounter(3).getTotal(), 1e-9);
    }

    @Test
    public void scheduleClosesThePeriodWithItsAlarms() throws Exception {
        CounterEntry c1 = cnt.getCounter(1);
        c1.reset();
        for (int i = 0; i < 4; i++) c1.onEdge(i % 2, null);       // 0,1,0,1: two edges
        events(0, 0);
        assertTrue(c1.checkSchedule(Calendar.getInstance()));
        assertEquals("period, over max", "[18945, 17921]", events(0, 0).toString());
        // The closed period holds 2 edges x 0.5 = 1, and the running total starts again at 0.
        assertEquals("1", c1.getPrevText().toString());
        assertEquals("0", c1.getTotalText().toString());
        c1.checkSchedule(Calendar.getInstance());                // nothing counted
        assertEquals("period, under min", "[18945, 18433]", events(0, 0).toString());
        c1.config.labels = new LabelSet();
        // With a fresh LabelSet checkSchedule returns false; the always(0) set is put back because
        // later tests share c1.
        assertFalse(c1.checkSchedule(Calendar.getInstance()));
        c1.config.labels = always(0);
    }

    @Test
    public void maxAlarmMidPeriodWithFlag8() throws Exception {
        CounterEntry c1 = cnt.getCounter(1);
        c1.reset();
        // Closing the open period first makes the edges below count from zero; the events this
        // posts are drained on the next lines.
        c1.checkSchedule(Calendar.getInstance());
        c1.config.flags |= 8;
        events(0, 0);
        for (int i = 0; i < 6; i++) c1.onEdge(i % 2, null);      // third edge passes 0.8
        assertEquals("[17921]", events(0, 0).toString());
        // Flag 8 is cleared again so the other tests see c1 as before.
        c1.config.flags &= ~8;
    }

    @Test
    public void schedulesPostTheirEventOncePerMinute() throws Exception {
        DeviceConfig.general.schedules.addElement(always(4242));
        EventScheduler s = EventScheduler.getInstance();
        events(0, 0);
        // Two runs in the same minute post the schedule's id only once.
        s.run();
        s.run();
        assertEquals("[4242]", events(0, 0).toString());
    }
}
