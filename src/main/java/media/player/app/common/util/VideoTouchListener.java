/*
 * Turns touches on the player view into gestures by taking a snapshot on ACTION_DOWN and measuring
 * every ACTION_MOVE against it, so changes never build up from move to move. The snapshot holds
 * the finger position, playback position, music volume and window brightness. The first move
 * beyond the system touch slop fixes the direction for the rest of the gesture, and a gesture that
 * never passes the slop ends on ACTION_UP as a tap. Brightness goes through the window attributes,
 * so the context must be an Activity.
 */
package media.player.app.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Touches on the video: a tap shows or hides the controller, a horizontal drag seeks (the view's
 * whole width is two minutes), and a vertical drag changes the music volume on the right half or
 * the window brightness on the left half (the view's whole height is the whole range).
 */
public class VideoTouchListener implements View.OnTouchListener {

    //variables
    private final Context context;
    private final SimpleExoPlayer player;
    private final PlayerView playerView;
    private final AudioManager audioManager;
    private final int touchSlop;

    //Gesture state, taken when the finger goes down
    private float downX, downY;
    private long startPosition;
    private int startVolume;
    private float startBrightness;
    // 0 until the finger has moved past the touch slop, then HORIZONTAL or VERTICAL
    private int direction;
    private static final int HORIZONTAL = 1, VERTICAL = 2;

    public VideoTouchListener(Context context, SimpleExoPlayer player, PlayerView playerView, AudioManager audioManager) {
        this.context = context;
        this.player = player;
        this.playerView = playerView;
        this.audioManager = audioManager;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float dx = event.getX() - this.downX;
        float dy = event.getY() - this.downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.direction = 0;
                this.startPosition = this.player.getCurrentPosition();
                this.startVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A negative screenBrightness means the window has no override of its own; it is
                // treated as 0, so the drag starts from the bottom of the range.
                this.startBrightness = Math.max(0f, getWindowParams().screenBrightness);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (this.direction == 0 && Math.hypot(dx, dy) > this.touchSlop) {
                    // The larger component wins, and a tie counts as vertical.
                    this.direction = Math.abs(dx) > Math.abs(dy) ? HORIZONTAL : VERTICAL;
                }
                if (this.direction == HORIZONTAL) {
                    // Example: a 100 px drag to the right on a 1000 px wide view seeks 12000 ms
                    // ahead of the position at touch-down.
                    long position = this.startPosition + (long) (dx * 120000 / view.getWidth());
                    // ExoPlayer reports an unknown duration as a negative value; here it counts as
                    // 0, and the seek is clamped into 0..duration.
                    long duration = Math.max(0, this.player.getDuration());
                    this.player.seekTo(Math.min(Math.max(0, position), duration));
                } else if (this.direction == VERTICAL && this.downX > view.getWidth() / 2f) {
                    int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Upward drags have a negative dy and raise the volume: with a maximum of 15
                    // and a 600 px view, 200 px up gives round(-5) and adds 5 steps.
                    int volume = this.startVolume - Math.round(dy * maxVolume / view.getHeight());
                    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(Math.max(0, volume), maxVolume), 0);
                } else if (this.direction == VERTICAL) {
                    WindowManager.LayoutParams windowParams = getWindowParams();
                    // Brightness uses the same scale, where the full height is the full 0..1
                    // range, and the result is kept between 0.01 and 1.
                    windowParams.screenBrightness = Math.min(Math.max(0.01f, this.startBrightness - dy / view.getHeight()), 1f);
                    ((Activity) this.context).getWindow().setAttributes(windowParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (this.direction == 0) {
                    if (this.playerView.isControllerVisible()) {
                        this.playerView.hideController();
                    } else {
                        this.playerView.showController();
                    }
                }
                return true;
            default:
                // Other actions, ACTION_CANCEL among them, are not consumed and leave the gesture
                // state as it was.
                return false;
        }
    }

    private WindowManager.LayoutParams getWindowParams() {
        return ((Activity) this.context).getWindow().getAttributes();
    }
}
