/*
 * Drives VideoPlayerActivity and Floating under Robolectric with short MP4 files from
 * src/test/resources. After each control it checks the player, the window, the dialogs and the
 * saved player_preferences. The helpers build the two ways in: a list set through the static
 * setVideoList plus position and current extras, or a VIEW intent with no list. play lets
 * ExoPlayer's own thread progress while the main looper is advanced alongside it. Every test
 * starts from the two-item list opened in openList, and several open further screens to check what
 * carries over.
 */
package renlanor.freeplayer.bestplayer.videoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import media.player.app.common.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import renlanor.freeplayer.bestplayer.videoplayer.Activity.VideoPlayerActivity;
import renlanor.freeplayer.bestplayer.videoplayer.PlayerControl.Floating;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * The Robolectric application, used both to build intents and to read the preferences file the
     * activity writes.
     */
    static final Context context = RuntimeEnvironment.getApplication();

    static String video(String name) {
        // The path is resolved against the working directory, so the tests expect to run where
        // src/test/resources lies; the player opens the absolute path.
        return new File("src/test/resources/" + name + ".mp4").getAbsolutePath();
    }

    /** Lets the player's own thread run while the main looper follows it. */
    static void play(long ms) throws InterruptedException {
        // ExoPlayer works on its own thread in real time, while Robolectric's main looper stands
        // still until told to move. Each 50 ms round advances the looper clock and sleeps for the
        // same time, so play(1500) is 30 rounds. The final idle runs whatever has become due.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The list as a caller hands it in: setVideoList, then the extras onCreate reads. */
    static Intent list(int position, long current, String... names) {
        List<VideoItem> videos = new ArrayList<>();
        for (String name : names) {
            // The fake content URI and the name.mp4 display name are what the share test expects
            // to see sent.
            videos.add(new VideoItem(name, video(name), "content://media/video/" + name, name + ".mp4"));
        }
        // setVideoList is static, so the list stays set for every screen opened until another call
        // replaces it.
        VideoPlayerActivity.setVideoList(videos);
        return new Intent(context, VideoPlayerActivity.class).putExtra("position", position).putExtra("current", current);
    }

    static Intent view(Uri uri) {
        // Clears the static list a previous open left behind, so this screen takes the VIEW path.
        VideoPlayerActivity.setVideoList(null);
        return new Intent(Intent.ACTION_VIEW, uri, context, VideoPlayerActivity.class);
    }

    static ActivityController<VideoPlayerActivity> open(Intent intent) {
        // setup runs create, start and resume and makes the activity visible, so its views are
        // laid out before the test looks.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(Activity activity, int id) {
        // The drawable's resource id, which Robolectric records when the icon is loaded from
        // resources.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        // The event goes through dispatchTouchEvent, so a touch listener on the view receives it
        // as it would from the screen; every event has a down time of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    VideoPlayerActivity activity;

    @Before
    public void openList() {
        activity = open(list(0, 0, "one", "two")).get();
    }

    @Test
    public void viewIntentTitleComesFromTheUri() throws Exception {
        VideoPlayerActivity file = open(view(Uri.fromFile(new File(video("one"))))).get();
        play(500);
        // A file URI's title is its last path segment, with the extension kept.
        assertEquals("one.mp4", text(file, R.id.title));
        assertEquals(Player.STATE_READY, file.player.getPlaybackState());

        Uri content = Uri.parse("content://videos/7");
        // The fake cursor answers only the _display_name column, at index 0, so the title can only
        // come from the resolver's display name.
        shadowOf(context.getContentResolver()).setCursor(content, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return column.equals("_display_name") ? 0 : -1; }
            public String getString(int column) { return "holiday.mp4"; }
            public void close() { }
        });
        assertEquals("holiday.mp4", text(open(view(content)).get(), R.id.title));
        // A data URI has neither a file name nor a resolver row, so the title stays empty.
        assertEquals("", text(open(view(Uri.parse("data:video/mp4,"))).get(), R.id.title));
    }

    @Test
    public void listPlaysFromTheExtrasAndTheTitleFollowsTheItem() throws Exception {
        // The seek from the extras has happened by the end of setup, so the index and position
        // hold before any play. play(1500) then runs past the end of item 1 into item 2, and the
        // title follows.
        VideoPlayerActivity two = open(list(1, 500, "two", "one", "two")).get();
        assertEquals(1, two.player.getCurrentWindowIndex());
        assertTrue(two.player.getCurrentPosition() >= 500);
        assertEquals("one", text(two, R.id.title));
        play(1500);
        assertEquals(2, two.player.getCurrentWindowIndex());
        assertEquals("two", text(two, R.id.title));
    }

    @Test
    public void speedSteppedInTheDialogIsAppliedSavedAndReused() {
        activity.findViewById(R.id.pspeed).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("100", ((TextView) dialog.findViewById(R.id.dspeed)).getText().toString());
        // The asserted values pin the steps at 5 below 100 and 10 above, within 25..400. Twenty
        // steps down from 95 stop at 25, sixty up pass 100 and stop at 400, and nineteen steps of
        // 10 down from 400 give 210.
        dialog.findViewById(R.id.sdown).performClick();
        assertEquals("95", ((TextView) dialog.findViewById(R.id.dspeed)).getText().toString());
        for (int i = 0; i < 20; i++) dialog.findViewById(R.id.sdown).performClick();
        assertEquals("25", ((TextView) dialog.findViewById(R.id.dspeed)).getText().toString());
        for (int i = 0; i < 60; i++) dialog.findViewById(R.id.sup).performClick();
        assertEquals("400", ((TextView) dialog.findViewById(R.id.dspeed)).getText().toString());
        for (int i = 0; i < 19; i++) dialog.findViewById(R.id.sdown).performClick();
        // Leaving the dialog at 210 shows 2.1X on the button and sets speed 2.1 on the player at
        // once.
        assertEquals("2.1X", text(activity, R.id.pspeed));
        assertEquals(2.1f, activity.player.getPlaybackParameters().speed, 0.001f);

        // A new screen reads the saved speed back from Preferences for the button, the player and
        // the dialog's starting value.
        VideoPlayerActivity next = open(list(0, 0, "one")).get();
        assertEquals("2.1X", text(next, R.id.pspeed));
        assertEquals(2.1f, next.player.getPlaybackParameters().speed, 0.001f);
        next.findViewById(R.id.pspeed).performClick();
        assertEquals("210", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dspeed)).getText().toString());
    }

    @Test
    public void brightnessDialogSetsTheWindowAndTheNextScreen() {
        // SeekBar progress is the window brightness in percent: 53 gives 0.53, which is saved,
        // applied to the next screen and shown again as its dialog's starting position.
        activity.findViewById(R.id.brightness).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar)).setProgress(53);
        assertEquals(0.53f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        VideoPlayerActivity next = open(list(0, 0, "one")).get();
        assertEquals(0.53f, next.getWindow().getAttributes().screenBrightness, 0.001f);
        next.findViewById(R.id.brightness).performClick();
        assertEquals(53, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void volumeDialogSetsTheMusicStream() {
        AudioManager audioManager = activity.audioManager;
        activity.findViewById(R.id.exo_volume).performClick();
        SeekBar seekBar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
        // The SeekBar spans the whole music stream, so its progress is the volume step itself.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        seekBar.setProgress(3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void lockHidesTheControlsAndIgnoresBackUntilUnlockedOrPaused() {
        ActivityController<VideoPlayerActivity> controller = open(list(0, 0, "one"));
        VideoPlayerActivity locked = controller.get();
        int[] groups = {R.id.top_control, R.id.center_left_control, R.id.center_right_control, R.id.bottom_control};
        locked.findViewById(R.id.lock).performClick();
        for (int id : groups) assertEquals(View.INVISIBLE, locked.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.unlock).getVisibility());
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertTrue(context.getSharedPreferences("player_preferences", 0).getBoolean("locked", false));
        // While the screen is locked, Back leaves the activity running.
        locked.onBackPressed();
        assertFalse(locked.isFinishing());

        locked.findViewById(R.id.unlock).performClick();
        for (int id : groups) assertEquals(View.VISIBLE, locked.findViewById(id).getVisibility());
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.unlock).getVisibility());
        assertFalse(context.getSharedPreferences("player_preferences", 0).getBoolean("locked", true));

        locked.findViewById(R.id.lock).performClick();
        // Pausing while locked unlocks: the controls come back and locked is saved as false.
        controller.pause();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.top_control).getVisibility());
        assertFalse(context.getSharedPreferences("player_preferences", 0).getBoolean("locked", true));
    }

    @Test
    public void resizeCyclesFitFillZoom() {
        PlayerView playerView = activity.findViewById(R.id.player_view);
        // Starting from FIT, three clicks go through FILL and ZOOM and back to FIT, each mode
        // paired with the icon listed beside it.
        int[][] steps = {{AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.fit},
                {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, R.drawable.zoom}, {AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.full}};
        for (int[] step : steps) {
            activity.findViewById(R.id.exo_crop).performClick();
            assertEquals(step[0], playerView.getResizeMode());
            assertEquals(step[1], icon(activity, R.id.exo_crop));
        }
    }

    @Test
    public void repeatTogglesRepeatOne() {
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(Player.REPEAT_MODE_ONE, activity.player.getRepeatMode());
        assertEquals(R.drawable.repeatone, icon(activity, R.id.repeat));
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(Player.REPEAT_MODE_OFF, activity.player.getRepeatMode());
        assertEquals(R.drawable.repeat, icon(activity, R.id.repeat));
    }

    @Test
    public void sharePausesAndSendsTheItem() {
        activity.findViewById(R.id.share).performClick();
        assertFalse(activity.player.getPlayWhenReady());
        // The started activity is a chooser, and the SEND intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // For a list item, the stream is its content URI and the text is its display name.
        assertEquals(Uri.parse("content://media/video/one"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("one.mp4", send.getStringExtra(Intent.EXTRA_TEXT));

        Uri uri = Uri.fromFile(new File(video("two")));
        VideoPlayerActivity single = open(view(uri)).get();
        single.findViewById(R.id.share).performClick();
        send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no list, the opened URI and its file name are sent instead.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("two.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotateFlipsTheOrientationAndTheTitleWidthFollows() {
        ActivityController<VideoPlayerActivity> controller = open(list(0, 0, "one"));
        VideoPlayerActivity rotating = controller.get();
        View title = rotating.findViewById(R.id.title);
        int shortEdge = rotating.getResources().getDisplayMetrics().widthPixels;
        // In portrait, the title is a seventh of the screen width.
        assertEquals(shortEdge / 7, title.getLayoutParams().width);
        rotating.findViewById(R.id.rotate).performClick();
        // 6 and 1 are ActivityInfo's SCREEN_ORIENTATION_SENSOR_LANDSCAPE and
        // SCREEN_ORIENTATION_PORTRAIT.
        assertEquals(6, rotating.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        // The title view fetched before the change is checked after it, so the activity must
        // handle the change itself instead of being recreated.
        controller.configurationChange();
        assertEquals(shortEdge, title.getLayoutParams().width);
        rotating.findViewById(R.id.rotate).performClick();
        assertEquals(1, rotating.getRequestedOrientation());
    }

    @Test
    public void popupStartsTheFloatingPlayerOnlyWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.popup).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        // Coming back with the permission still missing shows an explanation and keeps the screen
        // open; the dialog's negative button then finishes the activity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        assertFalse(activity.isFinishing());
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The settings screen gives RESULT_CANCELED even when the user has granted the permission.
        VideoPlayerActivity returned = open(list(0, 0, "one")).get();
        returned.findViewById(R.id.popup).performClick();
        // The permission is granted while the settings screen is open, so on return the activity
        // must read the permission itself, not the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(returned).receiveResult(shadowOf(returned).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Floating.class.getName(), shadowOf(returned).getNextStartedService().getComponent().getClassName());

        // canDrawOverlays is still true from the step above, so popup starts Floating at once with
        // the list, the item index and the time reached, and then finishes the activity.
        VideoPlayerActivity allowed = open(list(1, 300, "one", "two")).get();
        allowed.findViewById(R.id.popup).performClick();
        Intent service = shadowOf(allowed).getNextStartedService();
        assertEquals(Floating.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) service.getSerializableExtra("list")).size());
        assertTrue(service.getLongExtra("current", -1) >= 300);
        assertTrue(allowed.isFinishing());
    }

    @Test
    public void playlistRowPlaysItsItemAndClosesTheSheet() {
        activity.findViewById(R.id.playlist).performClick();
        // idle runs the work the click posted, so the sheet is showing and its rows are laid out.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.playlistSheet.isShowing());
        RecyclerView rows = activity.playlistSheet.findViewById(R.id.r1);
        assertEquals(2, rows.getChildCount());
        assertEquals("two", ((TextView) rows.getChildAt(1)).getText().toString());
        // Tapping the second row seeks the player to item 1; the title change and the closing of
        // the sheet come from the player's listener after idle.
        rows.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, activity.player.getCurrentWindowIndex());
        assertEquals("two", text(activity, R.id.title));
        assertFalse(activity.playlistSheet.isShowing());
    }

    @Test
    public void touchTogglesTheControllerSeeksAndSetsVolumeOrBrightness() throws Exception {
        VideoPlayerActivity touched = open(list(0, 0, "two")).get();
        play(300);
        PlayerView playerView = touched.findViewById(R.id.player_view);
        // The starting controller state is read first, because a tap only inverts it.
        boolean shown = playerView.isControllerVisible();
        touch(playerView, MotionEvent.ACTION_DOWN, 100, 200);
        touch(playerView, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(!shown, playerView.isControllerVisible());

        // The player is paused so that the position moves only because of the seek; 50 px to the
        // right is more than 500 ms on any view narrower than 12000 px.
        touched.player.setPlayWhenReady(false);
        long before = touched.player.getCurrentPosition();
        touch(playerView, MotionEvent.ACTION_DOWN, 100, 200);
        touch(playerView, MotionEvent.ACTION_MOVE, 150, 200);
        assertTrue(touched.player.getCurrentPosition() > before + 500);

        AudioManager audioManager = touched.audioManager;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // x = 300 must fall in the right half. 200 px up raises the volume and leaves brightness
        // at 0.5, the Preferences default.
        touch(playerView, MotionEvent.ACTION_DOWN, 300, 300);
        touch(playerView, MotionEvent.ACTION_MOVE, 300, 100);
        assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
        assertEquals(0.5f, touched.getWindow().getAttributes().screenBrightness, 0.001f);

        // On the left half, 200 px up adds 200 divided by the view height to 0.5, which passes 0.8
        // on any view less than about 667 px tall.
        touch(playerView, MotionEvent.ACTION_DOWN, 20, 300);
        touch(playerView, MotionEvent.ACTION_MOVE, 20, 100);
        assertTrue(touched.getWindow().getAttributes().screenBrightness > 0.8f);
    }

    @Test
    public void leavingPausesAndBackReleasesThePlayer() {
        ActivityController<VideoPlayerActivity> controller = open(list(0, 0, "one"));
        controller.pause();
        assertFalse(controller.get().player.getPlayWhenReady());
        controller.resume().get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(Player.STATE_IDLE, controller.get().player.getPlaybackState());
        controller.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> ended = open(list(0, 0, "one"));
        // Finishing without Back still leaves the player idle once the screen is destroyed.
        ended.get().finish();
        ended.pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, ended.get().player.getPlaybackState());
    }

    @Test
    public void floatingPlaysTheListAndGoesBackToFullScreenOrCloses() throws Exception {
        // This call only sets the static list; the returned intent is not used, and the service
        // gets the list as an extra instead.
        list(0, 0, "one", "two");
        // The cast selects the Serializable overload of putExtra.
        Intent start = new Intent(context, Floating.class).putExtra("position", 1).putExtra("current", 500L)
                .putExtra("list", (Serializable) VideoPlayerActivity.videoList);
        ServiceController<Floating> controller = Robolectric.buildService(Floating.class, start).create().startCommand(0, 1);
        Floating floating = controller.get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(floating.getSystemService(Context.WINDOW_SERVICE));
        play(300);
        assertEquals(Player.STATE_READY, floating.player.getPlaybackState());
        assertEquals(1, floating.player.getCurrentWindowIndex());
        assertTrue(floating.player.getCurrentPosition() >= 500);

        List<View> windows = windowManager.getViews();
        // The floating window is the last view added to the window manager.
        View window = windows.get(windows.size() - 1);
        window.findViewById(R.id.close).performClick();
        assertTrue(shadowOf(floating).isStoppedBySelf());
        // The test destroys the service itself to run onDestroy, which removes the window.
        controller.destroy();
        assertFalse(windowManager.getViews().contains(window));

        floating = Robolectric.buildService(Floating.class, start).create().startCommand(0, 1).get();
        windows = windowManager.getViews();
        windows.get(windows.size() - 1).findViewById(R.id.expand).performClick();
        assertTrue(shadowOf(floating).isStoppedBySelf());
        Intent back = shadowOf(floating).getNextStartedActivity();
        assertTrue(back.getLongExtra("current", -1) >= 500);
        // The returned intent carries item 1, and expand has set the static list again, so the new
        // screen opens on two.
        assertEquals("two", text(open(back).get(), R.id.title));

        // An empty intent has no list extra, so the service stops itself at once without ever
        // adding a window.
        Floating nothing = Robolectric.buildService(Floating.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(nothing).isStoppedBySelf());
    }
}
