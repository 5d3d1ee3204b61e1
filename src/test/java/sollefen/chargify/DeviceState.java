package sollefen.chargify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * What a phone has and the host must be told under Robolectric: its tones and its battery state.
 */
public final class DeviceState {

    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Makes the tones playable, turns the volume up and records every player started on them. */
    public static void installTones(String... uris) {
        shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(5);
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        players.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    /** The tones that are playing now. */
    public static List<String> playing() {
        List<String> uris = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                uris.add(player.getSourceUri().toString());
            }
        }
        return uris;
    }

    /** Sends the sticky battery broadcast, as Android does; plugged 0 means on battery. */
    public static void battery(int plugged, int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }
}
