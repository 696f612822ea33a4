/*
 * Plays either a list of videos or a single URI from the launching intent in a full-screen
 * ExoPlayer activity, and wires the on-screen controls. The static videoList and the currentIndex
 * field tie together the player's window index, the title, the share action, the playlist sheet
 * and the handoff to the Floating service. Screen brightness and playback speed are saved to
 * Preferences as they change and read back when the activity is created. The controlsHidden flag
 * set by locking makes back presses do nothing and is cleared again in onPause. The popup button
 * needs the overlay permission, which is requested through the settings screen and checked in
 * onActivityResult under request code 2084.
 */
package renlanor.freeplayer.bestplayer.videoplayer.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import media.player.app.common.adapter.PlaylistAdapter;
import media.player.app.common.model.VideoItem;
import media.player.app.common.util.Preferences;
import media.player.app.common.util.VideoTouchListener;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import renlanor.freeplayer.bestplayer.videoplayer.PlayerControl.Floating;
import renlanor.freeplayer.bestplayer.videoplayer.PlayerControl.PlayerService;
import renlanor.freeplayer.bestplayer.videoplayer.R;

public class VideoPlayerActivity extends AppCompatActivity {

    //variables
    public static List<VideoItem> videoList;
    /**
     * Set to this activity in the constructor and used as the owner of the brightness and volume
     * dialogs.
     */
    final Context context;
    /**
     * Built in onCreate, released in onBackPressed and in onDestroy; every control and listener
     * drives this one instance.
     */
    public SimpleExoPlayer player;
    public TextView volumeText;
    /**
     * Filled only by the ServiceConnection callback created in the constructor.
     */
    public PlayerService playerService;
    public boolean serviceBound;
    /**
     * The window's own attribute object, kept so the brightness dialog can change screenBrightness
     * and pass the same object back to setAttributes.
     */
    public WindowManager.LayoutParams windowParams;
    /**
     * Used for the STREAM_MUSIC volume in the volume dialog and handed to VideoTouchListener.
     */
    public AudioManager audioManager;
    /**
     * Bottom sheet holding the horizontal playlist; it is dismissed when playback moves to another
     * item.
     */
    public BottomSheetDialog playlistSheet;
    public TextView titleView;
    /**
     * Index into videoList and also the player's current window index; it starts from the
     * "position" extra and follows onPositionDiscontinuity.
     */
    public int currentIndex;

    //Controller Views
    private ImageButton rotateButton, lockButton, unlockButton, resizeButton, backButton,
            shareButton, brightnessButton, volumeButton,
            repeatButton, playlistButton;
    private SeekBar volumeSeekBar;
    private TextView speedText, dialogSpeedText;
    private PlayerView playerView;
    private ImageButton popupButton;

    //Data variables
    private PlaybackParameters playbackParameters;
    /**
     * True while REPEAT_MODE_ONE is set; a Boolean, so comparing it before the constructor has run
     * would unbox null.
     */
    private Boolean repeatOn;
    /**
     * Values read from Preferences in onCreate: brightness as 0 to 1, speed as a multiplier such
     * as 1.0.
     */
    private float initialBrightness, initialSpeed;
    /**
     * The screen's short edge in pixels, used by both title-width methods.
     */
    private int screenSize;
    private MediaSource mediaSource;
    /**
     * One of FIT, FILL or ZOOM; the resize button steps through them in that order.
     */
    private int resizeMode;
    /**
     * Millisecond offset from the "current" extra, passed to seekTo together with currentIndex.
     */
    private long startPosition;
    /**
     * True while the controls are locked; back is ignored and onPause unlocks.
     */
    private Boolean controlsHidden;

    /**
     * Initial state is unlocked controls, FIT resize mode and repeat off.
     */
    public VideoPlayerActivity( ) {
        // service callbacks; the connection object itself is not kept
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PlayerService.PlayerServiceBinder binder = (PlayerService.PlayerServiceBinder) service;
                playerService = binder.getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        context = this;
        controlsHidden = false;
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        repeatOn = false;

    }

    /**
     * Has to be called before the activity starts; a null list means the single URI in the intent
     * data is played, and the list is shared by every instance because the field is static.
     */
    public static void setVideoList (List<VideoItem> list){
        videoList = list;
    }

    @SuppressLint("SetTextI18n")
    private void applySpeed (int speedToApply){
        // Percent value, for example 110, shown in the speed dialog.
        dialogSpeedText.setText(Integer.toString(speedToApply)); // speed in percent
        // For example 110 becomes 1.1f, and the label then reads "1.1X".
        float speed = speedToApply / 100.0f; //divide by 100 to get float value
        speedText.setText(String.format("%sX", speed));   //show the applied speed
        // The new parameters replace those on the player at once and are stored so the field
        // always matches what was last applied.
        playbackParameters = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameters);
        // Saved so that the next onCreate and the next speed dialog start from this value.
        Preferences.getInstance(getApplicationContext()).setSpeed(speed); //save the current playback speed in preferences
    }

    @SuppressLint("SetTextI18n")
    private void showBrightnessDialog() {
        Dialog dialog = new Dialog(this.context);
        dialog.setContentView(R.layout.dialog_brightness);
        dialog.setTitle("Title...");
        TextView text = dialog.findViewById(R.id.progress);
        SeekBar brightnessSeekBar = dialog.findViewById(R.id.seekBar);
        // The stored brightness of 0 to 1 is scaled to a whole percent, so 0.5 becomes 50 for the
        // seek bar and label.
        int currentBrightness = Math.round(Preferences.getInstance(this).getBrightness() * 100.0f);
        brightnessSeekBar.setProgress(currentBrightness);
        text.setText(Integer.toString(currentBrightness));
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is turned back into a fraction, for example 50 becomes 0.5; the window
                // only takes the new value once setAttributes is called on the next line.
                windowParams.screenBrightness = progress / 100.0f;
                getWindow().setAttributes(windowParams);
                seekBar.setProgress(progress);
                text.setText(Integer.toString(progress));
                // The fraction, not the percent, is stored, matching what initialBrightness reads
                // in onCreate.
                Preferences.getInstance(getApplicationContext()).setBrightness(windowParams.screenBrightness);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.show();
    }

    private void showVolumeDialog() {
        Dialog dialog = new Dialog(this.context);
        dialog.setContentView(R.layout.dialog_volume);
        dialog.setTitle("Title...");
        this.volumeText = dialog.findViewById(R.id.progress);
        this.volumeSeekBar = dialog.findViewById(R.id.seekBar);
        // The seek bar max is set to the music stream's own maximum, so progress is a raw volume
        // step, not a percentage.
        int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A device whose music stream has 15 steps gets a bar running 0 to 15.
        this.volumeSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.volumeSeekBar.setProgress(currentVolume);
        this.volumeText.setText(Integer.toString(currentVolume));
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is already at this value when the callback fires, so the call changes
                // nothing.
                seekBar.setProgress(progress);
                volumeText.setText(Integer.toString(progress));
                // Flags of 0 change the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.show();
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                requestOverlayPermission();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    private void lockControls() {
        // Flipped rather than set, so lock and unlock stay in step only while the user alternates
        // between them.
        this.controlsHidden = !this.controlsHidden;
        // INVISIBLE, not GONE, so the hidden groups keep their layout space and unlocking does not
        // shift the layout.
        findViewById(R.id.bottom_control).setVisibility(View.INVISIBLE);
        findViewById(R.id.center_left_control).setVisibility(View.INVISIBLE);
        findViewById(R.id.top_control).setVisibility(View.INVISIBLE);
        findViewById(R.id.center_right_control).setVisibility(View.INVISIBLE);
        this.unlockButton.setVisibility(View.VISIBLE);
        // The locked state is also written to Preferences.
        Preferences.getInstance(getApplicationContext()).setLocked(true);
    }

    private void requestOverlayPermission() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the system overlay-permission screen for this package only; the result comes
            // back to onActivityResult under 2084.
            intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
        }
        //noinspection deprecation
        startActivityForResult(intent, 2084);
    }

    /**
     * Hands the current index, the list and the value from player.getCurrentPosition() to the Floating service
     * under the same keys onCreate reads, then leaves this screen.
     */
    private void startFloatingPlayer() {
        // The Floating service receives the list and where to resume: currentIndex, and the
        // playback position in milliseconds.
        Intent intent = new Intent(this, Floating.class);
        intent.putExtra("position", this.currentIndex);
        intent.putExtra("list", (Serializable) videoList);
        // The position is read here, before onBackPressed below releases the player.
        intent.putExtra("current", this.player.getCurrentPosition());
        startService(intent);
        // Leaving through onBackPressed releases this player, so only the floating service keeps
        // playing; when the controls are locked, the back press does nothing.
        onBackPressed();
    }

    private void setTitleFullWidth() {
        ViewGroup.LayoutParams titleLayoutParams = this.titleView.getLayoutParams();
        // screenSize is the short edge, so in landscape the title is as wide as the screen is
        // tall.
        titleLayoutParams.width = this.screenSize;
        this.titleView.setLayoutParams(titleLayoutParams);
    }

    private void setTitlePartialWidth() {
        ViewGroup.LayoutParams titleLayoutParams = this.titleView.getLayoutParams();
        // One seventh of the short edge, for example 1080 / 7 = 154 pixels on a 1080-pixel-wide
        // portrait screen.
        titleLayoutParams.width = this.screenSize / 7;
        this.titleView.setLayoutParams(titleLayoutParams);
    }

    private void unlockControls() {
        this.controlsHidden = !this.controlsHidden;
        findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
        findViewById(R.id.center_left_control).setVisibility(View.VISIBLE);
        findViewById(R.id.top_control).setVisibility(View.VISIBLE);
        findViewById(R.id.center_right_control).setVisibility(View.VISIBLE);
        this.unlockButton.setVisibility(View.INVISIBLE);
        Preferences.getInstance(getApplicationContext()).setLocked(false);
    }

    private String getVideoName() {
        if (getIntent().getData().getScheme().equals("file")) {
            return getIntent().getData().getLastPathSegment();
        }
        if (getIntent().getData().getScheme().equals("content")) {
            // A content URI is queried for its display-name column and only the first row is read.
            Cursor returnCursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
            try {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    // The cursor is closed by the finally block even when the name is returned
                    // from here.
                    return returnCursor.getString(returnCursor.getColumnIndex("_display_name"));
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }
        // Reached for any other scheme, or when the query gives no row, leaving the title empty.
        return "";
    }


    //on Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2084 is used both by requestOverlayPermission and by the popup button.
        switch (requestCode) {
            case 2084:
                // The settings screen sets no result, so the permission itself is checked. Without it
                // the explanation dialog is shown, and its CANCEL closes the
                // activity.
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    startFloatingPlayer();
                    return;
                } else {
                    showPermissionDialog();
                    return;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    //On Back pressed
    @Override
    public void onBackPressed() {
        // While controls are locked the press is swallowed: the player keeps running and the
        // activity stays.
        if (!this.controlsHidden) {
            // Released before the superclass finishes the activity; onDestroy then calls release
            // again.
            this.player.release();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The title is narrowed in portrait and spans the short edge in landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setTitlePartialWidth();
                return;
            case Configuration.ORIENTATION_LANDSCAPE:
                setTitleFullWidth();
                return;
            default:
                return;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen hides the status bar so the video can use the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be in place before any findViewById below.
        setContentView(R.layout.activity_videoplayer);

        //  get Resolution
        Display display = getWindowManager().getDefaultDisplay();
        // getRealMetrics includes system bars, so the sizes are the full physical display in the
        // current orientation.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        // Read before the player and window are set up so both start with the stored values.
        initialBrightness = Preferences.getInstance(this).getBrightness();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initialSpeed = Preferences.getInstance(this).getSpeed();


        playerView = findViewById(R.id.player_view);

        // Both extras default to 0, giving the first item at its start.
        currentIndex = getIntent().getIntExtra("position", 0);
        startPosition = getIntent().getLongExtra("current", 0);

        // A single player instance for this activity; it is attached to the view and prepared
        // further down.
        player = new SimpleExoPlayer.Builder(this).build();

        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "renlanor.freeplayer.bestplayer.videoplayer"));
        // This is the MediaSource representing the media to be played.
        if (videoList != null) {
            // One progressive source per list entry, in list order, so list index and window index
            // match.
            MediaSource[] arr = new MediaSource[videoList.size()];
            for (int i = 0; i < videoList.size(); i++) {
                // Each item's path is parsed as a URI, so plain file paths and full URIs both
                // work.
                arr[i] = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(videoList.get(i).path));
            }
            // A single entry is used as is. Two or more are wrapped together in ConcatenatingMediaSource.
            this.mediaSource = arr.length == 1? arr[0] : new ConcatenatingMediaSource(arr);

        } else {
            // With no list, the intent's data string is the only source, so the timeline has a
            // single window.
            this.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(getIntent().getDataString()));
        }



        // Brightness is set on the window's attributes, not system-wide, so it affects only this
        // activity.
        this.windowParams = getWindow().getAttributes();
        this.windowParams.screenBrightness = initialBrightness;
        getWindow().setAttributes(this.windowParams);
        // The stored speed is applied before prepare, so playback begins at that speed.
        this.playbackParameters = new PlaybackParameters(initialSpeed);
        player.setPlaybackParameters(this.playbackParameters);
        playerView.setPlayer(player);
        // prepare, play-when-ready and then seekTo: the seek picks the item and the offset at
        // which playback begins.
        player.prepare(this.mediaSource);
        player.setPlayWhenReady(true);
        // For example position 2 and current 30000 start the third item at 30 seconds.
        player.seekTo(currentIndex, startPosition);

        this.rotateButton = findViewById(R.id.rotate);
        this.lockButton = findViewById(R.id.lock);
        this.unlockButton = findViewById(R.id.unlock);
        this.resizeButton = findViewById(R.id.exo_crop);
        this.backButton = findViewById(R.id.back);
        this.shareButton = findViewById(R.id.share);
        this.brightnessButton = findViewById(R.id.brightness);
        this.volumeButton = findViewById(R.id.exo_volume);
        this.speedText = findViewById(R.id.pspeed);
        this.repeatButton = findViewById(R.id.repeat);
        this.popupButton = findViewById(R.id.popup);
        this.playlistButton = findViewById(R.id.playlist);


        // The sheet is built once here and only shown or dismissed later.
        this.playlistSheet = new BottomSheetDialog(VideoPlayerActivity.this);
        @SuppressLint("InflateParams") View sheetView = getLayoutInflater().inflate(R.layout.playlist_sheet, null);
        RecyclerView recyclerView = sheetView.findViewById(R.id.r1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The playlist scrolls sideways, and its start is moved to the item now playing.
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.getLayoutManager().scrollToPosition(currentIndex);
        // The adapter gets the same list and player, so anything it does acts on this playback.
        PlaylistAdapter adapter = new PlaylistAdapter(VideoPlayerActivity.this,videoList, player);
        recyclerView.setAdapter(adapter);
        // The sheet's view is inflated without a parent, as the sheet supplies its own container.
        this.playlistSheet.setContentView(sheetView);
        this.speedText.setText(String.format("%sX", initialSpeed)); //set the speed text to the speed from preferences.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Playback is paused before the chooser covers the screen.
                player.setPlayWhenReady(false);
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("video/*");
                if (videoList != null) {
                    // With a list, the entry at currentIndex is shared, so the item now playing is
                    // sent after the player has moved on.
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(videoList.get(currentIndex).getContentUri()));
                    shareIntent.putExtra("android.intent.extra.TEXT", videoList.get(currentIndex).getDisplayName());
                    shareIntent.putExtra("android.intent.extra.SUBJECT",  videoList.get(currentIndex).getDisplayName());
                } else {
                    // Opened from one URI: that URI and the title shown are sent.
                    shareIntent.putExtra("android.intent.extra.STREAM", getIntent().getData());
                    shareIntent.putExtra("android.intent.extra.TEXT", titleView.getText().toString());
                    shareIntent.putExtra("android.intent.extra.SUBJECT", titleView.getText().toString());
                }
                startActivity(Intent.createChooser(shareIntent, "Share Video"));
            }
        });
        this.lockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                lockControls();
            }
        });
        this.unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                unlockControls();
            }
        });
        this.resizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap moves one step: FIT to FILL, FILL to ZOOM, ZOOM back to FIT; both the
                // icon and resizeMode are updated so the next tap continues from there.
                switch (resizeMode) {
                    case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                        resizeButton.setImageResource(R.drawable.fit);
                        return;
                    case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        resizeButton.setImageResource(R.drawable.zoom);
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                        return;
                    case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        resizeButton.setImageResource(R.drawable.full);
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                        return;
                    default:
                        return;
                }
            }
        });
        this.brightnessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBrightnessDialog();
            }
        });
        this.volumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showVolumeDialog();
            }
        });
        this.speedText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(VideoPlayerActivity.this, R.style.control);

                @SuppressLint("InflateParams") View dialogLayout = LayoutInflater.from(VideoPlayerActivity.this).inflate(R.layout.playback_dialog,null);
                ImageButton down = dialogLayout.findViewById(R.id.sdown);
                ImageButton up = dialogLayout.findViewById(R.id.sup);
                dialogSpeedText = dialogLayout.findViewById(R.id.dspeed);

                // The dialog works in whole percent, read fresh from Preferences, for example 1.25
                // becomes 125; the AtomicInteger is only a mutable holder the click listeners can
                // change.
                final AtomicInteger speed = new AtomicInteger(Math.round(Preferences.getInstance(VideoPlayerActivity.this).getSpeed() * 100));

                dialogSpeedText.setText(Integer.toString(speed.get()));

                down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Above 100 the step is 10; at or below 100 it is 5. From 100 one press
                        // gives 95, and from 110 it gives 100.
                        if (speed.get() > 100)
                            speed.set(speed.get() - 10);
                        else {
                            speed.set(speed.get() - 5);
                            // The lower limit is 25: from 25, subtracting 5 gives 20, which is
                            // below 24, so it is put back to 25.
                            if (speed.get() < 24)
                                speed.set(speed.get() + 5);
                        }
                        applySpeed(speed.get());
                    }
                });
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Below 100 the step is 5; from 100 upward it is 10, so 95 goes to 100 and
                        // 100 goes to 110.
                        if (speed.get() < 100)
                            speed.set(speed.get() + 5);
                        else {
                            speed.set(speed.get() + 10);
                            // The upper limit is 400: from 400, adding 10 gives 410, which is over
                            // 401, so it drops back to 400.
                            if (speed.get() > 401)
                                speed.set(speed.get() - 10);
                        }
                        applySpeed(speed.get());
                    }
                });

                builder.setView(dialogLayout);
                builder.show();
            }
        });
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // repeatOn only tracks the icon and which value was last passed to player.setRepeatMode. It
                // starts false in the constructor.
                if (!repeatOn) {
                    // REPEAT_MODE_ONE loops only the current item.
                    repeatButton.setImageResource(R.drawable.repeatone);
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                } else {
                    repeatButton.setImageResource(R.drawable.repeat);
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
                repeatOn = !repeatOn;
            }
        });
        this.titleView = findViewById(R.id.title);
        // screenSize is always the short edge: the width in portrait and the height in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.screenSize = outMetrics.widthPixels;
            setTitlePartialWidth();
        } else {
            this.screenSize = outMetrics.heightPixels;
            setTitleFullWidth();
        }
        // The title comes from the list entry at currentIndex, or from the intent URI when there
        // is no list.
        if (videoList != null) {
            this.titleView.setText(videoList.get(currentIndex).title);
        } else {
            this.titleView.setText(getVideoName());
        }
        this.rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The orientation requested is based on the one in effect at the time of the tap.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Each tap flips between sensor landscape and portrait.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        // Only onPositionDiscontinuity does work; the other callbacks are empty or pass on to the
        // interface defaults.
        player.addListener(new Player.EventListener() {

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.EventListener.super.onIsPlayingChanged(isPlaying);
            }

            // keeps the title and playlist in step when playback moves to another item
            @Override
            public void onPositionDiscontinuity(int reason) {
                // The window index is read from the player, because a discontinuity may come from
                // auto-advance, a seek or the playlist.
                int windowIndex = VideoPlayerActivity.this.player.getCurrentWindowIndex();
                // A seek within the same item keeps the same index, so nothing changes. A single
                // source has only window 0, so videoList is not read in that case.
                if (windowIndex != currentIndex) {
                    currentIndex = windowIndex;
                    // The title is taken from the new list entry, and the open playlist sheet is
                    // closed.
                    VideoPlayerActivity.this.titleView.setText(videoList.get(windowIndex).title);
                    VideoPlayerActivity.this.playlistSheet.dismiss();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Player.EventListener.super.onRepeatModeChanged(repeatMode);
            }

            @Override
            public void onSeekProcessed() {
            }
        });
        // Touches on the video surface are handled by VideoTouchListener, which is given the
        // player and the audio manager.
        this.playerView.setOnTouchListener(new VideoTouchListener(this, this.player, this.playerView, this.audioManager));
        this.popupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Below Android M no overlay check is made. Otherwise the floating player starts
                // only when the permission is already granted, and the settings screen is opened
                // when it is not.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())) {
                    startFloatingPlayer();
                    return;
                }
                //noinspection deprecation
                startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), 2084);
            }
        });
        this.playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistSheet.show();
            }
        });
    }

    //onPause method
    @Override
    public void onPause() {
        // Unlocking here means the controls are shown and back works again when the user returns.
        if (this.controlsHidden) {
            unlockControls();
        }
        // Playback is paused, not released; the player stays prepared at its position for
        // onResume.
        this.player.setPlayWhenReady(false);
        super.onPause();
    }

    // Releases the player however the screen ends; after back this repeats a harmless release.
    @Override
    public void onDestroy() {
        // Safe to reach after onBackPressed has already released the same player.
        this.player.release();
        super.onDestroy();
    }
}
