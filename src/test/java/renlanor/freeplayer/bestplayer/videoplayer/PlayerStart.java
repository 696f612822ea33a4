/*
 * Builds the intent from system properties, runs VideoPlayerActivity through setup, plays, and
 * then prints the title, playback state, item index and position before drawing the decor view
 * into a bitmap.
 */
package renlanor.freeplayer.bestplayer.videoplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import media.player.app.common.model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import renlanor.freeplayer.bestplayer.videoplayer.Activity.VideoPlayerActivity;

/**
 * The host's part of the README's start command, not a test: starts the app under Robolectric on
 * the files in -Dvideos (several: a list, as a caller hands it in; one: a VIEW intent), plays for
 * a few seconds, prints what the screen shows and saves a screenshot to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        // The videos property is required; without it getProperty returns null and split throws.
        String[] files = System.getProperty("videos").split(",");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        if (files.length == 1) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(files[0]).getAbsoluteFile()));
        } else {
            ArrayList<VideoItem> list = new ArrayList<>();
            for (String name : files) {
                File file = new File(name).getAbsoluteFile();
                // The title drops only the last extension: clip.final.mp4 becomes clip.final, and
                // a name with no dot stays as it is.
                list.add(new VideoItem(file.getName().replaceFirst("\\.[^.]*$", ""), file.getPath(), Uri.fromFile(file).toString(), file.getName()));
            }
            VideoPlayerActivity.setVideoList(list);
            // Integer.getInteger reads -Dposition as the starting item, and gives 0 when it is
            // absent; no start time is passed.
            intent.putExtra("position", Integer.getInteger("position", 0));
        }
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoPlayerActivityTest.play(1500);
        // The array is indexed by ExoPlayer's playback state, 1 to 4 for IDLE to ENDED, so index 0
        // is blank.
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title)).getText()
                + "\nstate: " + new String[] {"", "IDLE", "BUFFERING", "READY", "ENDED"}[activity.player.getPlaybackState()]
                + "\nitem: " + activity.player.getCurrentWindowIndex()
                + "\nposition: " + activity.player.getCurrentPosition() + " ms");
        View screen = activity.getWindow().getDecorView();
        // setup has made the activity visible and laid out, so the decor view's size is the whole
        // emulated screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screenshot.png"))) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
