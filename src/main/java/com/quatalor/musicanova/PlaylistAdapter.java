/*
 * Binds each row of a RecyclerView to a playlist track, showing its title, description and a label
 * for the track's cache state, and selects the current track's row. While attached to a
 * RecyclerView, it binds to AudioCacheService and listens for local cache-status broadcasts; both
 * trigger a full redraw, and detaching undoes both. Taps and long presses go to the two listener
 * interfaces with the row's adapter position. The cog builds a PopupMenu from the track's cache
 * state and forwards the chosen item to the hosting Activity.
 */
package com.quatalor.musicanova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and the track's cache or playing state. A tap plays
 * the track, a long press opens the screen's context menu, and the row's cog opens the download
 * and playback choices for the track's state, which go to the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuBuilder
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cog's menu groups, as the screens handle them; the item id is the track's position. */
    private static final int DOWNLOAD_AND_PLAY = 11, QUEUE = 12, CANCEL = 13, PLAY = 14, PLAY_LOCAL = 15,
            PAUSE = 16, STOP = 17, RESET = 18, DELETE = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The unchecked cast relies on AudioCacheService handing out a ServiceBinder; the
            // redraw replaces rows that were drawn from the empty cache item while unbound.
            cacheService = ((ServiceBinder<AudioCacheService>) service).reference.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Rows bound after this fall back to CacheItem.empty() until the service reconnects.
            cacheService = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // Zero rows while no playlist is set, so onBindViewHolder never runs against a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    /** Redraws the rows when a track's cache state changes. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any status change redraws every row, not just the track that changed.
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // Binding and registering at attach time, and undoing both at detach, ties the cache
        // connection to the RecyclerView's lifetime.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.quatalor.musicanova.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only in-process broadcasts sent through it
        // reach stateReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        context.unbindService(cacheConnection);
        // Cleared here as well, because a normal unbind does not call onServiceDisconnected.
        cacheService = null;
    }

    private CacheItem cacheItem(AudioItem item)
    {
        // Until the service connects, every track reads as CacheItem.empty().
        return cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        CacheItem cached = cacheItem(item);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The label is picked by the state's ordinal, so R.array.cache_states must hold one string
        // per cache state in declaration order, with the first constant reading the first string.
        holder.state.setText(context.getResources().getStringArray(R.array.cache_states)[cached.state.ordinal()]);
        // Highlights the row of the playlist's current track through the selected state.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    /** The cog's choices for a track in the given cache state. */
    private void addChoices(Menu menu, AudioItem item, CacheItem cached, int position)
    {
        // Example: an idle track that is flagged gets Play as PLAY_LOCAL plus Delete download; an
        // unflagged cacheable one gets Play, Download, and Download and play; a track that can't
        // be cached gets only Play.
        switch (cached.state) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(CANCEL, position, 0, R.string.cancel_download);
                return;
            case PLAYING:
            case STREAMING:
                menu.add(PAUSE, position, 0, R.string.pause);
                menu.add(STOP, position, 0, R.string.stop);
                menu.add(RESET, position, 0, R.string.play_from_start);
                return;
            case PAUSED:
                menu.add(PLAY, position, 0, R.string.play);
                menu.add(STOP, position, 0, R.string.stop);
                menu.add(RESET, position, 0, R.string.play_from_start);
                return;
            default:
                if (cached.flagged) {
                    menu.add(PLAY_LOCAL, position, 0, R.string.play);
                    menu.add(DELETE, position, 0, R.string.delete_download);
                } else {
                    menu.add(PLAY, position, 0, R.string.play);
                    if (item.isCacheable()) {
                        menu.add(QUEUE, position, 0, R.string.download);
                        menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.download_and_play);
                    }
                }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (TextView) row.findViewById(R.id.state);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition gives the row's position now, which can differ from the
                    // one it was bound at after the list changes.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
                {
                    menuBuilder.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
            row.findViewById(R.id.cog).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View cog)
                {
                    int position = getAdapterPosition();
                    AudioItem item = playlist.getItem(position);
                    PopupMenu popup = new PopupMenu(context, cog);
                    // The choices are built at tap time from the track's current cache state, not
                    // from the state when the row was bound.
                    addChoices(popup.getMenu(), item, cacheItem(item), position);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem choice)
                        {
                            // Forwards the choice as if it were picked from the context menu, so
                            // the context given to the adapter must be an Activity.
                            return ((Activity) context).onContextItemSelected(choice);
                        }
                    });
                    popup.show();
                }
            });
        }
    }
}
