/*
 * Lets the user tune two delays with seek bars and stores them in the default shared preferences,
 * where other screens read them. On creation it loads a banner ad. It then reads each stored value
 * or its default, places it on its bar and label, and only then attaches the listeners. While a
 * bar is dragged only its label is refreshed; the value is written once, when the touch ends.
 */
package sollefen.chargify.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import sollefen.chargify.R;

public class AdvancedActivity extends ActionBarActivity {

  //SeekBars
  private SeekBar disconnectedDelaySeekBar;
  private SeekBar alarmDelaySeekBar;

  //TextViews
  private TextView disconnectedDelayValueTextView;
  private TextView alarmDelayValueTextView;

  private SharedPreferences sharedPref;

  private AdView mAdView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_advanced);

    // Look up the AdView as a resource and load a request.
    mAdView = (AdView) this.findViewById(R.id.adViewAdvanced);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    //Initialise the views
    disconnectedDelayValueTextView = (TextView) findViewById(R.id.disconnected_delay_value_textview);
    disconnectedDelaySeekBar = (SeekBar) findViewById(R.id.disconnected_delay_seekbar);
    alarmDelayValueTextView = (TextView) findViewById(R.id.alarm_delay_value_textview);
    alarmDelaySeekBar = (SeekBar) findViewById(R.id.alarm_delay_seekbar);

    // The default preferences are shared with AlarmActivity, which reads the alarm delay under the
    // same key and with the same default of 30.
    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    //Set up the SeekBars with the saved values or the defaults
    int disconnectedDelay100ms =
            sharedPref.getInt(getString(R.string.key_disconnected_delay), 10);

    // Progress is set before the listener is attached, so this initial value triggers no save; the
    // label is filled by the explicit call below.
    disconnectedDelaySeekBar.setProgress(disconnectedDelay100ms);
    updateDisconnectedDelayValue(disconnectedDelay100ms);

    int alarmDelay =
            sharedPref.getInt(getString(R.string.key_alarm_delay), 30);

    alarmDelaySeekBar.setProgress(alarmDelay);
    updateAlarmDelayValue(alarmDelay);

    disconnectedDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateDisconnectedDelayValue(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving on release rather than in onProgressChanged writes one value per drag, and commit
        // stores it synchronously before the listener returns.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.key_disconnected_delay), disconnectedDelaySeekBar.getProgress());
        editor.commit();
      }
    });

    alarmDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateAlarmDelayValue(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.key_alarm_delay), alarmDelaySeekBar.getProgress());
        editor.commit();
      }
    });
  }

  /**
   * The disconnected delay is stored in tenths of a second and divided by 10 as a double, so
   * progress 25 shows "2.5" and the default 10 shows "1.0", followed by the seconds unit.
   */
  private void updateDisconnectedDelayValue(int delay100ms) {
    disconnectedDelayValueTextView.setText(Double.toString((double) delay100ms / 10) + " "
                                           + getString(R.string.seconds_unit));
  }

  /**
   * The alarm delay is stored in whole seconds and shown unchanged, so 30 becomes "30" plus the
   * unit.
   */
  private void updateAlarmDelayValue(int delay) {
    alarmDelayValueTextView.setText(Integer.toString(delay) + " "
                                    + getString(R.string.seconds_unit));
  }
}
