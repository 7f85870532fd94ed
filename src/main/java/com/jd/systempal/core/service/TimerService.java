/*
 * Programs the device's timed power off and power on for today and tomorrow from the timer line
 * that SysMangerImpl.addTimerSwitch stored in MMKV. It then arms an exact alarm two hours ahead
 * that broadcasts to AlarmReceiver. The line is split into the off time, the on time and seven day
 * flags, and the current day of week selects which two flags apply. Each enabled day is written to
 * SignwayManager slot 0 for today or slot 1 for tomorrow, with the date from getDate.
 */
package com.jd.systempal.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.signwaymanager.SignwayManager;
import android.text.TextUtils;
import android.util.Log;

import com.jd.systempal.core.receiver.AlarmReceiver;
import com.jd.systempal.core.utils.MMKVUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerService extends Service {

    private final String TAG = TimerService.class.getSimpleName();
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private final long HEARTBEAT_TIME = 2 * 60 * 60 * 1000;

    /**
     * Day flags are compared as strings against this value; any other flag leaves that day
     * unscheduled.
     */
    private final String TIMER_OPEN = "1";
    private final String TIMER_CLOSE = "0";


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "----onStartCommand---");
        String timerInfo = MMKVUtil.getInstance().getString(MMKVUtil.MMKVConstant.KEY_TIMER);

        // An empty value skips power scheduling but still rearms the alarm below. An empty value
        // is both MMKVUtil's default and what removeTimerSwitch writes.
        if (!TextUtils.isEmpty( timerInfo)) {

            // time[0] and time[1] are the H:mm strings. time[2] to time[8] are the day flags in
            // the order addTimerSwitch received them, with index 2 read on Monday and index 8 on
            // Sunday.
            String[] time= timerInfo.split(",");
            String offTime = time[0];
            String onTime = time[1];

            // Calendar.DAY_OF_WEEK runs from SUNDAY to SATURDAY. Each case programs today in
            // slot 0 and the next day in slot 1, so Sunday pairs time[8] with time[2], wrapping
            // around the week.
            int week = getWeek();
            switch (week) {
                case Calendar.SUNDAY:
                    if (TIMER_OPEN.equals(time[8])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[2])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                case Calendar.MONDAY:
                    if (TIMER_OPEN.equals(time[2])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[3])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                case Calendar.TUESDAY:
                    if (TIMER_OPEN.equals(time[3])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[4])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                // Example: on a Wednesday, time[4] decides whether slot 0 gets today's date, and
                // time[5], the Thursday flag, decides whether slot 1 gets tomorrow's.
                case Calendar.WEDNESDAY:
                    if (TIMER_OPEN.equals(time[4])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[5])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                case Calendar.THURSDAY:
                    if (TIMER_OPEN.equals(time[5])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[6])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                case Calendar.FRIDAY:
                    if (TIMER_OPEN.equals(time[6])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[7])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                case Calendar.SATURDAY:
                    if (TIMER_OPEN.equals(time[7])) {
                        setPowerOnOffTime(offTime, onTime, getDate(0), 0);
                    }
                    if (TIMER_OPEN.equals(time[8])) {
                        setPowerOnOffTime(offTime, onTime, getDate(1), 1);
                    }
                    break;
                default:
                    break;

            }
        }
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // elapsedRealtime counts from boot including sleep, and ELAPSED_REALTIME_WAKEUP wakes the
        // device when the alarm fires.
        long triggerAtTime = SystemClock.elapsedRealtime() + HEARTBEAT_TIME;

        Intent i = new Intent(this, AlarmReceiver.class);
        // The same request code and an equal intent give the same PendingIntent on each call, so
        // setExact replaces the earlier alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, with a null intent.
        return START_STICKY;
    }

    /**
     * Returns [year, month, day] for today plus distanceDay, with month counting from 1. Calendar
     * is lenient, so adding 1 to the last day of a month rolls into day 1 of the next month or
     * year. On any exception null is returned, which setPowerOnOffTime treats as nothing to set.
     */
    public List<Integer> getDate(int distanceDay) {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DATE, date.get(Calendar.DATE) + distanceDay);
        try {
            String[] dateArr = dft.format(date.getTime()).split("-");
            List<Integer> list = new ArrayList<>();
            list.add(Integer.parseInt(dateArr[0]));
            list.add(Integer.parseInt(dateArr[1]));
            list.add(Integer.parseInt(dateArr[2]));
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public int getWeek() {
        Calendar c = Calendar.getInstance();
        // Calendar.SUNDAY is 1 through Calendar.SATURDAY 7, matching the cases in onStartCommand.
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public int getYear() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR);
    }

    public int getMonth() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH starts at 0, so 1 is added to give the calendar month.
        return c.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 设置关机开机
     *
     * @param offTime
     * @param onTime
     * @param list    年、月、日
     * @param index   0:今天 1:明天
     */
    public void setPowerOnOffTime(String offTime, String onTime, List<Integer> list, int index) {

        // Empty times or a missing date make this call a no-op.
        if (TextUtils.isEmpty(offTime) || TextUtils.isEmpty(onTime) || list == null || list.size() == 0) {
            return;
        }
        // Times must be in H:mm form, so "22:30" gives hour 22 and minute 30. A string without a
        // colon, or with non-digits, throws from the array index or parseInt, and neither this
        // method nor onStartCommand catches it.
        String[] offTimeArr = offTime.split(":");
        String[] onTimeArr = onTime.split(":");

        // The off time is written before the on time, both into the same slot with the same date.
        SignwayManager.getInstance(this).setPowerOffTime(index, list.get(0), list.get(1), list.get(2), Integer.parseInt(offTimeArr[0]), Integer.parseInt(offTimeArr[1]));

        SignwayManager.getInstance(this).setPowerOnTime(index, list.get(0), list.get(1), list.get(2), Integer.parseInt(onTimeArr[0]), Integer.parseInt(onTimeArr[1]));
    }


}
