/*
 * Runs the alarm screen in two phases, a countdown and then a ringing alarm, and ends either one
 * as soon as a charger is plugged in. onResume starts the countdown of the stored delay. When it
 * runs out, startAlarm switches layouts, plays the chosen ringtone, optionally vibrates and starts
 * a five-minute closing timer. Both timers poll the battery state on each tick. onPause stops the
 * ringtone, both timers and the vibration, so leaving the screen silences it.
 */
package sollefen.chargify.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import sollefen.chargify.R;

public class AlarmActivity extends Activity {

  private TextView timeLeftTextView;
  private ImageView chargifyArrowImageView;
  private Button cancelAlarmButton;
  private RelativeLayout alarmPendingLayout;
  private RelativeLayout alarmActiveLayout;

  private CountDownTimer alarmPendingCountDownTimer;
  private CountDownTimer alarmActiveCountDownTimer;

  private Ringtone alarmRingtone;
  private Vibrator vibrator;

  private SharedPreferences sharedPref;

  private AdView mAdView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alarm);
    // These flags let the alarm appear over the lock screen, wake the display, dismiss the
    // keyguard and run full screen.
    getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    // Look up the AdView as a resource and load a request.
    mAdView = (AdView) this.findViewById(R.id.adViewAlarm);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    timeLeftTextView = (TextView) findViewById(R.id.alarm_time_left_textview);
    alarmPendingLayout = (RelativeLayout) findViewById(R.id.alarm_pending_layout);
    alarmActiveLayout = (RelativeLayout) findViewById(R.id.alarm_active_layout);
    cancelAlarmButton = (Button) findViewById(R.id.alarm_cancel_button);
    chargifyArrowImageView = (ImageView) findViewById(R.id.alarm_chargify_arrow_imageview);

    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    // The delay is stored in seconds, with the same default of 30 as the settings screen, and
    // converted here to milliseconds for the timer.
    int alarmDelay = sharedPref.getInt(getString(R.string.key_alarm_delay), 30) * 1000;

    //initialise the text
    timeLeftTextView.setText(Integer.toString(alarmDelay / 1000));
    //animate the arrow
    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
    chargifyArrowImageView.startAnimation(shake);
    //set up the pending CountDownTimer that counts down to the alarm and stops if the charger is reconnected
    alarmPendingCountDownTimer = new CountDownTimer(alarmDelay, 500) {
      @Override
      public void onTick(long millisUntilFinished) {
        //check the power connected here as well
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // registerReceiver with a null receiver just returns the last sticky battery intent.
        // EXTRA_PLUGGED is 0 on battery and non-zero for any power source, so any charger ends the
        // countdown.
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        if (chargePlug != 0) {
          cancel();
          vibrator.cancel();
          finish();
        } else {
          // With a tick every 500 ms the whole-second display stays current; for example, 29,500
          // ms left shows "29" because the division truncates.
          timeLeftTextView.setText(Long.toString(millisUntilFinished / 1000));
        }
      }

      @Override
      public void onFinish() {
        // Reached only when no tick found a charger during the whole delay and nothing cancelled
        // the timer.
        startAlarm();
      }
    };

    //while the alarm rings, close as soon as the charger is reconnected
    alarmActiveCountDownTimer = new CountDownTimer(300000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        if (chargePlug != 0) {
          cancel();
          vibrator.cancel();
          finish();
        }
      }

      @Override
      public void onFinish() {
        // 300000 ms is five minutes. If power never returns in that time the screen closes, and
        // finish leads to onPause, which stops the ringtone.
        vibrator.cancel();
        finish();
      }
    };

    cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only the pending timer is cancelled here; the active timer, the ringtone and the
        // vibration are stopped by onPause once finish takes effect.
        alarmPendingCountDownTimer.cancel();
        vibrator.cancel();
        finish();
      }
    });
  }

  @Override
  protected void onResume() {
    alarmActiveLayout.setVisibility(View.GONE);
    alarmPendingLayout.setVisibility(View.VISIBLE);
    // start runs the countdown from the full delay. Returning to the screen after onPause
    // therefore restarts the pending phase with the pending layout shown.
    alarmPendingCountDownTimer.start();

    super.onResume();
  }


  @Override
  protected void onPause() {
    // The ringtone is null until startAlarm has run, or when its tone can't be resolved.
    if (alarmRingtone != null && alarmRingtone.isPlaying()) {
      alarmRingtone.stop();
    }
    alarmPendingCountDownTimer.cancel();
    alarmActiveCountDownTimer.cancel();
    vibrator.cancel();
    super.onPause();
  }

  private void startAlarm() {

    alarmPendingLayout.setVisibility(View.GONE);
    alarmActiveLayout.setVisibility(View.VISIBLE);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    // The ringtone URI comes from preferences and falls back to the default URI string resource
    // when none is stored.
    String alarmRingtoneUriString = sharedPref.getString(
            getString(R.string.key_alarm_ringtone_uri),
            getString(R.string.default_alarm_ringtone_uri));

    Uri ringtoneUri = Uri.parse(alarmRingtoneUriString);

    boolean vibrate = sharedPref.getBoolean(getString(R.string.key_alarm_vibrate), false);

    alarmRingtone = RingtoneManager.getRingtone(this, ringtoneUri);
    // null when the stored tone was deleted or can't be resolved; the alarm still vibrates
    if (alarmRingtone != null) {
      alarmRingtone.play();
    }

    if (vibrate) {
      // The pattern is in milliseconds: wait 0, then three 500 ms pulses separated by 200 ms
      // pauses, then a 1000 ms pause. Repeat index 0 loops this 2,900 ms cycle until
      // vibrator.cancel is called.
      long[] pattern = {0, 500, 200, 500, 200, 500, 1000};
      vibrator.vibrate(pattern, 0);
    }

    //start the timer to close the app in 5 minutes
    alarmActiveCountDownTimer.start();
  }
}
