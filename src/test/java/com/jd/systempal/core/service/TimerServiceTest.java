/*
 * Checks the weekly power timer from storage to device. addTimerSwitch saves the two times and
 * seven day flags as one comma string. Starting TimerService reads that string and programs two
 * device slots, 0 for today and 1 for tomorrow, each only if its day's flag is set. The service
 * also arms a two-hour wakeup alarm whose AlarmReceiver starts it again, and removeTimerSwitch
 * empties the store and zeroes both slots.
 */
package com.jd.systempal.core.service;

import static com.jd.systempal.core.SysMangerImplTest.deviceTold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.jd.systempal.core.SysMangerImpl;
import com.jd.systempal.core.receiver.AlarmReceiver;
import com.jd.systempal.core.utils.MMKVUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SysMangerImpl sys = SysMangerImpl.getInstance();

    /** TimerService on a Sunday, whatever today is. */
    public static class SundayTimerService extends TimerService {
        @Override
        public int getWeek() {
            return Calendar.SUNDAY;
        }
    }

    @Before
    public void setUp() {
        sys.init(app);
    }

    /**
     * Builds the expected message for one slot, where days 0 is today and 1 is tomorrow.
     * Calendar's 0-based month gets 1 added and leading zeros are lost, so "07:30" today gives
     * setPowerOnTime[0, year, month, day, 7, 30].
     */
    private static String slot(String call, int index, int days, String time) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        String[] hm = time.split(":");
        return call + "[" + index + ", " + day.get(Calendar.YEAR) + ", " + (day.get(Calendar.MONTH) + 1) + ", "
                + day.get(Calendar.DAY_OF_MONTH) + ", " + Integer.parseInt(hm[0]) + ", " + Integer.parseInt(hm[1]) + "]";
    }

    @Test
    public void storedTimerProgramsTodayAndTomorrow() {
        sys.addTimerSwitch("22:00", "07:30", new int[]{1, 1, 1, 1, 1, 1, 1});
        assertEquals("22:00,07:30,1,1,1,1,1,1,1", MMKVUtil.getInstance().getString(MMKVUtil.MMKVConstant.KEY_TIMER));

        // Every flag is set, so slot 0 (today) and slot 1 (tomorrow) each get an off time and then
        // an on time.
        Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        assertEquals(Arrays.asList(
                slot("setPowerOffTime", 0, 0, "22:00"), slot("setPowerOnTime", 0, 0, "07:30"),
                slot("setPowerOffTime", 1, 1, "22:00"), slot("setPowerOnTime", 1, 1, "07:30")), deviceTold());
    }

    @Test
    public void weekOfOtherThanSevenFlagsStoresNothing() {
        sys.addTimerSwitch("22:00", "07:30", new int[]{1, 1, 1, 1, 1, 1, 1});
        // A rejected call leaves the earlier value in place rather than clearing it.
        sys.addTimerSwitch("23:00", "06:00", new int[]{1, 1, 1, 1, 1, 1});
        sys.addTimerSwitch("23:00", "06:00", null);
        assertEquals("22:00,07:30,1,1,1,1,1,1,1", MMKVUtil.getInstance().getString(MMKVUtil.MMKVConstant.KEY_TIMER));
    }

    @Test
    public void sundayTakesSundayForTodayAndMondayForTomorrow() {
        sys.addTimerSwitch("21:15", "08:05", new int[]{1, 0, 0, 0, 0, 0, 0});
        // Only flag index 0 is set; on a Sunday it matches tomorrow, Monday, so only slot 1 is
        // programmed.
        Robolectric.buildService(SundayTimerService.class).create().startCommand(0, 1);
        assertEquals(Arrays.asList(slot("setPowerOffTime", 1, 1, "21:15"), slot("setPowerOnTime", 1, 1, "08:05")),
                deviceTold());

        // Clearing the log lets the second run be checked on its own.
        ShadowLog.clear();
        // Flag index 6 is Sunday, which is today here, so only slot 0 is programmed.
        sys.addTimerSwitch("21:15", "08:05", new int[]{0, 0, 0, 0, 0, 0, 1});
        Robolectric.buildService(SundayTimerService.class).create().startCommand(0, 1);
        assertEquals(Arrays.asList(slot("setPowerOffTime", 0, 0, "21:15"), slot("setPowerOnTime", 0, 0, "08:05")),
                deviceTold());
    }

    @Test
    public void removeClearsTheStoreAndZeroesBothSlots() {
        sys.addTimerSwitch("22:00", "07:30", new int[]{1, 1, 1, 1, 1, 1, 1});
        sys.removeTimerSwitch();
        // Removal stores an empty string, and each slot gets all-zero date fields, both off slots
        // before both on slots.
        assertEquals("", MMKVUtil.getInstance().getString(MMKVUtil.MMKVConstant.KEY_TIMER));
        assertEquals(Arrays.asList(
                "setPowerOffTime[0, 0, 0, 0, 0, 0]", "setPowerOffTime[1, 0, 0, 0, 0, 0]",
                "setPowerOnTime[0, 0, 0, 0, 0, 0]", "setPowerOnTime[1, 0, 0, 0, 0, 0]"), deviceTold());

        ShadowLog.clear();
        // With nothing stored, a service start tells the device nothing.
        Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        assertTrue(deviceTold().isEmpty());
    }

    @Test
    public void alarmEveryTwoHoursStartsTimerServiceAgain() {
        Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next alarm should be at now plus 7,200,000 ms; Robolectric's SystemClock only moves
        // when a test advances it, so this sum matches exactly.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 2 * 60 * 60 * 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries an explicit intent for AlarmReceiver.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

        // Clearing started services means the next check sees only the receiver's start, not the
        // one from setUp.
        shadowOf(app).clearStartedServices();
        new AlarmReceiver().onReceive(app, broadcast);
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
