/*
 * Runs a second, independent player in an overlay window. onStartCommand builds a SimpleExoPlayer
 * from the Serializable list extra, seeks it to the given item and time, and adds an inflated view
 * holding it to the WindowManager. floatingView doubles as the marker that a window is up, and
 * onDestroy removes that window and releases the player. Both buttons call stopSelf, and expand
 * first hands the list back through the activity's static setter, with the item and time reached
 * as extras.
 */
package renlanor.freeplayer.bestplayer.videoplayer.PlayerControl;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import media.player.app.common.model.VideoItem;

import java.util.List;

import renlanor.freeplayer.bestplayer.videoplayer.Activity.VideoPlayerActivity;
import renlanor.freeplayer.bestplayer.videoplayer.R;

/**
 * The popup player: a small overlay window that plays the "list" extra from "position" at
 * "current". Its expand button goes back to VideoPlayerActivity at the item and time reached,
 * its close button just closes it.
 */
public class Floating extends Service {

    //variables
    public SimpleExoPlayer player;
    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a missing list.
        List<VideoItem> videoList = intent == null ? null : (List<VideoItem>) intent.getSerializableExtra("list");
        if (this.floatingView != null) {
            // Already showing: the open window keeps its player.
            return START_NOT_STICKY;
        }
        if (videoList == null) {
            // A screen opened from one URI has no list to play.
            stopSelf();
            return START_NOT_STICKY;
        }

        this.player = new SimpleExoPlayer.Builder(this).build();
        // Built as VideoPlayerActivity builds its own: one source per item, in list order.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "renlanor.freeplayer.bestplayer.videoplayer"));
        MediaSource[] arr = new MediaSource[videoList.size()];
        for (int i = 0; i < videoList.size(); i++) {
            arr[i] = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(videoList.get(i).path));
        }
        // A single source is prepared directly; two or more are joined so that the window index
        // matches the list position.
        this.player.prepare(arr.length == 1 ? arr[0] : new ConcatenatingMediaSource(arr));
        this.player.setPlayWhenReady(true);
        // Reaching this line means the intent was not null, since the list came from it; position
        // is the item index and current the time in ms within that item.
        this.player.seekTo(intent.getIntExtra("position", 0), intent.getLongExtra("current", 0));

        this.floatingView = LayoutInflater.from(this).inflate(R.layout.floating_player, null);
        ((PlayerView) this.floatingView.findViewById(R.id.floating_view)).setPlayer(this.player);
        this.floatingView.findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VideoPlayerActivity.setVideoList(videoList);
                Intent playerIntent = new Intent(Floating.this, VideoPlayerActivity.class);
                // NEW_TASK is required because the activity is started from a Service rather than
                // from an Activity.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Read before stopSelf, because onDestroy releases this player.
                playerIntent.putExtra("position", player.getCurrentWindowIndex());
                playerIntent.putExtra("current", player.getCurrentPosition());
                startActivity(playerIntent);
                stopSelf();
            }
        });
        this.floatingView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stopSelf();
            }
        });

        //noinspection deprecation
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // TYPE_APPLICATION_OVERLAY exists from Android O, and older releases use TYPE_PHONE;
        // either one needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves key input,
        // Back included, to whatever is underneath. The window sizes to its content and sits at
        // the top-left corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.windowManager.addView(this.floatingView, params);
        // With START_NOT_STICKY, a killed process does not restart the service, so the popup does
        // not come back.
        return START_NOT_STICKY;
    }

    // Closing removes the window and releases the player.
    @Override
    public void onDestroy() {
        // A service that stopped for lack of a list never created a window or a player, so there
        // is nothing to remove.
        if (this.floatingView != null) {
            this.windowManager.removeView(this.floatingView);
            this.player.release();
            this.floatingView = null;
        }
        super.onDestroy();
    }
}
