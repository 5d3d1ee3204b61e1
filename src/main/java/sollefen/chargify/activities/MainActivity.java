/*
 * The app's main settings screen. onCreate reads every setting from the default SharedPreferences,
 * restores the switches, checkbox, ringtone button titles and active-time label, and only then
 * attaches listeners that write each later change back with commit. The three ringtone buttons
 * open the system ringtone picker with request codes 1, 2 and 3, and onActivityResult maps each
 * code back to its URI field, preference key and button. The active-time button chains two
 * time-picker dialogs, start then end, and stores the four hour and minute values only after the
 * end time is set.
 */
package sollefen.chargify.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import sollefen.chargify.AnimationHelper;
import sollefen.chargify.R;
import sollefen.chargify.ToastAdListener;

/**
 * Views are looked up once in onCreate and kept in fields so the listeners and onActivityResult
 * can update them later.
 */
public class MainActivity extends ActionBarActivity {

    private AdView mAdView;

    /**
     * Assigned in onCreate before any listener is attached, so every listener and onActivityResult
     * can write through it; showTimePickerDialogs reassigns it to the same default preferences.
     */
    private SharedPreferences sharedPref;

    private SwitchCompat notifyChargingSwitch;
    private LinearLayout notifyChargingSettingsLayout;

    private Button chargerConnectedRingtoneButton;
    /**
     * Holds the current selection: parsed from the stored string or the default resource string,
     * passed to the picker as the existing URI, and replaced by onActivityResult.
     */
    private Uri connectedRingtoneUri;

    private Button chargerDisconnectedRingtoneButton;
    private Uri disconnectedRingtoneUri;

    private SwitchCompat displayChargerTypeSwitch;

    private SwitchCompat alarmActiveSwitch;
    private LinearLayout alarmSettingsLayout;

    private Button alarmRingtoneButton;
    private Uri alarmRingtoneUri;

    private Button activityButton;

    private CheckBox alarmVibrateCheckBox;
    private SwitchCompat cancelAlarmWhenFullyChargedSwitch;

    /**
     * Saved values are applied with setChecked before any OnCheckedChangeListener is set, so
     * restoring the screen neither writes the preferences back nor runs the expand and collapse
     * animations; moving the listener setup above the restore would do both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ad banner
        mAdView = (AdView) findViewById(R.id.adViewMain);
        mAdView.setAdListener(new ToastAdListener(this));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Findviewbyid
        notifyChargingSwitch = (SwitchCompat) findViewById(R.id.notify_charging_switch);
        notifyChargingSettingsLayout = (LinearLayout) findViewById(R.id.notify_charging_settings_layout);
        chargerConnectedRingtoneButton = (Button) findViewById(R.id.charger_connected_tone_button);
        chargerDisconnectedRingtoneButton = (Button) findViewById(R.id.charger_disconnected_tone_button);
        displayChargerTypeSwitch = (SwitchCompat) findViewById(R.id.display_charger_type_switch);
        alarmActiveSwitch = (SwitchCompat) findViewById(R.id.alarm_active_switch);
        alarmSettingsLayout = (LinearLayout) findViewById(R.id.alarm_settings_layout);
        alarmRingtoneButton = (Button) findViewById(R.id.alarm_ringtone_button);
        activityButton = (Button) findViewById(R.id.activity_button);
        alarmVibrateCheckBox = (CheckBox) findViewById(R.id.alarm_vibrate_checkbox);
        cancelAlarmWhenFullyChargedSwitch = (SwitchCompat) findViewById(R.id.cancel_alarm_when_fully_charged_switch);

        // Get saved values
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // With no stored value, charging notifications start enabled, while the alarm and alarm
        // vibration further down start disabled.
        notifyChargingSwitch.setChecked(sharedPref.getBoolean(getString(R.string.key_notify_charging), true));

        connectedRingtoneUri = Uri.parse(sharedPref.getString(getString(R.string.key_connected_ringtone_uri), getString(R.string.default_connected_ringtone_uri)));

        disconnectedRingtoneUri = Uri.parse(sharedPref.getString(getString(R.string.key_disconnected_ringtone_uri), getString(R.string.default_disconnected_ringtone_uri)));

        displayChargerTypeSwitch.setChecked(sharedPref.getBoolean(getString(R.string.key_display_charger_type), true));

        alarmActiveSwitch.setChecked(sharedPref.getBoolean(getString(R.string.key_alarm_active), false));

        alarmRingtoneUri = Uri.parse(sharedPref.getString(getString(R.string.key_alarm_ringtone_uri), getString(R.string.default_alarm_ringtone_uri)));

        alarmVibrateCheckBox.setChecked(sharedPref.getBoolean(getString(R.string.key_alarm_vibrate), false));

        // These defaults (22:00 start, 6:00 end) are repeated in showTimePickerDialogs, and the
        // two places must agree or the label and the pickers will show different times on a fresh
        // install.
        int startHour = sharedPref.getInt(getString(R.string.key_active_start_hour), 22);
        int startMinute = sharedPref.getInt(getString(R.string.key_active_start_minute), 0);
        int endHour = sharedPref.getInt(getString(R.string.key_active_end_hour), 6);
        int endMinute = sharedPref.getInt(getString(R.string.key_active_end_minute), 0);

        cancelAlarmWhenFullyChargedSwitch.setChecked(sharedPref.getBoolean(getString(R.string.key_cancel_alarm_when_fully_charged), true));

        // Collapse settings whose switch is off
        if (!notifyChargingSwitch.isChecked()) {
            AnimationHelper.collapse(notifyChargingSettingsLayout, notifyChargingSettingsLayout, 0, 0);
        }
        if (!alarmActiveSwitch.isChecked()) {
            AnimationHelper.collapse(alarmSettingsLayout, alarmSettingsLayout, 0, 0);
        }

        // The device's 12/24-hour setting picks the label format, so a stored 22:00 shows as
        // "22:00" on one device and "10:00 PM" on another.
        updateActiveTime(startHour, startMinute, endHour, endMinute, DateFormat.is24HourFormat(this));

        // Get ringtone titles; a stored tone that was deleted or can't be resolved shows none
        Ringtone ringtone = RingtoneManager.getRingtone(this, connectedRingtoneUri);
        if (ringtone != null) {
            // Only the displayed title is capitalised; the stored URI is unchanged.
            chargerConnectedRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
        }

        ringtone = RingtoneManager.getRingtone(this, disconnectedRingtoneUri);
        if (ringtone != null) {
            chargerDisconnectedRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
        }

        ringtone = RingtoneManager.getRingtone(this, alarmRingtoneUri);
        if (ringtone != null) {
            alarmRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
        }

        // Toggling writes the new state first and then shows or hides the dependent settings, so
        // the section is visible only while notifications are on.
        notifyChargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_notify_charging), isChecked);
                // commit writes synchronously before returning; its boolean result is not checked
                // here or in the other listeners.
                editor.commit();

                if (isChecked) {
                    AnimationHelper.expand(notifyChargingSettingsLayout, notifyChargingSettingsLayout, 0);
                } else {
                    AnimationHelper.collapse(notifyChargingSettingsLayout, notifyChargingSettingsLayout, 0);
                }
            }
        });

        chargerConnectedRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Allow user to pick 'Default' tone
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, connectedRingtoneUri);
                // The default passed here comes from the same resource string used as the fallback
                // in onCreate.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(getString(R.string.default_connected_ringtone_uri)));
                // Show tones on device for notifications
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // Don't show 'Silent' option
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                // Show option for the default tone
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                // Launch intent
                startActivityForResult(intent, 1);
            }
        });

        // Set up like the connected-tone picker, but with request code 2 and without the explicit
        // show-default extra.
        chargerDisconnectedRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, disconnectedRingtoneUri);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(getString(R.string.default_disconnected_ringtone_uri)));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, 2);
            }
        });

        displayChargerTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_display_charger_type), isChecked);
                editor.commit();
            }
        });

        // Mirrors the notify-charging switch: it persists the alarm flag and expands or collapses
        // the alarm settings to match.
        alarmActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_alarm_active), isChecked);
                editor.commit();

                if (isChecked) {
                    AnimationHelper.expand(alarmSettingsLayout, alarmSettingsLayout, 0);
                } else {
                    AnimationHelper.collapse(alarmSettingsLayout, alarmSettingsLayout, 0);
                }
            }
        });

        alarmRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmRingtoneUri);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(getString(R.string.default_alarm_ringtone_uri)));
                // TYPE_ALARM makes the picker list alarm sounds rather than the notification
                // sounds offered for the two charger tones; request code 3 routes the result.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, 3);
            }
        });

        alarmVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_alarm_vibrate), isChecked);
                editor.commit();
            }
        });

        // The label on this button is rewritten by updateActiveTime after both times are chosen.
        activityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialogs();
            }
        });

        cancelAlarmWhenFullyChargedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_cancel_alarm_when_fully_charged), isChecked);
                editor.commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only the advanced item is handled here; any other id goes to the superclass, which returns
     * false for items it does not know.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_advanced) {
            startActivity(new Intent(this, AdvancedActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * All four values go through one editor and one commit, so a start and end chosen together are
     * stored together.
     */
    private void saveActiveTime(int startHour, int startMinute, int endHour, int endMinute) {
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(getString(R.string.key_active_start_hour), startHour);
        editor.putInt(getString(R.string.key_active_start_minute), startMinute);
        editor.putInt(getString(R.string.key_active_end_hour), endHour);
        editor.putInt(getString(R.string.key_active_end_minute), endMinute);

        editor.commit();
    }

    @SuppressLint("SimpleDateFormat")
    private void updateActiveTime(int startHour, int startMinute, int endHour, int endMinute, boolean use24hFormat) {
        if (startHour == endHour && startMinute == endMinute) {
            activityButton.setText(getString(R.string.main_active_always));
        } else {
            // Only the hour and minute of these Date values are formatted, so the year, month and
            // day arguments have no effect on the label.
            Date startTime = new Date(0, 0, 1, startHour, startMinute);
            Date endTime = new Date(0, 0, 1, endHour, endMinute);

            SimpleDateFormat sdf;

            if (use24hFormat) {
                // "H:mm" has no leading zero for the hour, e.g. 6:00; "h:mm aa" adds the AM/PM
                // marker, e.g. 6:00 AM, and 10:00 PM for hour 22.
                sdf = new SimpleDateFormat("H:mm");
            } else {
                sdf = new SimpleDateFormat("h:mm aa");
            }

            // With the default times in 24-hour format, the label reads: from-text, "22:00",
            // to-text, "6:00", then a full stop.
            activityButton.setText(getString(R.string.main_active_from) + " " + sdf.format(startTime) + " "
                    + getString(R.string.main_active_to) + " " + sdf.format(endTime) + ".");
        }
    }

    /**
     * The pickers start at the stored times (or the 22:00 and 6:00 defaults). Setting a start time
     * opens the end picker, and nothing is saved until an end time is set as well. Cancelling
     * either dialog leaves the preferences and the label unchanged.
     */
    private void showTimePickerDialogs() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final int startHour = sharedPref.getInt(getString(R.string.key_active_start_hour), 22);
        final int startMinute = sharedPref.getInt(getString(R.string.key_active_start_minute), 0);
        final int endHour = sharedPref.getInt(getString(R.string.key_active_end_hour), 6);
        final int endMinute = sharedPref.getInt(getString(R.string.key_active_end_minute), 0);
        final boolean use24hFormat = DateFormat.is24HourFormat(this);

        TimePickerDialog startTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            // Once set, this flag makes any later onTimeSet call on the same listener do nothing,
            // so the end picker is opened at most once per start dialog.
            boolean resultHandled = false;

            @Override
            public void onTimeSet(TimePicker view, final int selectedStartHour, final int selectedStartMinute) {
                if (!resultHandled) {
                    TimePickerDialog endTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        boolean resultHandled = false;

                        @Override
                        public void onTimeSet(TimePicker view, int selectedEndHour, int selectedEndMinute) {
                            // Same guard for the end listener: saving and relabelling happen at
                            // most once per end dialog.
                            if (!resultHandled) {
                                saveActiveTime(selectedStartHour, selectedStartMinute, selectedEndHour, selectedEndMinute);
                                updateActiveTime(selectedStartHour, selectedStartMinute, selectedEndHour, selectedEndMinute, use24hFormat);

                                resultHandled = true;
                            }
                        }
                    }, endHour, endMinute, use24hFormat);
                    endTimePicker.setTitle(getString(R.string.main_select_end_time));
                    endTimePicker.show();

                    resultHandled = true;
                }
            }
        }, startHour, startMinute, use24hFormat);
        startTimePicker.setTitle(getString(R.string.main_select_start_time));
        startTimePicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences.Editor editor;

        // A cancelled picker returns a non-OK result, so the current URI fields, preferences and
        // labels stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Preferences and the button title are updated only when a URI came back.
                    connectedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (connectedRingtoneUri != null) {
                        editor = sharedPref.edit();
                        // Stored as its string form, which onCreate turns back into a Uri with
                        // Uri.parse.
                        editor.putString(getString(R.string.key_connected_ringtone_uri), connectedRingtoneUri.toString());
                        editor.commit();

                        Ringtone ringtone = RingtoneManager.getRingtone(this, connectedRingtoneUri);
                        chargerConnectedRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
                    }
                    break;
                case 2:
                    // Same handling as request code 1, applied to the disconnected-tone field, key
                    // and button.
                    disconnectedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (disconnectedRingtoneUri != null) {
                        editor = sharedPref.edit();
                        editor.putString(getString(R.string.key_disconnected_ringtone_uri), disconnectedRingtoneUri.toString());
                        editor.commit();

                        Ringtone ringtone = RingtoneManager.getRingtone(this, disconnectedRingtoneUri);
                        chargerDisconnectedRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
                    }
                    break;
                case 3:
                    // Same handling for the alarm tone picked with request code 3.
                    alarmRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (alarmRingtoneUri != null) {
                        editor = sharedPref.edit();
                        editor.putString(getString(R.string.key_alarm_ringtone_uri), alarmRingtoneUri.toString());
                        editor.commit();

                        Ringtone ringtone = RingtoneManager.getRingtone(this, alarmRingtoneUri);
                        alarmRingtoneButton.setText(setFirstCharToUpper(ringtone.getTitle(this)));
                    }
                    break;
            }
        }
    }

    /**
     * Uppercases only the first character and keeps the rest as it is: "chime" gives "Chime", and
     * an empty title returns an empty string instead of failing on charAt(0).
     */
    private String setFirstCharToUpper(String string) {
        return string.length() == 0 ? "" : Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }
}
