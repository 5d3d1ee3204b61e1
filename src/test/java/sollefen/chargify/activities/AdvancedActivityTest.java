/*
 * Checks that the advanced screen's two delay seekbars update their labels while they move, and
 * write to the default shared preferences only when a touch on each ends.
 */
package sollefen.chargify.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollefen.chargify.R;

@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {

    @Test
    public void showsTheDelaysAndStoresThemWhenATouchEnds() {
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView disconnectedLabel = (TextView) activity.findViewById(R.id.disconnected_delay_value_textview);
        TextView alarmLabel = (TextView) activity.findViewById(R.id.alarm_delay_value_textview);
        SeekBar disconnected = (SeekBar) activity.findViewById(R.id.disconnected_delay_seekbar);
        SeekBar alarm = (SeekBar) activity.findViewById(R.id.alarm_delay_seekbar);
        // With nothing stored, the screen starts at 1.0 s for the disconnected delay and 30 s for
        // the alarm delay.
        assertEquals("1.0 s", disconnectedLabel.getText().toString());
        assertEquals("30 s", alarmLabel.getText().toString());

        // Setting the progress fires the change listener as a drag would. The disconnected bar
        // counts tenths of a second, so 25 shows as 2.5 s, while the alarm bar counts whole
        // seconds, so 45 shows as 45 s.
        disconnected.setProgress(25);
        alarm.setProgress(45);
        assertEquals("2.5 s", disconnectedLabel.getText().toString());
        assertEquals("45 s", alarmLabel.getText().toString());
        // Moving a bar on its own stores nothing.
        assertFalse(prefs.contains(activity.getString(R.string.key_disconnected_delay)));
        assertFalse(prefs.contains(activity.getString(R.string.key_alarm_delay)));

        // Ending the touch stores the raw progress, 25 and 45, not the seconds shown.
        shadowOf(disconnected).getOnSeekBarChangeListener().onStopTrackingTouch(disconnected);
        shadowOf(alarm).getOnSeekBarChangeListener().onStopTrackingTouch(alarm);
        assertEquals(25, prefs.getInt(activity.getString(R.string.key_disconnected_delay), -1));
        assertEquals(45, prefs.getInt(activity.getString(R.string.key_alarm_delay), -1));
    }
}
