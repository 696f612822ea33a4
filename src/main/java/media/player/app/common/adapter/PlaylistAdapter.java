/*
 * Shows each VideoItem's title as one padded TextView row and, on a tap, seeks the shared
 * SimpleExoPlayer to that row's item from its start and lets it play. The adapter only commands
 * the player, and anything that reacts to the item change listens on the player itself. Row i
 * seeks to window i, so the list must be in the same order as the player's sources.
 */
package media.player.app.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import media.player.app.common.model.VideoItem;

import java.util.List;

/**
 * The playlist sheet's rows, one title each. Tapping a row plays that item; the player's listener
 * in VideoPlayerActivity then changes the title and closes the sheet. With no list (a screen
 * opened from one URI) there are no rows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    //variables
    private final Context context;
    private final List<VideoItem> videoList;
    private final SimpleExoPlayer player;

    public PlaylistAdapter(Context context, List<VideoItem> videoList, SimpleExoPlayer player) {
        this.context = context;
        this.videoList = videoList;
        this.player = player;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated, so the holder's item view is the TextView
        // itself, and the padding is in raw pixels.
        TextView titleView = new TextView(this.context);
        titleView.setPadding(32, 32, 32, 32);
        return new ViewHolder(titleView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.titleView.setText(this.videoList.get(position).title);
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // getAdapterPosition is read at click time rather than the bound position, so a
                // row that was rebound or moved still seeks to the item it shows now; 0 starts
                // that item from the beginning.
                player.seekTo(holder.getAdapterPosition(), 0);
                player.setPlayWhenReady(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.videoList == null ? 0 : this.videoList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }
}
