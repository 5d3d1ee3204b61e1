/*
 * Drives the alarm screen on Robolectric's paused main looper, moving its clock forward to check
 * the countdown, the change from pending to ringing with tone and vibration, the close after five
 * minutes, and early closing by power or by the cancel button. Every test starts unplugged at 50%,
 * with a 3 s alarm delay, vibration on and only the default alarm tone playable.
 */
package sollefen.chargify.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import sollefen.chargify.DeviceState;
import sollefen.chargify.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceState.installTones(app.getString(R.string.default_alarm_ringtone_uri));
        DeviceState.battery(0, 50);
        // commit writes at once, so the screen reads these values when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.key_alarm_delay), 3)
                .putBoolean(app.getString(R.string.key_alarm_vibrate), true).commit();
    }

    private AlarmActivity open() {
        return Robolectric.buildActivity(AlarmActivity.class).setup().get();
    }

    /**
     * Advances the main looper clock and runs every task that falls due. The int parameter makes
     * this an overload of Object.wait(long), not an override.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void countsDownThenRingsVibratesAndClosesAfterFiveMinutes() {
        AlarmActivity activity = open();
        TextView timeLeft = (TextView) activity.findViewById(R.id.alarm_time_left_textview);
        // The first number is read rather than assumed and only bounded by the 3 s delay, so the
        // next check is relative to it.
        int shown = Integer.parseInt(timeLeft.getText().toString());
        assertTrue(shown <= 3);
        wait(1000);
        assertEquals(Integer.toString(shown - 1), timeLeft.getText().toString());
        // At 2.3 s the screen is still pending and silent, and by 3.3 s it rings, so ringing
        // starts within that window.
        wait(1300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_pending_layout).getVisibility());
        assertEquals(Collections.emptyList(), DeviceState.playing());

        wait(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.alarm_pending_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_active_layout).getVisibility());
        assertEquals(Collections.singletonList(app.getString(R.string.default_alarm_ringtone_uri)), DeviceState.playing());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 0 ms, then gives three 500 ms pulses with 200 ms gaps and a 1000 ms
        // pause. Repeat index 0 loops it from the start.
        assertArrayEquals(new long[] {0, 500, 200, 500, 200, 500, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // Ringing began by 3.3 s, so at 302.3 s the screen is still open and by 303.3 s it is
        // finishing, which brackets the five-minute close.
        wait(299000);
        assertFalse(activity.isFinishing());
        wait(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerBackClosesItWhilePendingAndWhileRinging() {
        AlarmActivity pending = open();
        DeviceState.battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        wait(500);
        assertTrue(pending.isFinishing());

        // The battery is unplugged again before the second screen opens, so it counts down and
        // rings before USB power closes it.
        DeviceState.battery(0, 50);
        AlarmActivity ringing = open();
        wait(3000);
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.alarm_active_layout).getVisibility());
        DeviceState.battery(BatteryManager.BATTERY_PLUGGED_USB, 50);
        wait(1000);
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void aDeletedToneStillVibrates() {
        // This stored tone was never made playable, yet the screen still rings and vibrates.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_alarm_ringtone_uri), "file:///tones/deleted.ogg").commit();
        AlarmActivity activity = open();
        wait(3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_active_layout).getVisibility());
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
    }

    @Test
    public void cancelButtonClosesIt() {
        AlarmActivity activity = open();
        // No looper wait is needed, because the click finishes the screen at once.
        activity.findViewById(R.id.alarm_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
