/*
 * Exercises the power broadcasts end to end on Robolectric. powerChange sends the broadcast,
 * checks that PowerConnectionService was started in response, then runs that service by hand,
 * since Robolectric only records started services. Each test then reads the toast, the tones still
 * playing, the stored charging flag and any started AlarmActivity. setUp makes two tone files
 * playable and stores them as the connected and disconnected tones, so DeviceState.playing names
 * which alert sounded.
 */
package sollefen.chargify.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import sollefen.chargify.DeviceState;
import sollefen.chargify.R;
import sollefen.chargify.activities.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectionServiceTest {

    private static final String CONNECTED_TONE = "file:///tones/connected.ogg";
    private static final String DISCONNECTED_TONE = "file:///tones/disconnected.ogg";

    /** Power comes back while the service waits out the disconnected delay. */
    @Implements(SystemClock.class)
    public static class PowerBackWhileWaiting extends ShadowPausedSystemClock {
        /**
         * Plugging the battery in before the clock advances means the service, after waiting out
         * the disconnected delay through SystemClock.sleep, reads a plugged state. Only tests that
         * list this shadow in their Config see it.
         */
        @Implementation
        protected static void sleep(long millis) {
            DeviceState.battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only these two URIs get media, so a stored URI outside them plays nothing.
        DeviceState.installTones(CONNECTED_TONE, DISCONNECTED_TONE);
        prefs.edit().putString(app.getString(R.string.key_connected_ringtone_uri), CONNECTED_TONE)
                .putString(app.getString(R.string.key_disconnected_ringtone_uri), DISCONNECTED_TONE).commit();
    }

    /** Sends the power broadcast as Android does and runs the service that the receiver starts. */
    private void powerChange(String action) {
        app.sendBroadcast(new Intent(action));
        // This first idle delivers the broadcast, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PowerConnectionService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, and the second idle then runs
        // whatever it posted to the main looper before the checks.
        Robolectric.buildIntentService(PowerConnectionService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean charging() {
        // A missing charging flag counts as not charging.
        return prefs.getBoolean(app.getString(R.string.key_charging), false);
    }

    /** The alarm on, with an end equal to the default start of 22:00, so the span is the whole day. */
    private void alarmOnAllDay() {
        prefs.edit().putBoolean(app.getString(R.string.key_alarm_active), true)
                .putInt(app.getString(R.string.key_active_end_hour), 22).commit();
    }

    private Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pluggingInToastsTheChargerTypeAndPlaysTheConnectedTone() {
        // Each plug type maps by index to its own charger text.
        int[] plugs = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS};
        int[] texts = {R.string.charging_ac, R.string.charging_usb, R.string.charging_wireless};
        for (int i = 0; i < plugs.length; i++) {
            // Resetting the flag to false before each plug makes every one a new connection rather
            // than a repeat.
            prefs.edit().putBoolean(app.getString(R.string.key_charging), false).commit();
            DeviceState.battery(plugs[i], 50);
            powerChange(Intent.ACTION_POWER_CONNECTED);
            assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(charging());
        }
        // The list holds every started player created since setUp, so three plugs give three
        // connected tones.
        assertEquals(Arrays.asList(CONNECTED_TONE, CONNECTED_TONE, CONNECTED_TONE), DeviceState.playing());
    }

    @Test
    public void aRepeatedPlugInAlertsNothing() {
        // With charging already stored as true, another connected broadcast is a repeat: no toast,
        // no tone, and the flag stays true.
        prefs.edit().putBoolean(app.getString(R.string.key_charging), true).commit();
        DeviceState.battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        powerChange(Intent.ACTION_POWER_CONNECTED);

        assertNull(ShadowToast.getLatestToast());
        assertEquals(Collections.emptyList(), DeviceState.playing());
        assertTrue(charging());
    }

    @Test
    public void withoutTheChargerTypeOnlyTheToneSounds() {
        // Turning off the charger type display drops the toast but keeps the tone.
        prefs.edit().putBoolean(app.getString(R.string.key_charging), false)
                .putBoolean(app.getString(R.string.key_display_charger_type), false).commit();
        DeviceState.battery(BatteryManager.BATTERY_PLUGGED_USB, 50);
        powerChange(Intent.ACTION_POWER_CONNECTED);

        assertNull(ShadowToast.getLatestToast());
        assertEquals(Collections.singletonList(CONNECTED_TONE), DeviceState.playing());
    }

    @Test
    public void pullingOutAlertsAndStartsTheAlarm() {
        // Unplugged at 50% with the alarm on all day, the disconnect toasts, plays the
        // disconnected tone, starts AlarmActivity and stores not charging.
        alarmOnAllDay();
        DeviceState.battery(0, 50);
        powerChange(Intent.ACTION_POWER_DISCONNECTED);

        assertEquals(app.getString(R.string.not_charging), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(DISCONNECTED_TONE), DeviceState.playing());
        assertEquals(AlarmActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertFalse(charging());
    }

    @Test
    public void noAlarmWhenFullyChargedByDefault() {
        alarmOnAllDay();
        // At level 100 the default of cancelling the alarm when fully charged applies, so only the
        // tone sounds and no activity starts.
        DeviceState.battery(0, 100);
        powerChange(Intent.ACTION_POWER_DISCONNECTED);

        assertEquals(Collections.singletonList(DISCONNECTED_TONE), DeviceState.playing());
        assertNull(startedActivity());
    }

    @Test
    public void noAlarmOutsideTheActiveSpan() {
        // Starting the span one hour after the current hour and ending it two hours after leaves
        // now outside it. At 23 the span is 0 to 1, and % 24 keeps the hours in range.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        prefs.edit().putBoolean(app.getString(R.string.key_alarm_active), true)
                .putInt(app.getString(R.string.key_active_start_hour), (hour + 1) % 24)
                .putInt(app.getString(R.string.key_active_end_hour), (hour + 2) % 24).commit();
        DeviceState.battery(0, 50);
        powerChange(Intent.ACTION_POWER_DISCONNECTED);

        // The disconnected toast still shows; only the alarm is held back.
        assertEquals(app.getString(R.string.not_charging), ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity());
    }

    @Test
    public void aDeletedToneStillToastsStoresTheStateAndStartsTheAlarm() {
        alarmOnAllDay();
        // Neither stored tone was made playable. Even so, the connect still toasts and stores
        // charging, and the disconnect still toasts, starts the alarm and stores not charging.
        prefs.edit().putString(app.getString(R.string.key_connected_ringtone_uri), "file:///tones/deleted.ogg")
                .putString(app.getString(R.string.key_disconnected_ringtone_uri), "file:///tones/deleted.ogg")
                .putBoolean(app.getString(R.string.key_charging), false).commit();
        DeviceState.battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        powerChange(Intent.ACTION_POWER_CONNECTED);
        assertEquals(app.getString(R.string.charging_ac), ShadowToast.getTextOfLatestToast());
        assertTrue(charging());

        DeviceState.battery(0, 50);
        powerChange(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(app.getString(R.string.not_charging), ShadowToast.getTextOfLatestToast());
        assertEquals(AlarmActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertFalse(charging());
    }

    @Test
    @Config(shadows = PowerBackWhileWaiting.class)
    public void powerBackWithinTheDelayAlertsNothing() {
        // With the sleep shadow, power returns during the wait, so the disconnect gives no toast,
        // tone or alarm, and charging ends up stored as true.
        alarmOnAllDay();
        DeviceState.battery(0, 50);
        powerChange(Intent.ACTION_POWER_DISCONNECTED);

        assertNull(ShadowToast.getLatestToast());
        assertEquals(Collections.emptyList(), DeviceState.playing());
        assertNull(startedActivity());
        assertTrue(charging());
    }
}
