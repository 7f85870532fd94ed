/*
 * Drives the manager end to end under Robolectric and prints each outcome. init starts
 * TimerService, brightness and volume are set and read back, and a weekly timer is stored.
 * Starting TimerService then makes it program the device, and the printed list is the sequence of
 * calls SignwayManager logged, gathered by SysMangerImplTest.deviceTold.
 */
package com.jd.systempal.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jd.systempal.core.service.TimerService;
import com.jd.systempal.core.utils.MMKVUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, left out of the test run: plays a device's app under Robolectric.
 * Run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init comes first because, as shutdownBeforeInitOnlyLogs shows, a manager without a
        // context only logs instead of reaching the device.
        SysMangerImpl sys = SysMangerImpl.getInstance();
        sys.init(app);
        System.out.println("init: started " + shadowOf(app).getNextStartedService().getComponent().getClassName());

        sys.setScreenBrightness(200);
        System.out.println("brightness: " + sys.getScreenBrightness());
        sys.setCurrentVolume(8);
        System.out.println("volume: " + sys.getCurrentVolume());

        // Seven day flags run Monday first, as TimerServiceTest shows, so this one leaves Sunday
        // off and is stored as "22:00,07:30,1,1,1,1,1,1,0".
        sys.addTimerSwitch("22:00", "07:30", new int[]{1, 1, 1, 1, 1, 1, 0});
        System.out.println("timer stored: " + MMKVUtil.getInstance().getString(MMKVUtil.MMKVConstant.KEY_TIMER));
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand as a real
        // startService would.
        Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        System.out.println("device told: " + SysMangerImplTest.deviceTold());
    }
}
