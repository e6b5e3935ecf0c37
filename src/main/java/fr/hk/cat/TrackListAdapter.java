/*
 * Binds each track of a Playlist to a single TextView row, and draws the playlist's current index
 * in bold, with a highlight colour and the selected state. Taps and context-menu requests on a row
 * go to the two listeners given at construction, with the row's adapter position. setPlaylist
 * swaps the data and redraws every row, and a null playlist shows an empty list.
 */
package fr.hk.cat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a playlist: each shows a track's title, and the current track is marked.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	/**
	 * Resolved once from the current_track_background colour resource, so binding a row does no
	 * resource lookup.
	 */
	private final int currentBackground;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		currentBackground = ContextCompat.getColor(context, R.color.current_track_background);
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the new playlist may differ in size, order and current
		// index.
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder((TextView)inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(playlist.getItem(position).title);
		// Typeface, background and selection are set on both branches because a recycled holder
		// keeps what its previous track left; a background of 0 clears the highlight.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setBackgroundColor(current ? currentBackground : 0);
		holder.title.setSelected(current);
	}

	@Override
	public int getItemCount() {
		// With a null playlist the count is zero, so onBindViewHolder, which reads the playlist
		// unchecked, is never called.
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * The row view is the TextView itself, and the holder acts as its click and context-menu
	 * listener.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		TrackViewHolder(TextView view) {
			super(view);
			title = view;
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read when the tap happens, not at bind time, so it follows rows
			// moved since binding.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
