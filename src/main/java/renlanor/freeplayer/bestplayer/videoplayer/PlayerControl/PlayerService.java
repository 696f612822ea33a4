/*
 * Binds as a local service: onBind always returns the same binder, and its getService gives the
 * caller this instance to call directly.
 */
package renlanor.freeplayer.bestplayer.videoplayer.PlayerControl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service; VideoPlayerActivity's ServiceConnection takes it from the binder.
 */
public class PlayerService extends Service {

    private final IBinder binder = new PlayerServiceBinder();

    public class PlayerServiceBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
