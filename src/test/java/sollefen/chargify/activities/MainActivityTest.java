/*
 * Launches the main screen as the launcher would and checks it against the default shared
 * preferences: the switch states, section visibility, tone titles and active-hours text it opens
 * with, what each control stores, and the screens and dialogs it starts. setUp makes three tones
 * playable and sets the system time format to 24-hour, so times read like 22:00 unless a test
 * switches to 12-hour. The small helpers read a view's text, checked state or visibility by id.
 */
package sollefen.chargify.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sollefen.chargify.DeviceState;
import sollefen.chargify.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A tone that tests store or pick; buttons are expected to show it as "Chime.ogg".
     */
    private static final String PICKED_TONE = "file:///system/media/audio/notifications/chime.ogg";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DeviceState.installTones(app.getString(R.string.default_connected_ringtone_uri),
                app.getString(R.string.default_alarm_ringtone_uri), PICKED_TONE);
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    /** Starts the screen as the launcher does, from the manifest's launcher entry. */
    private MainActivity launch() throws Exception {
        // Resolving the launch intent from the manifest and casting the result to MainActivity
        // fails the test if the launcher entry names another activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The stored value, or null when nothing is stored. */
    private Boolean stored(int key) {
        // Returning null for a missing key lets a test tell a stored false from the default false
        // that getBoolean would give.
        return prefs.contains(app.getString(key)) ? prefs.getBoolean(app.getString(key), false) : null;
    }

    @Test
    public void opensWithDefaultsAndItsBanner() throws Exception {
        MainActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        // The defaults with nothing stored are: charger alerts and charger type on, alarm and
        // vibration off, and cancel when fully charged on. So the charger section shows and the
        // alarm section is gone.
        assertTrue(checked(activity, R.id.notify_charging_switch));
        assertTrue(checked(activity, R.id.display_charger_type_switch));
        assertFalse(checked(activity, R.id.alarm_active_switch));
        assertFalse(checked(activity, R.id.alarm_vibrate_checkbox));
        assertTrue(checked(activity, R.id.cancel_alarm_when_fully_charged_switch));
        assertEquals(View.VISIBLE, visibility(activity, R.id.notify_charging_settings_layout));
        assertEquals(View.GONE, visibility(activity, R.id.alarm_settings_layout));
        // Both charger buttons default to the same connected tone, and the alarm button to the
        // default alarm tone, each shown by its ringtone title.
        String defaultTitle = RingtoneManager.getRingtone(app, Uri.parse(app.getString(R.string.default_connected_ringtone_uri))).getTitle(app);
        assertEquals(defaultTitle, text(activity, R.id.charger_connected_tone_button));
        assertEquals(defaultTitle, text(activity, R.id.charger_disconnected_tone_button));
        assertEquals(RingtoneManager.getRingtone(app, Uri.parse(app.getString(R.string.default_alarm_ringtone_uri))).getTitle(app),
                text(activity, R.id.alarm_ringtone_button));
        // The default span is 22:00 to 6:00, and the end hour has no leading zero.
        assertEquals("Active from 22:00 to 6:00.", text(activity, R.id.activity_button));
        // The banner reports its failed load in a toast that names the callback and the no-fill
        // reason.
        assertEquals("onAdFailedToLoad(No fill)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithSavedValuesIn12HourForm() throws Exception {
        // Switching the system to 12-hour form before launch changes how the span is written.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // commit writes synchronously, so launch reads these values. The disconnected tone points
        // at a file that was never made playable.
        prefs.edit().putBoolean(app.getString(R.string.key_notify_charging), false)
                .putBoolean(app.getString(R.string.key_alarm_active), true)
                .putBoolean(app.getString(R.string.key_alarm_vibrate), true)
                .putString(app.getString(R.string.key_alarm_ringtone_uri), PICKED_TONE)
                .putString(app.getString(R.string.key_disconnected_ringtone_uri), "file:///tones/deleted.ogg")
                .putInt(app.getString(R.string.key_active_start_hour), 21)
                .putInt(app.getString(R.string.key_active_start_minute), 30)
                .putInt(app.getString(R.string.key_active_end_hour), 7)
                .putInt(app.getString(R.string.key_active_end_minute), 15).commit();

        MainActivity activity = launch();

        // A stored false closes the charger section from the start, and a stored true opens the
        // alarm section.
        assertFalse(checked(activity, R.id.notify_charging_switch));
        assertEquals(View.GONE, visibility(activity, R.id.notify_charging_settings_layout));
        assertTrue(checked(activity, R.id.alarm_active_switch));
        assertEquals(View.VISIBLE, visibility(activity, R.id.alarm_settings_layout));
        assertTrue(checked(activity, R.id.alarm_vibrate_checkbox));
        assertEquals("Chime.ogg", text(activity, R.id.alarm_ringtone_button));
        // The missing disconnected tone shows as an empty title instead of failing the launch.
        assertEquals("", text(activity, R.id.charger_disconnected_tone_button));
        // In 12-hour form, 21:30 and 7:15 become 9:30 PM and 7:15 AM.
        assertEquals("Active from 9:30 PM to 7:15 AM.", text(activity, R.id.activity_button));
    }

    @Test
    public void chargerSwitchesStoreAndOpenOrCloseTheirSection() throws Exception {
        MainActivity activity = launch();

        // The first click turns charger alerts off. Idling the main looper lets the work the click
        // posted finish before the stored value and visibility are checked.
        activity.findViewById(R.id.notify_charging_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, stored(R.string.key_notify_charging));
        assertEquals(View.GONE, visibility(activity, R.id.notify_charging_settings_layout));

        activity.findViewById(R.id.notify_charging_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, stored(R.string.key_notify_charging));
        assertEquals(View.VISIBLE, visibility(activity, R.id.notify_charging_settings_layout));
        // After reopening, a height above zero shows the section was laid out again at full size
        // and not left collapsed.
        assertTrue(activity.findViewById(R.id.notify_charging_settings_layout).getHeight() > 0);

        // The charger type switch stores its value at once, with no looper idle.
        activity.findViewById(R.id.display_charger_type_switch).performClick();
        assertEquals(Boolean.FALSE, stored(R.string.key_display_charger_type));
    }

    @Test
    public void toneButtonsOpenThePickerAndStoreThePick() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Each row holds a button id, the request code and ringtone type its picker must use, and
        // the preference key its pick goes to.
        int[][] buttons = {
            {R.id.charger_connected_tone_button, 1, RingtoneManager.TYPE_NOTIFICATION, R.string.key_connected_ringtone_uri},
            {R.id.charger_disconnected_tone_button, 2, RingtoneManager.TYPE_NOTIFICATION, R.string.key_disconnected_ringtone_uri},
            {R.id.alarm_ringtone_button, 3, RingtoneManager.TYPE_ALARM, R.string.key_alarm_ringtone_uri},
        };
        for (int[] button : buttons) {
            String before = text(activity, button[0]);
            activity.findViewById(button[0]).performClick();
            // Robolectric records the picker instead of opening it, so the test feeds results back
            // through receiveResult.
            ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
            assertEquals(button[1], picker.requestCode);
            assertEquals(button[2], picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));

            // A cancelled pick stores nothing and leaves the title as it was.
            shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            assertNull(prefs.getString(app.getString(button[3]), null));
            assertEquals(before, text(activity, button[0]));

            // An OK result carrying the picked URI stores it under the row's key and shows its
            // title. Each row has its own key, so earlier rows do not affect the null check of
            // later ones.
            shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(PICKED_TONE)));
            assertEquals(PICKED_TONE, prefs.getString(app.getString(button[3]), null));
            assertEquals("Chime.ogg", text(activity, button[0]));
        }
    }

    @Test
    public void alarmSettingsStoreAndOpenOrClose() throws Exception {
        MainActivity activity = launch();

        // Turning the alarm on stores true and opens its section once the looper has run.
        activity.findViewById(R.id.alarm_active_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, stored(R.string.key_alarm_active));
        assertEquals(View.VISIBLE, visibility(activity, R.id.alarm_settings_layout));

        // The vibrate checkbox and the full-charge switch store at once, as true and false, each
        // flipped from its default.
        activity.findViewById(R.id.alarm_vibrate_checkbox).performClick();
        assertEquals(Boolean.TRUE, stored(R.string.key_alarm_vibrate));
        activity.findViewById(R.id.cancel_alarm_when_fully_charged_switch).performClick();
        assertEquals(Boolean.FALSE, stored(R.string.key_cancel_alarm_when_fully_charged));

        // Turning the alarm off again stores false and hides the section.
        activity.findViewById(R.id.alarm_active_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, stored(R.string.key_alarm_active));
        assertEquals(View.GONE, visibility(activity, R.id.alarm_settings_layout));
    }

    private void pickTime(int hour, int minute) {
        // Takes the newest dialog, so each call answers whichever time picker is showing. The idle
        // lets the positive button's work finish, such as showing the next picker.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeButtonStoresTheSpanFromTwoPickers() throws Exception {
        MainActivity activity = launch();

        // One click opens a picker for the start. Its answer is held until the end is picked, and
        // then all four values are stored together, so nothing is stored after the first pick.
        activity.findViewById(R.id.activity_button).performClick();
        pickTime(23, 5);
        assertFalse(prefs.contains(app.getString(R.string.key_active_start_hour)));
        pickTime(5, 45);
        assertEquals(23, prefs.getInt(app.getString(R.string.key_active_start_hour), -1));
        assertEquals(5, prefs.getInt(app.getString(R.string.key_active_start_minute), -1));
        assertEquals(5, prefs.getInt(app.getString(R.string.key_active_end_hour), -1));
        assertEquals(45, prefs.getInt(app.getString(R.string.key_active_end_minute), -1));
        assertEquals("Active from 23:05 to 5:45.", text(activity, R.id.activity_button));

        activity.findViewById(R.id.activity_button).performClick();
        // An equal start and end, here 0:00 and 0:00, is shown as the always-active text.
        pickTime(0, 0);
        pickTime(0, 0);
        assertEquals(app.getString(R.string.main_active_always), text(activity, R.id.activity_button));
    }

    @Test
    public void menuItemOpensTheAdvancedScreen() throws Exception {
        MainActivity activity = launch();

        // clickMenuItem returns true only when the activity handles the item, and the started
        // intent must name AdvancedActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_advanced));
        assertEquals(AdvancedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
