/*
 * Holds one playlist entry: title is shown, path is played, and the content URI and display name
 * go out together when the item is shared.
 */
package media.player.app.common.model;

import java.io.Serializable;

/**
 * One video of the list handed to VideoPlayerActivity.setVideoList. It travels inside an Intent
 * extra as part of a Serializable list, so it is Serializable itself.
 */
public class VideoItem implements Serializable {

    //variables
    public String title;
    // What the player plays: a file path or a URI string.
    public String path;
    /**
     * Private with getters only, and set once in the constructor.
     */
    private String contentUri;
    private String displayName;

    public VideoItem(String title, String path, String contentUri, String displayName) {
        this.title = title;
        this.path = path;
        this.contentUri = contentUri;
        this.displayName = displayName;
    }

    // The URI that Share sends.
    public String getContentUri() {
        return this.contentUri;
    }

    // The file name that Share sends with it.
    public String getDisplayName() {
        return this.displayName;
    }
}
