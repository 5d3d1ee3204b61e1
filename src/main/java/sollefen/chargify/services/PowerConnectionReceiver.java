package sollefen.chargify.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each power connected or disconnected broadcast to PowerConnectionService, which reads the
 * plug state itself.
 */
public class PowerConnectionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, PowerConnectionService.class));
    }
}
