/*
 * Shows one playlist of audio tracks in a list with a control bar (play, pause, previous, next,
 * seek, shuffle, repeat) and drives playback through a bound AudioService, sending it start
 * intents and reading its state directly. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio449267_PlaylistManager, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the
 * controls in step with the service, but only while the service holds this activity's playlist.
 * Shuffle and repeat modes live in SharedPreferences and are copied into both the local and the
 * service playlist. Per-track context menus open a track-info dialog, set a track as ringtone,
 * notification or alarm after permission steps, share it, or act on AudioCacheService downloads.
 * onStart binds services and registers receivers; onStop undoes both.
 */
package com.quatalor.musicanova;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for every control-bar button, and as the adapter's row-click and
 * context-menu callback, which is why refreshAdapter passes this instance three times to the
 * PlaylistAdapter constructor.
 */
public class Audio449267 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{

	///////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////

	private static final String PREFS_NAME = "com.quatalor.musicanova.AudioActivity";

	/**
	 * Given to every playlist this activity builds, inline in onCreate or seeded in
	 * loadExpandedPlaylist, so both paths produce playlists that carry the same id.
	 */
	private static final String PLAYLIST_ID = "Audio449267/playlist_875428_647135_449267";
	/**
	 * Name of the file the playlist manager loads and saves; also handed to createLoadIntent so a
	 * download-and-play request can rebuild the playlist without this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Audio449267_playlist.json";

	/**
	 * Both modes are stored as enum name() strings and read back with valueOf, so a stored value
	 * that is not a constant name would make valueOf throw IllegalArgumentException.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These three codes serve as the ActivityCompat permission request codes and as the value kept
	 * in permissionRequestCode; onRequestPermissionsResult maps each back to its RingtoneManager
	 * sound type.
	 */
	private static final int REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_STORAGE_PERMISSION = 2;
	private static final int REQUEST_ALARM_STORAGE_PERMISSION = 3;

	///////////////////////////////////////////////////////////////////////
	// Member Variables - Serializable
	///////////////////////////////////////////////////////////////////////

	// Flag if context menu should allow setting as ringtone
	private boolean ringtoneAllowed = true;
	// Flag if context menu should allow setting as notification sound
	private boolean notificationAllowed = true;
	// Flag if context menu should allow setting as alarm sound
	private boolean alarmAllowed = true;
	// Flag if context menu should allow sharing
	private boolean shareAllowed = true;
	// Flag if options menu should show share button
	private boolean shareMenuAllowed = true;

	/**
	 * Pending sound-setting request kept across the settings screen and permission prompt; both
	 * fields are set together and reset to -1 when the flow ends or is declined, and
	 * onActivityResult continues only when neither is -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, by refreshAdapter or onServiceConnected, whichever sees both a playlist and a bound
	 * service first.
	 */
	private int autoPlayTrack = -1;

	// Set if we aren't sure we can start playing right after
	// loading the playlist
	private boolean restorePending;

	/**
	 * Null until a playlist is built or arrives from the manager; onServiceConnected may swap it
	 * for the service's own instance when sameAs reports the two match.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Single toast reused for all messages
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, saved in the instance bundle and compared against the
	 * no_track string to decide whether a newer title may replace it.
	 */
	private String statusText;

	///////////////////////////////////////////////////////////////////////
	// Member Variables - NonSerializable
	///////////////////////////////////////////////////////////////////////

	private AudioCacheListener loader;
	/**
	 * Taken from the binder's reference in onServiceConnected and cleared in onDestroy; every use
	 * checks it for null because playback calls can arrive before the connection completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only once the connection is delivered, while bindRequested covers
	 * the gap after bindService; onStart skips binding if either is set and onStop unbinds if
	 * either is set, so a bind is never issued twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Bound from onStart; cacheServiceBound is set only when the connection arrives and cleared on
	 * disconnect or unbind.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	///////////////////////////////////////////////////////////////////////
	// Member Variables Persisted Only for Orientation Changes
	///////////////////////////////////////////////////////////////////////

	private boolean retained;

	///////////////////////////////////////////////////////////////////////
	// Member Variables - UI
	///////////////////////////////////////////////////////////////////////

	private int toolbarColor;
	/**
	 * ARGB white at alpha 0xdf (about 87% opaque), used until applyToolbarColors picks theme or
	 * swatch colors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	// Toolbar buttons and progress bar, current time, and total time
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Track title
	private TextView titleView;
	/**
	 * Despite the name, it tracks whether the blinking current-time label is visible; the blinker
	 * flips it on each tick.
	 */
	private boolean titleVisible = false;

	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;

	// Music controls
	private ImageButton playButton;
	private ImageButton pauseButton;

	///////////////////////////////////////////////////////////////////////
	// Transient Member Variables - No Need to Save
	///////////////////////////////////////////////////////////////////////

	// a local broadcast manager to handle broadcast intents
	// that stay within this app
	private LocalBroadcastManager broadcastManager;

	// A receiver to wait for notifications from the audio service
	private AudioServiceReceiver audioReceiver;

	// A handler that we can post runnables to
	private final Handler handler = new Handler();

	// A value to indicate how the display is oriented.
	// -1 means we haven't checked yet.
	private int displayRotation = -1;

	///////////////////////////////////////////////////////////////////////
	// AndromoActivity methods
	///////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static ParentChecker whether a parent activity of the "material" kind
		// can be reached from here.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio449267_activity_title);
	}

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so these values are shared by every instance of this activity.
	 */
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	///////////////////////////////////////////////////////////////////////
	// Activity methods - Main Inflation and Cleanup
	///////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs this activity owns; any other id goes to the base class.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
				// views and the scroll offset after the dialog exists.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so a later
								// onSaveInstanceState no longer records the info dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress shown while track metadata is fetched; cancelling it
				// stops the fetch and removes the dialog so the next showDialog builds a new one.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only acts while a lookup task is running; cancel(true) lets the task be
						// interrupted and pendingItem is dropped so the lookup is not restarted.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time showDialog shows one of these ids: the info dialog is filled from the
		// trackInfo* fields, and the progress dialog starts the metadata lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		View view;
		View line;
		TextView text;
		if (id == DIALOG_TRACK_INFO)
		{
			// The fields rather than an item are read here so that values restored from the bundle
			// after rotation refill the dialog the same way.
			if (showingTrackInfo && trackInfoView != null)
			{
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));

				view = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, the trackInfoShoutcast block and the description all follow
				// one pattern: the heading, divider line and text are shown only when the string
				// is non-empty and are all set to GONE otherwise; any view the layout lacks is
				// skipped.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// now try to restore the scroll position
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posting defers scrollTo until the text has been laid out, so the saved
						// offset trackInfoScrollY (0 for fresh info) can actually be reached.
						if (scroll != null)
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// pendingItem is set by the MENU_INFO context action just before showDialog, or
			// restored from the bundle, which restarts an interrupted lookup after rotation.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				// Streams fetch station details from their URL as HTML; everything else reads tags
				// from the file itself.
				if (item.type.isStream())
				{
					// isNewHtml is false for a null URL or the one that last failed, so a second
					// info request for a page that already errored shows the basic dialog at once
					// instead of fetching it again.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								showTrackInfoDialog(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// remember the failure so the page isn't fetched again
								lastBadHtml = item.uri;
								// Falls back to the plain dialog with only the item's own title
								// and description.
								showTrackInfoDialog(item, ShoutcastInfo.empty());
							}
						};

						// Kept in infoTask so the progress dialog's cancel listener and onDestroy
						// can cancel it.
						HtmlFetchTask task = new HtmlFetchTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						// showTrackInfoDialog() will remove dialog
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Local or downloadable tracks: the callback below receives the parsed tags
					// whichever loader task produced them.
					this.pendingItem = item;

					TrackInfoCallback dialogListener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null result still opens the dialog, using the item title and empty
							// artist, album and year.
							final TrackInfo tags = info != null ? info : new TrackInfo(item.title, "", "", "");
							infoTask = null;
							pendingItem = null;
							// The dialog calls are posted to the handler created with this
							// activity, so they run on the activity's thread rather than on the
							// thread that delivered the callback.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									trackInfoTitle = tags.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									// An empty string hides the station block for file tracks.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};

					// Assets are read through an AssetFileDescriptor; remote or file URIs go to
					// MetadataLoadTask.
					if (item.isAsset())
					{
						// asset
						AssetLoadTask assetTask = new AssetLoadTask(dialogListener);
						infoTask = assetTask;

						try
						{
							String filename = item.uri;
							String relPath = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							if (relPath != null && !"".equals(relPath))
								filename = relPath + "/" + filename;
							// openFd throws IOException when the asset cannot be opened this way;
							// the catch below then shows the dialog with the item's basic fields.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialog(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// task to get metadata for our item
						MetadataLoadTask task = new MetadataLoadTask(dialogListener);
						// Kept in infoTask so it can be cancelled like the other lookups.
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// nothing to get info for
				if (handler != null)
				{
					// Nothing to look up (for example after a cancelled lookup), so the progress
					// dialog is removed instead of being left spinning.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	// Keep reference to the dialog and async task in case we need to cancel them
	// if the device gets rotated or user chose to exit.
	private View trackInfoView;
	/**
	 * The info dialog's content is mirrored in these fields so onSaveInstanceState can store it
	 * and onCreate can restore it across rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while a metadata lookup is pending; it is parcelled into the bundle so the
	 * lookup can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup, if any; cleared when results arrive or the lookup is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile because it is written from the fetch task's error callback and read in isNewHtml on
	 * the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Shared end point for stream lookups and failed lookups: the task state is cleared at once,
	 * and the dialog swap is posted to the handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo tmi)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String moreInfo;
					String br;
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The no-details case is recognised by null or by reference equality with
					// ShoutcastInfo.empty(); the title is then just the item title.
					if (tmi == null || tmi == ShoutcastInfo.empty())
					{
						moreInfo = "";
						trackInfoTitle = item.title;
					}
					else
					{
						br = System.getProperty("line.separator");

						// With stream details the title becomes the item title, a blank line, then
						// the stream's own title, e.g. "Station", "", "Song".
						if (tmi.getTitle().length() > 0)
							trackInfoTitle = item.title + br + br + tmi.getTitle();
						else
							trackInfoTitle = item.title;

						// Status 0 selects the offline string and any other value the online one;
						// listener counts, peak, maximum and bitrate follow on separate lines
						// joined with the platform line separator.
						moreInfo = getString((tmi.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
								+ br
								+ getString(R.string.metadata_current_listeners, tmi.currentListeners, tmi.uniqueListeners)
								+ br
								+ getString(R.string.metadata_peak_listeners, tmi.peakListeners)
								+ br
								+ getString(R.string.metadata_max_listeners, tmi.maxListeners)
								+ br
								+ getString(R.string.metadata_bitrate, tmi.bitrate);
					}

					trackInfoShoutcast = moreInfo;
					// Artist, album and year are blanked so those sections stay hidden for this
					// path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});

		}
	}

	/**
	 * Example: after lastBadHtml is set to "u", isNewHtml("u") is false while isNewHtml("v") is
	 * true; a null URL is always false.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Called from CacheSyncTask's background thread; true only when the cache service is bound,
	 * the name is non-empty and a file exists at the service's path for it.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stored name wins, OFF when the key is absent; the playlist, service and OFF fallbacks below
	 * are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
		// constant name.
		Playlist.RepeatMode mode = prefs == null ? null :
				Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getSavedRepeatMode, with SEQUENTIAL as the default when no mode has
	 * been stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs == null ? null :
				Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Modes live in the PREFS_NAME file; the list scroll index and playback state go to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int titleColor)
	{
		// -1 means no swatch color; otherwise the control bar takes the toolbar's main color, and
		// the title color is applied to the controls either way.
		if (mainColor != -1)
		{
			// save main color for music controls
			toolbarColor = mainColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * -1 means use the toolbar theme's text color if the theme attribute resolves, else keep the
	 * current primaryColor; secondaryColor comes from the theme's secondary text color relative to
	 * primaryColor, or equals it when there is no theme.
	 */
	private void applyToolbarColors(int statusBarColor)
	{
		int toolbarThemeId;

		if (statusBarColor == -1)
		{
			// No swatch - use the text color of the toolbar theme if there is one
			toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
			}
		}
		else
			primaryColor = statusBarColor;

		// Playback buttons, title and times get primaryColor below; the shuffle and repeat
		// indicators get secondaryColor until updateShuffleIcon or updateRepeatIcon recolors an
		// active mode.
		secondaryColor = primaryColor;
		toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId), primaryColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);

		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}

	/**
	 * -1 until onCreate asks StationNames for a default; the resulting resource names the station
	 * in fallback share text.
	 */
	private int defaultStringRes = -1;
	/**
	 * needRefresh keeps the refresh menu item; playlistExpandable selects the manager-based load
	 * and save path. Both are saved in the instance bundle.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate comes first so the content view exists before any findViewById below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio449267_activity_title);

		// The control bar is inflated from a stub; if inflation yields nothing the stub is hidden
		// so no empty space remains.
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);

			// Set ID so that when we look it up we get the newly inflated subview.
			stub.setInflatedId(-1);
			View subview = stub.inflate();
			if (subview == null)
				stub.setVisibility(View.GONE);
		}

		// Every control-bar button routes to onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must provide this RecyclerView: it is used without a null check here and in
		// playTrack and refreshPlaybackUi.
		list = (RecyclerView) findViewById(R.id.recycler);
		list.setHasFixedSize(true);

		// Configure its layout manager.
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not yet looked up.
		if( defaultStringRes == -1 )
			defaultStringRes = StationNames.getDefault(this);

		boolean needCleanup = false;
		// Restores track-info dialog content, the pending lookup, status text and menu flags saved
		// by onSaveInstanceState.
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_PENDING_ITEM);
			// A pending lookup at save time also forces the playlist file to be loaded with age 0
			// rather than one day (see checkLater below).
			needCleanup = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// Re-shows the last title text at once, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
		}

		Intent intent = getIntent();
		if( intent != null )
		{
			// -1 means no track should auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Three paths follow: the manager is already working, the playlist is expandable and
		// loaded from file, or it is built here from resource arrays.
		restorePending = false;
		if (Audio449267_PlaylistManager.isLoading(this))
		{
			// On fresh creation both flags are recomputed in one chained assignment; after
			// recreation the bundle values are kept.
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio449267_track_types, R.array.Audio449267_track_files);
			if (Audio449267_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio449267_track_types, R.array.Audio449267_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				boolean checkLater = !showingTrackInfo && !needCleanup;

				// Example: checkLater true passes 24*60*60*1000 = 86,400,000 ms (one day) as the
				// file's maximum age; an open info dialog or pending lookup passes 0.
				loadPlaylistFile(checkLater ? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Inline playlist from the files, titles, descriptions and types resource arrays,
				// with modes from preferences and this class recorded as owner.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = PLAYLIST_ID;
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio449267_track_files,
						R.array.Audio449267_track_titles,
						R.array.Audio449267_track_descriptions,
						R.array.Audio449267_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getSavedShuffleMode();
				playlistBuilder.repeatMode = getSavedRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();

				// The service may not be bound yet; auto-play then waits for onServiceConnected.
				refreshAdapter();
			}
		}

		// set the volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation at creation time; -1 remains if the display is unavailable.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Theme colors until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only user drags matter; the time label follows the thumb whenever the service is bound, but
	 * the service seeks only when it is playing this playlist.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				if (audioService != null)
				{
					// The progress value is in the same units as getDuration, which
					// refreshPlaybackUi set as the bar's maximum.
					if (isPlayingCurrentPlaylist() )
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}

		@Override public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * First call creates the adapter and later calls swap its playlist; it then scrolls to the
	 * saved row and may start auto-play once a service and playlist are both present.
	 */
	void refreshAdapter()
	{
		if (list == null)
		{
			return;
		}

		// The adapter is created only once; the row layout is this activity's own resource.
		if (list.getAdapter() == null)
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio449267));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the last saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// BUNDLE_LIST_INDEX is reused here as a preference key, written by savePlaybackState;
			// 0 when nothing was saved.
			int i = prefs.getInt(BUNDLE_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}

		if (playlist != null && audioService != null)
		{
			// A requested track starts only if the service is stopped, or paused on another
			// playlist; e.g. paused on this playlist, nothing restarts, yet autoPlayTrack is still
			// cleared so it fires at most once.
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (restorePending)
			{
				boolean playing = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrack(0);
			}
			else
			{
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			restorePending = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		// A lookup that outlives the activity would post dialog work to a destroyed activity, so
		// it is cancelled here.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////
	// Activity methods - Start/Resume/Pause/Stop
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are written on every pause so refreshAdapter can
		// restore them next time.
		savePlaybackState();
		retained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a changed preference takes effect after returning to the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service, starting if needed.
		if (!serviceBound && !bindRequested)
		{
			// Marked before bindService so a second onStart, or playTrack, does not issue another
			// bind while the connection is pending.
			bindRequested = true;
			Intent intent = new Intent("com.quatalor.musicanova.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service's binding is tracked separately; syncCacheStates runs once it
		// connects.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// register receivers for all the broadcasts we want to see

		if (audioReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls it, so every onStart/onStop pair registers and removes exactly one instance
			// with the local broadcast manager.
			IntentFilter filter =
					new IntentFilter("com.quatalor.musicanova.broadcast.STATE_CHANGED");
			filter.addAction("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quatalor.musicanova.broadcast.POSITION_CHANGED");
			filter.addAction("com.quatalor.musicanova.broadcast.TRACK_CHANGED");
			filter.addAction("com.quatalor.musicanova.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects this shows the idle "no track" state; onServiceConnected
		// refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only when the manager is not already saving or expanding, so the file is not
		// written while the manager is still producing it.
		if (playlistExpandable && !Audio449267_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// A sync task still running after stop would read activity fields that no longer have
		// bound services.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// disconnect from service, or give up a bind still waiting for its connection
		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind whose connection never arrived, which is why
			// bindRequested is checked as well.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// unregister our receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again on the next start; hiding the spinner also clears
		// progressWhenReady.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only a pending lookup is stored; restoring it makes onCreate defer nothing and lets the
		// progress dialog restart the fetch.
		if (pendingItem != null)
			savedInstanceState.putParcelable(BUNDLE_PENDING_ITEM, pendingItem);

		savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(BUNDLE_TRACK_INFO, showingTrackInfo);
		// The scroll offset can only be read from the live dialog; otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
		savedInstanceState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause resets it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For manager-based playlists the manager's status decides: EXPANDED starts a fresh
		// expansion, SAVED reloads the file with a one-day maximum age, and other statuses change
		// nothing.
		if( playlistExpandable )
		{
			AdManager.onActivityRestart();

			// AdManager is told about the restart only on this expandable path.
			PlaylistStatus status = Audio449267_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				loadExpandedPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(24L * 60L * 60L * 1000L);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks "off", any
		// other mode checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if( item != null )
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if( subMenu != null )
			{
				// Repeat mode maps to one of three radio entries, OFF by default.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch( mode )
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if( item != null )
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that set handled to false still act here and then also pass the item to the base
		// class.
		boolean handled = true;

		switch (item.getItemId())
		{
			// Menu changes pass no message, so no toast appears, unlike the control-bar toggles.
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					handled = false;

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					handled = false;

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					handled = false;

				break;

			// This activity always reports that there is no current track to jump to.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.refresh:
				// Scroll state is saved first because the expansion replaces the playlist and
				// refreshAdapter then restores the saved row.
				savePlaybackState();
				loadExpandedPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			// Stop goes through a start intent carrying the service's stop action rather than a
			// direct call.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));

				break;

			case R.id.share:
				// Share text is picked in order: the service's now-playing text (plus the URI of a
				// remote item) when prepared, else the playlist's current item, else the station
				// name.
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);

					// Example: text "Song" and a remote item give the listening_to text for
					// "Song", a space, then the item's URI.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					shareText = buildNowPlayingText(playlist.getCurrentItem());

				// The last fallback uses the station name for defaultStringRes.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share sits in the action bar with its own icon when allowed and is removed otherwise.
		if (shareMenuAllowed)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for playlists that can be refreshed; a spinner requested
		// before the menu existed starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Menu items
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress ran before refreshItem was known, so onCreateOptionsMenu can
	 * start the spinner later; it is saved across rotation.
	 */
	private boolean progressWhenReady;

	/**
	 * Swaps the refresh item for a progress view; without the item yet, it only records the
	 * request in progressWhenReady.
	 */
	void showRefreshProgress()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;

		progressWhenReady = pending;
	}

	/**
	 * Restores the normal refresh icon and drops any deferred spinner request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

		progressWhenReady = false;
	}

	/**
	 * Managed dialog ids passed to showDialog and removeDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current-time label between visible and invisible while paused;
			// stopTitleBlink leaves it visible.
			if( currentTimeView != null )
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE );
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Writes the first fully visible row, the playback state name and the current track index with
	 * a synchronous commit.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Remember scroll location
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so the list scrolls
			// to the top next time.
			if (idx == -1)
				idx = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(BUNDLE_LIST_INDEX, idx);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and preferences in that order;
	 * a null or empty message skips the toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffling the local playlist first lets the service copy compare against it below.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if( playlist != null )
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's list is reshuffled only when its order differs from the freshly shuffled
		// local list (or there is no local list), so a list already in that order is not shuffled
		// again.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Keys for the instance bundle; BUNDLE_LIST_INDEX also serves as a preference key.
	 */
	private static final String BUNDLE_LIST_INDEX = "listIndex";

	private static final String BUNDLE_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_PENDING_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
	private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// Are we showing track info
	boolean showingTrackInfo;

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Start playing the selected track
	private void playTrack(int position)
	{
		// Moves the local index first; the service is only told when the adapter has an item at
		// that position and the service is bound.
		if( playlist != null )
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

		// The item comes from the adapter, so a position outside the adapter's list leaves only
		// the local index changed.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view lets refreshPlaybackUi replace the title with the new
			// track's text.
			titleView = null;

			// If the service is not bound yet, the play intent also serves as the bind intent; the
			// UI is refreshed when the connection arrives.
			if( !serviceBound )
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that sameAs this activity's
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs the user's grant; older versions always allow it.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * With this playlist in the service the bar is enabled and filled from the service; otherwise
	 * every control returns to the idle state and the rows redraw.
	 */
	private void refreshPlaybackUi()
	{
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if( progressBar != null )
		{
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				progressBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Duration sets the bar's maximum, so positions and seeks share its units.
					progressBar.setMax(audioService.getDuration());

					// The service text is written only when no title view is cached yet or the
					// title is empty or "no track", so a metadata title already shown is kept.
					if( titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());

					int seek = audioService.getCurrentPosition();
					String time;
					// -1 from the service means no position, shown as 0 and "0:00".
					if (seek != -1)
					{
						progressBar.setProgress(seek);
						time = TimeFormatter.format(seek);
					}
					else
					{
						progressBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(time);

					// Starts the once-a-second position updates; blinkRunnable reposts itself
					// while playing.
					if (audioService.isPlaying())
					{
						// update the position every second
						progressBar.postDelayed(blinkRunnable, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(seekBarChanged);

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: seeking disabled, play shown, times zeroed, title "no track",
				// blinking stopped.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = list.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The view is found lazily and kept; setting text is skipped if the layout lacks it.
	 */
	private void setTotalTimeText(String time)
	{
		if( totalTimeView == null )
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if( totalTimeView != null )
			totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time)
	{
		if( currentTimeView == null )
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if( currentTimeView != null )
			currentTimeView.setText(time);
	}

	/**
	 * statusText is updated even when no title view exists, so the bundle still saves the latest
	 * text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if( titleView == null )
			titleView = (TextView)findViewById(R.id.track_title);

		if( titleView != null )
			titleView.setText(title);
	}

	/**
	 * Resets position only; the total time label keeps its value.
	 */
	private void resetSeekBar()
	{
		if (progressBar == null)
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Runs only if the time view has been found; the label is left visible so stopping never hides
	 * it.
	 */
	void stopTitleBlink()
	{
		if( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks in order external storage, playlist, valid index, non-stream item, and telephony for
	 * ringtones, showing a toast for the first that fails; otherwise SetRingtoneService does the
	 * work.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// setting ringtone requires external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// A live stream has no file to copy, so it cannot become a sound.
					if( item.type.isStream() )
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean okToSet = true;

						// no telephony means alternate install like wifi tablet
						if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
						{
							okToSet = false;
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}

						if( okToSet )
						{
							// The service receives the item, the playlist's folder for locating
							// assets, and the RingtoneManager type.
							Intent service = new Intent(this, SetRingtoneService.class);

							// audio file
							service.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", item);
							// relative path
							service.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							// ringtone type
							service.putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", type);

							startService(service);

						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String s;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	///////////////////////////////////////////////////////////////////////
	// The context menu item id is the index of the track
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the track index and its group id selects the action, which is
		// how onContextItemSelected decodes the choice.
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; the header then uses the track
				// title.
				menu.add(MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// No telephony means alternate install like wifi tablets
			if (ringtoneAllowed && hasTelephony())
				menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A device reporting PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager
	 * counts as having it.
	 */
	private boolean hasTelephony()
	{
		boolean flag = true;

		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		// no telephony means alternate install like wifi tablet
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			flag = false;

		return flag;
	}

	/**
	 * Group ids for context entries; onContextItemSelected switches on these.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int MENU_QUEUE_ITEM = 12;
	private static final int MENU_CANCEL_ITEM = 13;
	private static final int MENU_PLAY_ITEM = 14;
	private static final int MENU_PLAY_LOCAL_ITEM = 15;
	private static final int MENU_PAUSE_ITEM = 16;
	private static final int MENU_STOP_ITEM = 17;
	private static final int MENU_RESET_ITEM = 18;
	private static final int MENU_DELETE_ITEM = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 falls through to the base class.
		int index = item.getItemId();
		// -1 without knowing menu creator
		if (index != -1)
		{
			AudioItem audioItem;
			Intent intent;

			// Each case returns true once it has acted, even when a null check skips the work.
			switch (item.getGroupId())
			{
				// The per-track share uses buildNowPlayingText for that row's item, with the
				// station name only if the text comes back empty.
				case MENU_SHARE:
					if (shareAllowed)
					{
						intent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					return true;

				// Setting pendingItem before showDialog is required: onPrepareDialog reads it to
				// start the lookup.
				case MENU_INFO:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;

				// Sound setting is staged: without the system-settings grant the user is first
				// sent to that screen; otherwise storage permission is checked next and setAsSound
				// runs last.
				case MENU_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSystemSettings())
							requestStoragePermission(REQUEST_RINGTONE_STORAGE_PERMISSION, index);
						else
							requestWriteSettings(REQUEST_RINGTONE_STORAGE_PERMISSION, index);
					}
					return true;

				case MENU_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSystemSettings())
							requestStoragePermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, index);
						else
							requestWriteSettings(REQUEST_NOTIFICATION_STORAGE_PERMISSION, index);
					}
					return true;

				case MENU_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSystemSettings())
							requestStoragePermission(REQUEST_ALARM_STORAGE_PERMISSION, index);
						else
							requestWriteSettings(REQUEST_ALARM_STORAGE_PERMISSION, index);
					}
					return true;

				// Only cacheable, non-stream items are queued, through the bound service directly
				// or, if not bound, via a DOWNLOAD intent that starts it.
				case MENU_QUEUE_ITEM:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
						{
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								// Start the service that will queue the download
								intent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				// Deletes the cached copy through the bound service or a DELETE intent to the
				// cache service.
				case MENU_DELETE_ITEM:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCached(audioItem.uri);
							else
							{
								intent = new Intent("com.quatalor.musicanova.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;

				// Cancelling needs the bound service; without it nothing happens.
				case MENU_CANCEL_ITEM:
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					return true;

				// Builds a PendingIntent for AudioService to play this index once the download
				// finishes, carrying the playlist id, manager prefix, title and a nested
				// PendingIntent that loads the playlist file.
				case MENU_DOWNLOAD_AND_PLAY_ITEM:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
						{
							// Separate request codes from IdGenerator keep the two PendingIntents
							// from being matched to earlier ones that differ only in extras.
							int requestId = IdGenerator.next();

							Playlist current = playlist;
							String title = audioItem.title;

							// Intent to play it once the download is ready
							Intent autoPlayIntent = new Intent("com.quatalor.musicanova.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
							if( current != null )
							{
								autoPlayIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_ID", current.id);
							}
							autoPlayIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_MANAGER_PREFIX", Audio449267_PlaylistManager.getPrefsName());
							if (title != null && !title.isEmpty())
								autoPlayIntent.putExtra("com.quatalor.musicanova.extra.TITLE", title);

							// Load the playlist so the AudioService has it
							Intent playlistLoadIntent = Audio449267_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The nested load intent lets the service rebuild the playlist from
							// PLAYLIST_FILENAME even if this activity is gone.
							autoPlayIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this,
									requestId, autoPlayIntent, 0);
							if (playPendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									// Start the service that will queue the download
									Intent actionIntent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									actionIntent.putExtra("com.quatalor.musicanova.extra.FROM_URI", audioItem.uri);
									actionIntent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", true);
									actionIntent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(actionIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;

				case MENU_PLAY_ITEM:
				case MENU_PLAY_LOCAL_ITEM:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only on the service's current row of this playlist; other
				// rows are ignored.
				case MENU_PAUSE_ITEM:
					// Only allow if on current playlist
					if( audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
							&& (playlist.isCurrentIndex(index) ) )
					{
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;

				case MENU_STOP_ITEM:
					// Only allow if on current playlist
					if( audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
							&& (playlist.isCurrentIndex(index) ) )
					{
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					return true;

				// For the current track the service seeks to 0 and the cached download progress
				// resets; for other rows only the progress resets, which needs the cache service.
				case MENU_RESET_ITEM:
					if( audioService != null && playlist != null )
					{
						boolean refresh = false;
						if( playlist.sameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index) )
						{
							audioService.retryCount = 0;
							audioService.setResumePending(false);

							audioService.seekTo(0);

							if( cacheService != null )
								cacheService.setDownloadProgress(playlist.getUri(index), 0);

							refresh = true;
						}
						else if( cacheService != null )
						{
							cacheService.setDownloadProgress(playlist.getUri(index), 0);

							refresh = true;
						}

						if( refresh )
						{
							RecyclerView.Adapter adapter = list.getAdapter();
							if( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		// save pending parameters
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// The OK choice opens the system write-settings screen with request code 50, and
		// onActivityResult picks up there; cancel or negative clears the pending request.
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.quatalor.musicanova"));
							// 50 is matched in onActivityResult.
							startActivityForResult(intent, 50);
						}
						else
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The grant is re-checked after the user returns; with it the flow moves to the storage
		// permission step, without it the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Empty grant results mean the prompt was dismissed, and nothing is set.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_STORAGE_PERMISSION:
			case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
			case REQUEST_ALARM_STORAGE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Request code to sound type: ringtone, notification, and alarm for the
					// remaining code.
					int type;
					switch (requestCode)
					{
						case REQUEST_RINGTONE_STORAGE_PERMISSION:
							type = RingtoneManager.TYPE_RINGTONE;
							break;
						case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
							type = RingtoneManager.TYPE_NOTIFICATION;
							break;
						default:
						case REQUEST_ALARM_STORAGE_PERMISSION:
							type = RingtoneManager.TYPE_ALARM;
							break;
					}

					setAsSound(permissionTrackIndex, type);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// All permission requests are finished
		permissionRequestCode = -1;
		// Reached for every request code, so no stale sound request survives a permission result.
		permissionTrackIndex = -1;
	}

	/**
	 * Granted already: the sound is set at once and the pending request is cleared; otherwise the
	 * request code is used for the permission prompt and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestStoragePermission(int rtype, int trackIndex)
	{
		// save pending parameters
		permissionRequestCode = rtype;
		permissionTrackIndex = trackIndex;

		// A rationale dialog comes first when the system says the user should see one; otherwise
		// the system prompt appears directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// show app description dialog before request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio449267.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);

										// Result depends on whether they accept or decline
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// The pending fields stay set until the result arrives.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						rtype);

				// Our flag variables will be checked when user responds to
				// the permission request
			}
		}
		else
		{
			// We have permission. Set the sound.
			switch (rtype)
			{
				case REQUEST_RINGTONE_STORAGE_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_STORAGE_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// All permission requests are finished
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener,
								  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, choiceListener)
				.setNegativeButton(android.R.string.cancel, choiceListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Dispatches on the clicked view's id; prev and next act on the service only when it plays
	 * this playlist, otherwise they just move the local selection.
	 */
	@Override
	public void onClick(View v)
	{
		int id;

		if (v != null)
		{
			id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// Playing this playlist: the service steps back itself; otherwise only the local
				// index moves and the rows redraw to show it.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Pause is shown only when the caller reports activity and the service plays this playlist;
	 * play is shown in every other case.
	 */
	private void updatePlayButtons(boolean active)
	{
		boolean showPause = active && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if( showPause )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if( showPause )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it to secondaryColor; SHUFFLE keeps the icon and
	 * brightens it to primaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; only OFF
	 * is dimmed to secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands our playlist to the service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a playlist to hand over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.verify is called before the comparisons below.
				Playlist.verify();
				// If the service list differs and is not even the same playlist, the service keeps
				// its own list untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
						return;

					// The service's index is trusted only when it points at the item the service
					// is playing; otherwise the item is found in the new list by identity, then by
					// URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.uri);
						}
						else
							index = -1;
					}

					// Example: the service plays the item that was at index 3, and in the expanded
					// list it sits at 5, so the new list's current index becomes 5.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * On connect the service becomes usable: the UI refreshes, the playlists are reconciled, and
	 * pending auto-play runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();

			serviceBound = true;

			refreshPlaybackUi();

			// A paused service on this playlist resumes the blinking time label.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			// A non-empty service playlist that sameAs ours replaces ours, so both share one
			// instance; an empty or missing one receives ours; a different one is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist nextlist = audioService.getPlaylist();
				if (nextlist != null && nextlist.size() != 0)
				{
					// only adopt the service's playlist if it is the same one
					if (playlist.sameAs(nextlist))
					{
						playlist = nextlist;
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(nextlist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}

				// autoPlayTrack takes precedence over restorePending, and both are cleared here. As
				// in refreshAdapter, the track starts only if the service is stopped, or paused on
				// a different playlist.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restorePending = false;
				}
				else if (restorePending)
				{
					playTrack(0);
					restorePending = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service arrives, its data file is selected, this activity's file prefetched,
	 * and the rows' cache states brought in line.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			// switchFile runs before prefetch, and syncCacheStates runs after both.
			cacheService.switchFile("audio_cache.dat");
			cacheService.prefetch("Audio449267_cache.dat");
			syncCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag and loader reset; cacheService keeps its reference.
			cacheServiceBound = false;
			loader = null;
		}
	};

	/*
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the item the service is playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
	{
		/**
		 * Set by syncCacheStates before execute; doInBackground then reads the activity's fields
		 * on a background thread.
		 */
		Audio449267 activity;

		@Override
		protected Boolean doInBackground(Object[] o)
		{
			// Without a playlist or a bound cache service there is nothing to reconcile and false
			// is returned.
			Playlist current = activity.playlist;
			boolean needsRefresh = false;

			if (current != null && activity.cacheService != null)
			{
				// Read once so every row uses the same answers during this pass.
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean onCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist a placeholder item stands in, so
					// matches is computed against it instead of a real track.
					AudioItem cur = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int sz = activity.playlist.size();

					for (int i = 0; i < sz && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String audio = item.uri;
						boolean matches = AudioItem.areSame(item, cur);

						// Only items the cache service knows about are reconciled here.
						if (activity.cacheService.isInCache(audio))
						{
							CacheItem citem = activity.cacheService.getItem(audio);
							// A flagged item loses its flag when storage is unavailable or its
							// file is gone.
							if (citem.flagged)
							{
								if (!(storageAvailable && activity.cachedFileExists(citem.fileName)))
								{
									activity.cacheService.setItemFlag(audio, false);
									needsRefresh = true;
								}
							}
							else if (citem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An unflagged DOWNLOADED item becomes flagged if its file exists,
								// otherwise its status returns to NONE; either way the rows
								// redraw.
								if (storageAvailable && activity.cachedFileExists(citem.fileName))
									activity.cacheService.setItemFlag(audio, true);
								else
									activity.cacheService.setStatus(audio, CacheItem.CacheState.NONE);

								needsRefresh = true;
							}

							// state comes from the item read earlier, so the flag and status
							// changes just made do not affect these checks.
							CacheItem.CacheState state = citem.state;
							// Queued items are re-enqueued only when the policy allows downloads
							// and the item is cacheable and not a stream.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isStream())
									activity.cacheService.enqueueDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!onCurrentPlaylist || !matches))
							{
								// A row still marked playing or streaming that is not the
								// service's current item is reset to STOPPED.
								activity.cacheService.setStatus(audio, CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						// The service's current item is marked STREAMING, PLAYING or PAUSED from
						// the service's state.
						if (onCurrentPlaylist && matches)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(audio, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(audio, CacheItem.CacheState.PLAYING);
							}
							else
							{
								// Neither playing nor paused: the row's status is left alone and
								// no redraw is requested for it.
								if (!activity.audioService.isPaused())
									continue;

								activity.cacheService.setStatus(audio, CacheItem.CacheState.PAUSED);
							}
							needsRefresh = true;
						}
					}
				}
				else
				{
					// No playback service: only the flag and file checks apply.
					int sz = activity.playlist.size();
					for (int i = 0; i < sz && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String audio = item.uri;
						if (activity.cacheService.isInCache(audio))
						{
							CacheItem citem = activity.cacheService.getItem(audio);
							// Flag stays only while storage is available and the file exists; an
							// unflagged item is touched only if DOWNLOADED.
							if (citem.flagged)
							{
								if (storageAvailable && activity.cachedFileExists(citem.fileName))
									continue;

								activity.cacheService.setItemFlag(audio, false);
							}
							else
							{
								if (citem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageAvailable && activity.cachedFileExists(citem.fileName))
									activity.cacheService.setItemFlag(audio, true);
								else
									activity.cacheService.setStatus(audio, CacheItem.CacheState.NONE);
							}
							needsRefresh = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// True tells onPostExecute that at least one row changed and needs redrawing.
			return new Boolean(needsRefresh);
		}

		@Override
		protected void onPostExecute(Boolean ok)
		{
			// A cancelled task or a missing list skips the redraw.
			if (!this.isCancelled() && ok && activity.list != null)
			{
				RecyclerView.Adapter adapter = activity.list.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Only the most recent sync task is kept.
	 */
	private CacheSyncTask cacheTask;

	// Brings the rows' cache states in line with the cached files and the playing track
	private void syncCacheStates()
	{
		// A running sync is cancelled so its loops stop and only the newest pass redraws.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Updates the position display every second while playing
	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain stops by itself: it reposts only while the service is playing, and onStop
			// clears progressBar so a later tick does nothing.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seek = audioService.getCurrentPosition();
					if (seek != -1)
					{
						progressBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					}
					else
					{
						// Here seek is -1; the label still shows "0:00".
						progressBar.setProgress(seek);
						setCurrentTimeText("0:00");
					}

					// Reposts one second later, matching the first post from refreshPlaybackUi.
					if (audioService.isPlaying())
						progressBar.postDelayed(Audio449267.this.blinkRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist, so another
	 * playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// if someone else's playlist is playing don't update UI
			if (!isPlayingCurrentPlaylist() )
				return;

			// After any state change the cache states are re-synced and the rows redraw.
			if( "com.quatalor.musicanova.broadcast.STATE_CHANGED".equals(action) )
			{
				String s = intent.getStringExtra("com.quatalor.musicanova.extra.STATE");
				intent.getIntExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state string that is null or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch( state )
				{
					// Preparing shows the incoming title and the pause button, stops blinking and
					// zeroes the position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);

						stopTitleBlink();

						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and play button and stops blinking.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);

						stopTitleBlink();

						// A real title is cleared to an empty string; a "no track" title stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing refreshes the whole bar, which also restarts the per-second position
					// updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);

						stopTitleBlink();
						break;

					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayButtons(false);

						startTitleBlink();
						break;

					default:
						break;
				}

				// Runs for every state, including ones the switch ignores.
				syncCacheStates();
				RecyclerView.Adapter adapter = list.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if( "com.quatalor.musicanova.broadcast.POSITION_CHANGED".equals( action ))
			{
				if( progressBar != null )
				{
					// 0 when the extra is missing.
					int seek = intent.getIntExtra("com.quatalor.musicanova.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			}
			else if( "com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String s = intent.getStringExtra("com.quatalor.musicanova.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string.
				if ((s == null) || (s.length() == 0))
				{
					s = getString(R.string.no_track);
				}
				else
				{
					// The stopped check reads the service's own state, not the broadcast, and only
					// applies while a real title is shown.
					AudioService.PlaybackState state = audioService != null ? audioService.getPlaybackState() : null;
					if (state == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						// ignore metadata updates when stopped
						s = "";
				}

				setTrackTitle(s);
			}
			else if( "com.quatalor.musicanova.broadcast.TRACK_CHANGED".equals( action ))
			{
			}
			else if( "com.quatalor.musicanova.broadcast.ERROR".equals( action ))
			{
				// An error message replaces the title; without one the title stays.
				String s = intent.getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");
				if (s != null)
					setTrackTitle(s);
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( !"com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET".equals( action ))
			{
				"com.quatalor.musicanova.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playlists produced by the manager and reacts to its status broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED: the file's playlist replaces ours, keeps the stored modes, is synced with
			// the service, shown, saved back, and the UI refreshed.
			if ("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// notifyService is computed before playlist is replaced: false without a service
				// or when the service holds a different playlist, true when it holds none or one
				// sameAs ours.
				boolean notifyService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				// The manager hands over the result through a static slot rather than in the
				// broadcast.
				Playlist newPlaylist = Audio449267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					// syncServicePlaylist carries the service's current track over to the new list
					// when both are the same playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Saving hands this playlist back to the manager's static slot before starting
					// the write.
					savePlaylistFile();

					// Hands the list to the service when it had none or had the earlier version of
					// this playlist.
					if (notifyService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is expanded from resources instead.
				loadExpandedPlaylist();
			}
			else if ("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean notifyService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				// Same steps as LOADED, except the file is not saved again here (expansion already
				// asks the manager to save) and the spinner is hidden.
				Playlist newPlaylist = Audio449267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (notifyService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner never stays on.
				hideRefreshProgress();
			}
			else if ("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// Only an expansion error changes the UI, by hiding the spinner; valueOf
					// throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * One Toast is reused and its text replaced, so rapid toggles show the newest message instead
	 * of queuing several.
	 */
	private void showToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			// Created on first use with empty text and filled below.
			if( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT );

			if( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Seeds the manager with a trackless playlist carrying this id, the stored modes and this
	 * class as owner, then asks it to expand the resource arrays and save the result.
	 */
	private void loadExpandedPlaylist()
	{
		Intent intent;

		intent = new Intent("com.quatalor.musicanova.Audio449267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio449267_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = PLAYLIST_ID;
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getSavedShuffleMode();
		playlistBuilder.repeatMode = getSavedRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		// Set before startService so the manager finds it when the EXPAND intent is handled.
		Audio449267_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449267_track_files);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449267_track_titles);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449267_track_descriptions);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449267_track_types);

		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// Saving after expansion is why the EXPANDED handler does not save again.
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age in
	 * milliseconds is passed to the manager as given.
	 */
	private void loadPlaylistFile(long milliseconds)
	{
		Intent intent;
		intent = new Intent("com.quatalor.musicanova.Audio449267.PlaylistManager.action.LOAD", null, this, Audio449267_PlaylistManager.class);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	/**
	 * The static slot must hold this playlist before the SAVE intent runs, since the intent names
	 * only the file.
	 */
	private void savePlaylistFile()
	{
		Intent intent;

		// tell the manager to write this playlist
		intent = new Intent("com.quatalor.musicanova.Audio449267.PlaylistManager.action.SAVE", null, this, Audio449267_PlaylistManager.class);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Replaces whatever the manager last held in the slot.
		Audio449267_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/**
	 * Builds the text wrapped in the listening_to string: the title, then album, artist and year
	 * in parentheses when any exist, then the URI for remote items.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";

		if (item != null)
		{
			String title = item.title;
			String albumTitle = item.album;
			String artistName = item.artist;
			String year = item.year;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle)
			{
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Examples: "Song (LP, Band, 1999)"; no album gives "Song (Band, 1999)"; only a
				// year gives "Song (1999)"; none gives "Song".
				if (hasAlbumTitle || hasArtistName || hasYear)
				{
					s = title + " (";
					if (hasAlbumTitle)
					{
						s += albumTitle;
						if (hasArtistName)
							s += ", " + artistName;
						if (hasYear)
							s += ", " + year;
					}
					else if (hasArtistName)
					{
						s += artistName;
						if (hasYear)
							s += ", " + year;
					}
					else if (hasYear)
					{
						s += year;
					}

					s += ")";
				}
				else
					s = title;

				// Remote items add their URI after a space, so shared text links to the stream or
				// file.
				if (item.isRemote())
					if (s.length() > 0)
						s += " " + item.uri;
					else
						s = item.uri;
			}
			else if( item.uri != null && item.uri.length() > 0 )
				s = item.uri;
		}

		// Without a title the URI alone is used, or an empty string when there is none.
		return getString(R.string.listening_to, s);
	}
}
