/*
 * Handles each power-check intent by reading the plug state from the sticky battery broadcast and
 * comparing it with a "charging" flag stored in default shared preferences, so only changes are
 * announced. On connect, it can show a toast naming the charger type and play the chosen connect
 * tone. On an apparent disconnect, it polls for a configurable delay before announcing it and
 * possibly starting an alarm activity inside a daily time window. The new flag is committed at the
 * end, and a partial wake lock is held while the intent is handled.
 */
package sollefen.chargify.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Date;

import sollefen.chargify.R;

public class PowerConnectionService extends IntentService
{
    /**
     * Created when the service is constructed, so posted runnables run on that thread's looper
     * rather than the worker thread that calls onHandleIntent.
     */
    private Handler handler = new Handler();

    /**
     * Posted to the handler so the toast is built and shown on the handler's thread instead of the
     * background worker.
     */
    private class DisplayToast implements Runnable
    {
        String mText;
        private final Context mContext;

        public DisplayToast(Context context, String text)
        {
            mContext = context;
            mText = text;
        }

        public void run()
        {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }

    public PowerConnectionService()
    {
        super("PowerConnectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU awake through the polling sleeps in delayedChargerDisconnected.
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChargerDisconnectedWakelockTag");
        wakelock.acquire();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notifyCharging = sharedPref.getBoolean(getString(R.string.key_notify_charging), true);
        boolean displayChargerType = sharedPref.getBoolean(getString(R.string.key_display_charger_type), true);
        // The stored value counts tenths of a second; the default 10 becomes 1000 ms.
        int disconnectedDelay = sharedPref.getInt(getString(R.string.key_disconnected_delay), 10) * 100; // in ms
        // Last committed plug state; the default true means a charger already connected on the
        // first run gives no notification.
        boolean charging = sharedPref.getBoolean(getString(R.string.key_charging), true);
        Uri connectedRingtoneUri = Uri.parse(sharedPref.getString(getString(R.string.key_connected_ringtone_uri), getString(R.string.default_connected_ringtone_uri)));

        // A null receiver just returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        assert batteryIntent != null;
        // Zero means running on battery; any other value identifies the charger type.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        if (plugged == 0)
        {
            // charger is disconnected
            if (charging)
            {
                // True when the plug reappears within the delay, so the flag stays true and the
                // reconnect is not announced again.
                charging = delayedChargerDisconnected(sharedPref, disconnectedDelay);     // waits for disconnectedDelay, to make sure that the charger is not getting switched on again
            }
        } else
        {
            // charger is connected
            if (notifyCharging && !charging)
            {
                // Other plug types show no toast, but the tone below still plays.
                if (displayChargerType)
                {
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
                    {
                        handler.post(new DisplayToast(this, getString(R.string.charging_ac)));
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
                    {
                        handler.post(new DisplayToast(this, getString(R.string.charging_usb)));
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                    {
                        handler.post(new DisplayToast(this, getString(R.string.charging_wireless)));
                    }
                }
                Ringtone ringtone = RingtoneManager.getRingtone(this, connectedRingtoneUri);
                // null when the stored tone was deleted or can't be resolved
                if (ringtone != null)
                {
                    ringtone.play();
                }
            }
            // Set even when notifications are off, so the flag keeps following the real plug
            // state.
            charging = true;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.key_charging), charging);
        // commit writes synchronously, so the flag is stored before the wake lock is released and
        // the next intent compares against it.
        editor.commit();

        wakelock.release();
    }

    /**
     * waits for timeout, to make sure charger is really disconnected
     *
     * @param sharedPref
     * @param timeout    waiting time in ms
     * @return true - charger is still Connected
     */
    private boolean delayedChargerDisconnected(SharedPreferences sharedPref, int timeout)
    {
        // Polls the plug state about every 100 ms until the deadline; a 1000 ms timeout gives
        // roughly ten checks.
        long endTime = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < endTime)
        {
            long timeLeft = endTime - System.currentTimeMillis();
            Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            assert batteryIntent != null;
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if (plugged != 0)
            {
                return true;
            }

            // Capped at the time left, so the last sleep does not overshoot; with 40 ms left it
            // sleeps 40 ms.
            long sleepTime = timeLeft > 100 ? 100 : timeLeft;
            SystemClock.sleep(sleepTime);       // wait just to be sure (for delayed charger detection)
        }

        // After the wait, settings and battery state are read once more, and the disconnect is
        // announced only if the plug is still out and the stored flag still says charging.
        boolean notifyCharging = sharedPref.getBoolean(getString(R.string.key_notify_charging), true);
        boolean charging = sharedPref.getBoolean(getString(R.string.key_charging), true);
        Uri disconnectedRingtoneUri = Uri.parse(sharedPref.getString(getString(R.string.key_disconnected_ringtone_uri), getString(R.string.default_disconnected_ringtone_uri)));
        boolean displayChargerType = sharedPref.getBoolean(getString(R.string.key_display_charger_type), true);
        boolean alarmActive = sharedPref.getBoolean(getString(R.string.key_alarm_active), false);
        boolean cancelAlarmWhenFullyCharged = sharedPref.getBoolean(getString(R.string.key_cancel_alarm_when_fully_charged), true);
        int alarmHourStart = sharedPref.getInt(getString(R.string.key_active_start_hour), 22);
        int alarmMinuteStart = sharedPref.getInt(getString(R.string.key_active_start_minute), 0);
        int alarmHourEnd = sharedPref.getInt(getString(R.string.key_active_end_hour), 6);
        int alarmMinuteEnd = sharedPref.getInt(getString(R.string.key_active_end_minute), 0);
        Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        assert batteryIntent != null;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (plugged == 0 && charging)
        {
            if (notifyCharging)
            {
                if (displayChargerType)
                {
                    handler.post(new DisplayToast(this, getString(R.string.not_charging)));
                }
                Ringtone ringtone = RingtoneManager.getRingtone(this, disconnectedRingtoneUri);
                // null when the stored tone was deleted or can't be resolved
                if (ringtone != null)
                {
                    ringtone.play();
                }
            }
            if (alarmActive)
            {
                // With cancel-when-full enabled, the alarm is skipped only when EXTRA_LEVEL is
                // exactly 100; the raw level is compared, not a percentage.
                if (!cancelAlarmWhenFullyCharged || level != 100)
                {
                    if (inTimeSpan(alarmHourStart, alarmMinuteStart, alarmHourEnd, alarmMinuteEnd))
                    {
                        startAlarmActivity();
                    }
                }
            }
            // Tells the caller to store "not charging".
            return false;
        }
        // Reached when the final check finds a charger plugged in again.
        return true; // for delayed charger disconnected
    }

    /**
     * Builds start, end and now on the same fixed day, so only the time of day is compared. If
     * start is later than end, the window wraps past midnight: for 22:00–6:00, 23:30 and 3:00 fall
     * inside and 12:00 does not. Both bounds are exclusive, but now keeps its seconds, so 22:00:30
     * already counts as inside.
     */
    private boolean inTimeSpan(int hourStart, int minuteStart, int hourEnd, int minuteEnd)
    {
        // identical start and end time means the whole day
        if (hourStart == hourEnd && minuteStart == minuteEnd)
        {
            return true;
        }

        //noinspection deprecation
        Date alarmStartTime = new Date(0, 0, 1, hourStart, minuteStart);
        //noinspection deprecation
        Date alarmEndTime = new Date(0, 0, 1, hourEnd, minuteEnd);
        Date now = new Date();
        //noinspection deprecation
        now.setYear(0);
        //noinspection deprecation
        now.setMonth(0);
        //noinspection deprecation
        now.setDate(1);

        if (alarmStartTime.compareTo(alarmEndTime) > 0)
        {
            return (now.compareTo(alarmStartTime) > 0 || now.compareTo(alarmEndTime) < 0);
        } else
        {
            return (now.compareTo(alarmStartTime) > 0 && now.compareTo(alarmEndTime) < 0);
        }
    }

    /**
     * Launches the alarm activity by class name. NEW_TASK is needed to start an activity from a
     * service context, and the other two flags keep it out of the back stack and the recents list.
     */
    private void startAlarmActivity()
    {
        Intent alarmIntent = new Intent();
        alarmIntent.setClassName(this, "sollefen.chargify.activities.AlarmActivity");
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(alarmIntent);
    }
}
