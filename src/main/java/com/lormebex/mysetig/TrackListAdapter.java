/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title and description, plus a
 * marker on the current track while the player is not stopped. Row taps and context-menu creation
 * go to the two listeners with the row's adapter position at that moment. setPlaylist swaps the
 * data and redraws every row; a null playlist shows an empty list.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows a track's title and description, and the current track is
 * marked. A tap and a row's context menu are handed to the screen's listeners.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class Holder extends RecyclerView.ViewHolder
	{
		final TextView title, description;
		final View state;

		Holder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount then reports 0, so onBindViewHolder is never asked for a row.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
		Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final Holder holder = new Holder(inflater.inflate(rowLayoutRes, parent, false));
		// Listeners are set once per holder and read getAdapterPosition when they fire, because a
		// recycled holder shows different positions over its life; during a pending layout change
		// the position can be RecyclerView.NO_POSITION (-1).
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return (holder);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A stopped player shows no marker even on the current index; INVISIBLE keeps the marker's
		// space, so the row text does not shift.
		boolean current = position == playlist.getCurrentIndex() && playlist.playerState != AudioService.State.Stopped;
		holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}
}
