/*
 * Runs a music screen that shows a track list in a RecyclerView with a seek bar and transport
 * buttons. Play, pause, stop, next and previous go to AudioService as startService Intents, while
 * a bound reference to the service is used for queries, seeking and mode changes. The track list
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Audio449481_PlaylistManager, which returns it through a shared static playlist and local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop unbinds and unregisters them, so the service fields and
 * cached views are only dependable between those two calls. Row context-menu actions cover sound
 * setting behind two permission steps, sharing, track-info dialogs filled by background tasks, and
 * cache downloads, while CacheSyncTask reconciles each row's cache state after connections and
 * playback changes.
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

import com.quatalor.musicanova.AudioService.PlaybackState;
import com.quatalor.musicanova.Playlist.AdvanceReason;
import com.quatalor.musicanova.Playlist.RepeatMode;
import com.quatalor.musicanova.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, the row click listener and the row
 * context-menu builder for PlaylistAdapter, so all three kinds of input end up in this class.
 */
public class Audio449481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	/**
	 * Bundle keys for the track-info state; onSaveInstanceState writes them and onCreate reads
	 * them back under the same names.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable passes it this activity and the
	 * "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Ids for the two managed dialogs; showDialog and removeDialog use them, and onCreateDialog
	 * and onPrepareDialog switch on them.
	 */
	protected static final int ID_TRACK_INFO = 2;
	protected static final int ID_GETTING_TRACK_INFO = 3;
	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefault; the share paths use it for
	 * the station-name fallback text when no track text can be built.
	 */
	int defaultStringRes = -1;
    private int toolbarColor;
    private View trackInfoView;
	/**
	 * Track-info values are filled by showTrackInfo, rendered by onPrepareDialog and stored in the
	 * saved state, so an open info dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched; it is set before showDialog(ID_GETTING_TRACK_INFO),
	 * read by onPrepareDialog to start the fetch, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it
	 * through this field.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status fetch failed. It is written in the fetch listener, whose
	 * error path posts to the handler, and read on the UI thread, so volatile makes the write
	 * visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and checked against the
	 * no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * onCreate resets it and the first consumer clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is null until onCreateOptionsMenu finds it; progressWhenReady remembers a
	 * progress request made before then, and needRefreshAction decides whether the refresh item
	 * stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private AudioCacheListener cacheLoadTask;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and row position of a sound request that is
	 * waiting on a permission step; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
	/**
	 * Default tints; applyThemeColors replaces them with the toolbar theme or swatch colours, and
	 * the shuffle and repeat indicators pick between the two.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind that has not connected yet is still
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    /**
     * Bound reference to the player service; it is null before the first connection and is cleared
     * in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	// Brings the rows' cache states in line with the cached files and the playing track
	private void syncCacheStates() {
		// The previous pass is cancelled first; its loop checks isCancelled on each row and its
		// onPostExecute skips the redraw, so only the newest pass refreshes the list.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask(this);
		cacheSyncTask.execute();
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches: each one decides whether its context-menu entry is added and whether the
	 * matching menu group does anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Views are cached lazily by their setters; onStop clears seekBar and trackTitleView so they
	 * are looked up again after the screen comes back.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Toggled on each blinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so the runnables that fetch callbacks post to it run on the
	 * thread that owns the views.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row from the "AutoPlayTrack" launch extra, or -1 for none; it is consumed once by whichever
     * of the service connection and refreshPlaylistAdapter is ready with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

	/**
	 * Builds share text from an item's tags. With title "Song", artist "A", no album and year
	 * "2001", the text is "Song (A, 2001)"; a remote item adds a space and its uri. With no title
	 * the uri alone is used, and with no item the inner text stays empty but is still passed into
	 * the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty; the first field present comes first and the others follow after ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items show where they stream from, so the uri follows the title after a
                // single space.
                if (item.isRemote()) {
                    title += title.length() > 0 ? " " : "";
                    title += item.uri;
                }
                message = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
	}

	/**
	 * Connection to the player service; on connect it reconciles the activity's playlist with the
	 * service's, restores the blink and indicators, and handles any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service, which get() can return as null,
            // so the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// The UI is redrawn before the playlists are reconciled, and redrawn again through
			// playTrackAt if a track is started below.
			refreshPlaybackUi();
			// A service that is paused on this list restarts the blinking time label, the same cue
			// the Paused broadcast gives.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list. A service holding an equal list (per sameAs)
				// hands its own instance to the activity and the adapter, so both sides share one
				// object and its current index. A service playing some other list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.sameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so a running session is not interrupted; the marker is cleared either way
				// so it fires at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				} else if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Indicators are repainted from the stored preferences, which win over the modes of
			// either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected the cache service is pointed at its files
     * and the rows' cache states are brought up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			// The file switch and the prefetch are issued before syncCacheStates so the sync pass
			// reads entries after they have been requested.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Audio449481_cache.dat");
			syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache-load listener is dropped together with the connection.
            cacheLoadTask = null;
        }
    };

	/**
	 * Each tick flips the current-time label; it is started while this list is paused and stopped
	 * by stopTitleBlink, which also forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

    /**
     * Refreshes the seek bar and the time label from the service and reposts itself every 1000 ms
     * while the service reports playing, so the chain ends on its own once playback stops or the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar unchanged while the label shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
	 * playing through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
	}

	/**
	 * Encodes each entry as group id = action and item id = row position, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. An invalid position or a missing playlist produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs a phone radio, as reported by hasTelephony.
                if (ringtoneEnabled) {
                    if (hasTelephony())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Called from fetch listeners that may run off the UI thread, so all dialog work is posted to
	 * the handler; the task and pending item are cleared at once so a cancel arriving later finds
	 * nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    if (info != null) {
                        // The check is by reference against ShoutcastInfo.empty(), the value the
                        // other paths pass when there is no status page; only a different instance
                        // adds the status lines.
                        if (info != ShoutcastInfo.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            // A status title is placed under the item title after two line
                            // separators, for example "Radio X", a blank line, then "Live".
                            if (info.getTitle().length() > 0)
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                            else
                                trackInfoTitle = item.title;
                            // A non-zero status shows as online; the four lines that follow add
                            // listener counts and the bitrate, each on its own line.
                            shoutcastText += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcastText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcastText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcastText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                        } else
                            trackInfoTitle = item.title;
                    } else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are reset on every call, so onPrepareDialog hides
                    // their sections for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top; onSaveInstanceState later records the live
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reaches onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio449481_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
	}

	/**
	 * Always yields "audio_event", since the literal is already lower case.
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Last step before setting a sound: the type and row are stored first because the permission
	 * prompt returns asynchronously. Without storage permission the user may first see a rationale
	 * dialog; with permission the sound is set at once and the pending values are cleared.
	 */
	private void requestStoragePermissionAndSet(final int type, final int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the request code, so
								// onRequestPermissionsResult receives the same 1, 2 or 3 and maps
								// it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio449481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining, or any other button, drops the pending request so a
								// later result cannot act on a stale row.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), choiceListener, cancelListener);
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else {
			// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// value does nothing but still clears the pending fields below.
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the stored JSON list; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in milliseconds, and callers
	 * pass either 24*60*60*1000 = 86,400,000 or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.quatalor.musicanova.Audio449481.PlaylistManager.action.LOAD", null, this, Audio449481_PlaylistManager.class);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449481_playlist.json");
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True only when the service is bound and its playlist is sameAs this screen's; broadcasts,
	 * the transport buttons and the seek bar are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * False for a null uri or the uri whose last status fetch failed, so a failing stream is not
	 * fetched again until another fetch succeeds and clears lastBadHtml; empty info is shown
	 * instead.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager is taken as phone present; only PHONE_TYPE_NONE makes the result
	 * false.
	 */
	private boolean hasTelephony() {
		boolean telephonyPresent = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyPresent = telephony == null || !(telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		return telephonyPresent;
	}

	/**
	 * Write-settings access is a separate runtime grant from API 23 on; on older versions it is
	 * treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= 23) result = Settings.System.canWrite(this);
		else result = true;
		return result;
	}

	/**
	 * First of the two permission steps: it stores the request and, on OK, opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;
		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quatalor.musicanova"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), choiceListener, cancelListener);
	}

	/**
	 * For request code 50 the grant is read again with canWriteSettings instead of trusting
	 * resultCode; if granted, the stored type and row go on to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The list is passed through the manager's static shared slot rather than the intent, so it is
	 * stored before startService; the manager reports back with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quatalor.musicanova.Audio449481.PlaylistManager.action.SAVE", null, this, Audio449481_PlaylistManager.class);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449481_playlist.json");
		Audio449481_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in turn: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone radio when the type is ringtone. Each failure shows its own toast; success hands the
	 * item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for anything else; every
	 * caller in this class passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
        int nameStringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameStringId);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, choiceListener).setNegativeButton(android.R.string.cancel, choiceListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Replaces the refresh icon with a progress view. If the menu does not exist yet,
	 * progressWhenReady records the request and onCreateOptionsMenu applies it later.
	 */
	void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Restores the refresh icon and drops any deferred progress request.
	 */
	private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressWhenReady = false;
	}

	/**
	 * The item id holds the row position and the group id holds the action, as set up in
	 * onCreateItemContextMenu; an id of -1 is not a row entry and goes to the superclass. Unknown
	 * groups also fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;
		int position = menuItem.getItemId();
		boolean isTrackEntry = position != -1;
        if (isTrackEntry) {
            boolean shouldClose = false;
            switch (menuItem.getGroupId()) {
                // Sound groups first need write-settings access, then storage permission; when
                // write settings is already granted the code goes straight to the storage step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share falls back to the station name only when buildNowPlayingText returns an
                // empty string; the intent is sent only when an item was found.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String message = buildNowPlayingText(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Only stores the row and opens the progress dialog; onPrepareDialog picks the
                // pending item up and starts the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for this row (index, player type 0, playlist
                // id, manager prefix, optional title and a PendingIntent that reloads the list
                // from its JSON file) is wrapped in a PendingIntent and passed along with the
                // download request, with autoplay set.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, because
                            // PendingIntents whose intents differ only in extras and that share a
                            // request code are treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent audioIntent = new Intent("com.quatalor.musicanova.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                audioIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_ID", currentPlaylist.id);
                            audioIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_MANAGER_PREFIX", Audio449481_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                audioIntent.putExtra("com.quatalor.musicanova.extra.TITLE", title);
                            Intent managerIntent = Audio449481_PlaylistManager.createLoadIntent(this, "Audio449481_playlist.json");
                            audioIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (audioPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent to AudioCacheService as a started-service
                                // DOWNLOAD intent with the same uri and autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, audioPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", true);
                                    intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                    startService(intent);
                                }
                                shouldClose = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download with no autoplay, under the same cacheable and non-live checks
                // as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", item.uri);
                                intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    shouldClose = true;
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; the retry count and resume flag are reset before the intent
                // is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its download progress. For any
                // other row only the progress is reset, which needs a bound cache service; the
                // rows are redrawn when either happened.
                case 18:
                    boolean restarted = false;
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise by
                // sending a DELETE intent for the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.quatalor.musicanova.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
            // Actions that started playback or a download report the event and mark the item as
            // handled.
            if (shouldClose) {
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
        } else
            result = super.onContextItemSelected(menuItem);
		return result;
	}

	/**
	 * Builds an empty playlist with the same id and the stored modes, puts it in the manager's
	 * shared slot and asks the manager to fill it from the resource arrays and save it; the result
	 * returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress is shown
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quatalor.musicanova.Audio449481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio449481_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id string as the one onCreate's builder uses for this screen's list.
		builder.id = "Audio449481/playlist_875428_647135_449481";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio449481_PlaylistManager.setSharedPlaylist(newPlaylist);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449481_track_files);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449481_track_titles);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449481_track_descriptions);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449481_track_types);
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449481_playlist.json");
		intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePreferencesState in the activity's own preferences.
	 */
	void refreshPlaylistAdapter() {
		if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio449481));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItem);
            }
            // Playback starts only when the service is stopped, or paused on a different list. The
            // markers are cleared either way, so a busy service is never retriggered by a later
            // refresh.
            if (playlist != null && audioService != null && autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;
            } else if (playlist != null && audioService != null && pendingPlaylistRefresh) {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                pendingPlaylistRefresh = false;
            }
        }
	}

	/**
	 * The view is looked up lazily and the text is skipped if the layout lacks it;
	 * setTotalTimeText and setTrackTitle follow the same pattern.
	 */
	private void setCurrentTimeText(String message) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(message);
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(message);
	}

	/**
	 * Moves the playlist's current index, then plays only when the adapter has an item at that row
	 * and the service is bound; otherwise only the index changes. The title view is dropped so the
	 * next setTrackTitle looks it up again.
	 */
	private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback redraws the UI once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
	}

	/**
	 * The stored "REPEAT_MODE" wins, defaulting to OFF; Enum.valueOf throws for a stored name that
	 * is not a RepeatMode. The playlist's mode, then the service's, then OFF are used only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = RepeatMode.OFF;
            }
        }
		return mode;
	}

	/**
	 * Same order as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;
	}

	/**
	 * Named preferences file for the modes; it is separate from getPreferences, which holds the
	 * list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.quatalor.musicanova.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * playback state and current index. commit writes synchronously, so the values are on disk
	 * before the method returns.
	 */
	private void savePreferencesState() {
		int firstVisibleItem;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449481_activity_title);
        // The transport controls live in a stub that is inflated here; the control lookups below
        // depend on it having been inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null)
            btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null)
            btnNext.setOnClickListener(this);
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance, so a value already set is kept.
        if (defaultStringRes == -1)
            defaultStringRes = StationNames.getDefault(this);
        boolean isGettingTrackInfo;
        // isGettingTrackInfo starts from the restored showingTrackInfo and becomes true as well
        // when a pending fetch item was saved; it decides the maxAge passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            isGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                isGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            isGettingTrackInfo = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A row to start on launch; the connection callback or refreshPlaylistAdapter acts on
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable list is loaded from its file and any other list
        // is built at once from the resource arrays. When the manager is busy, the answer comes
        // later through PlaylistManagerReceiver and only the refresh state is set up here.
        if (!Audio449481_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449481_track_types, R.array.Audio449481_track_files);
            if (playlistExpandable) {
                long maxAge;
                needRefreshAction = true;
                // With no info dialog involved, a stored list up to 86,400,000 ms (one day) old is
                // requested; while one is restoring, 0 is passed instead.
                if (!showingTrackInfo && !isGettingTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000;
                else
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio449481/playlist_875428_647135_449481";
                builder.addTracks(this, R.array.Audio449481_track_files, R.array.Audio449481_track_titles, R.array.Audio449481_track_descriptions, R.array.Audio449481_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The expandable flag is computed again only on a fresh start; a recreated instance
            // keeps the value restored from its Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio449481_track_types, R.array.Audio449481_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio449481_PlaylistManager.isExpanding(this);
            if (isExpanding)
                updateRefreshItem();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

	/**
	 * A base of -1 means using the toolbar theme's text colour as the active tint; any other value
	 * is used directly. Because -1 is also 0xFFFFFFFF, opaque white passed in takes the theme
	 * path. The inactive tint is the theme's secondary text colour, or the active one when no
	 * theme resolves.
	 */
	private void applyThemeColors(int baseColor) {
		if (baseColor == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				baseColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
				activeColor = baseColor;
			}
		} else
			activeColor = baseColor;
		// Without a toolbar theme both tints end up equal, so the shuffle and repeat indicators
		// cannot show on and off by colour.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), activeColor);
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null)
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null)
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);
		titleTextView = (TextView) findViewById(R.id.time_current);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null)
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null)
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// The indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator repaint them once the modes are known.
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null)
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null)
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		titleTextView = (TextView) findViewById(R.id.time_total);
		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the content colour is passed
	 * on, so -1 there also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(contentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the two managed dialogs. The progress dialog's cancel stops a running fetch. The info
	 * dialog keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach it, and OK or cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ID_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg) {
						// Cancelling while no task is running leaves the dialog to the default
						// cancel behaviour.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(ID_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			case ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For the info dialog, each section (heading, divider line and text) is shown only when its
	 * text is non-empty and is otherwise set to GONE. For the progress dialog, the fetch for the
	 * pending item starts here, so preparing that dialog again starts another fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					String displayTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(displayTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == ID_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch a status page unless their uri failed last time, in which
				// case empty info is shown at once; other items read tags from an asset or from
				// the uri.
				if (item.type.isLiveStream()) {
					boolean isNewHtml = isNewHtml(item.uri);
					if (isNewHtml) {
						pendingTrackItem = item;
                        // Success clears lastBadHtml and shows the result; errors record the
                        // failing url and replace the progress dialog with a toast posted to the
                        // handler.
                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
							@Override
							public final void onResult(ShoutcastInfo info) {
								trackInfoTask = null;
								pendingTrackItem = null;
								// Only a parsed status page clears lastBadHtml.
								lastBadHtml = null;
								showTrackInfo(item, info);
							}

							@Override
							public final void onError(String url, int code) {
								trackInfoTask = null;
								pendingTrackItem = null;
								// Any failure stores the stream's uri, which later isNewHtml
								// checks compare against.
									lastBadHtml = url;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(ID_GETTING_TRACK_INFO);
												Toast.makeText(Audio449481.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
							}
						};
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						// A stream whose last fetch failed skips the network and shows only its
						// title and description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					// Only whether the returned TrackInfo is null is checked; success shows the
					// item's own title and description with the empty status.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (info != null) {
								showTrackInfo(item, ShoutcastInfo.empty());
							} else if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(ID_GETTING_TRACK_INFO);
										Toast.makeText(Audio449481.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(listener);
						trackInfoTask = assetTask;
                        try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set, so uri "a.mp3"
							// in folder "music" opens "music/a.mp3".
							if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
							AssetFileDescriptor fd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(ID_GETTING_TRACK_INFO);
										Toast.makeText(Audio449481.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(ID_GETTING_TRACK_INFO);
						Toast.makeText(Audio449481.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * A running fetch is cancelled so its listener finds no pending state, and the service
	 * reference is dropped with the activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Here shouldClose means passing the item to the superclass; false means it was handled here
	 * and true is returned. Repeat choices with no playlist go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean shouldClose;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					shouldClose = false;
				} else
					shouldClose = true;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					shouldClose = false;
				} else
					shouldClose = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					shouldClose = false;
				} else
					shouldClose = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				shouldClose = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				shouldClose = true;
				break;
			// The list position is saved first so refreshPlaylistAdapter can scroll back to it
			// after the expanded list arrives.
			case R.id.refresh:
				savePreferencesState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				shouldClose = false;
				break;
			// Share text prefers the service's now-playing text (not the no_track string) plus a
			// remote item's uri, then the playlist's current item, then the station name.
			case R.id.share:
				String message;
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);
					else
						message = "";
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						message += message.length() > 0 ? " " : "";
						message += currentItem.uri;
					}
				} else {
                    message = playlist != null && playlist.getCurrentIndex() != -1 ? buildNowPlayingText(playlist.getCurrentItem()) : "";
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				shouldClose = false;
				break;
			case R.id.stop:
				if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				shouldClose = false;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				shouldClose = false;
				break;
			default:
				shouldClose = true;
				break;
		}
		if (shouldClose) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	}

	/**
	 * Sets the mode on the activity's list and reshuffles it, then on the service's list, which is
	 * shuffled separately only when it does not match the activity's, so one shared instance is
	 * not shuffled twice. The mode is stored under "PLAYLIST_MODE", and a non-empty message is
	 * toasted.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if (message != null) {
            if (message.length() > 0)
                showToast(message);
        }
	}

	/**
	 * Applies the mode to the service and the local list, repaints the indicator and stores it
	 * under "REPEAT_MODE"; menu callers pass a null message, so only indicator taps show a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        if (message != null) {
            if (message.length() > 0)
                showToast(message);
        }
	}

	/**
	 * One Toast is created and reused, so repeated indicator taps update the same toast instead of
	 * stacking new ones.
	 */
	private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown; any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = submenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is forced to show as an icon action when shareAsAction is set and removed
	 * otherwise. The refresh item is kept only while needRefreshAction is set, and a progress
	 * request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermissionAndSet and set the matching sound for the
	 * stored row when granted; the pending values are cleared after every result, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * The scroll offset is read from the live info view when the dialog is open, so
	 * onPrepareDialog can restore it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change and cleared again
		// in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferencesState();
		retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the player with a START intent only when neither bound nor binding, binds the cache
	 * service, and registers each local receiver once; onStop undoes each step. The UI is then
	 * redrawn from whatever service state is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.quatalor.musicanova.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Coming back to the screen re-reads the manager's status: an EXPANDED list is expanded again
	 * and a SAVED one is loaded if it is at most 86,400,000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable == true) {
			AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio449481_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else {
                if (playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(24 * 60 * 60 * 1000);
            }
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, stops the cache
	 * sync, unbinds both services, unregisters the receivers and drops the cached views so onStart
	 * finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable == true && !Audio449481_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        if (serviceBound == true || serviceBinding == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Needs both the timer and the cached label; the label is forced visible so a stop between
	 * ticks does not leave it hidden.
	 */
	void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this list; the other branch resets
	 * every control to "0:00" and no_track and redraws the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached or the
                    // title is empty or no_track, so an error or stream-title text already shown
                    // is kept.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    String posString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    int dur = audioService.getDuration();
                    String durString = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(durString);
                    // Starts the once-a-second progress chain; progressUpdater keeps it going
                    // while playback continues.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // User drags seek the service only while it plays this list; the label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String formatted = "";
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            formatted = TimeFormatter.format(progress);
                            setCurrentTimeText(formatted);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this screen's list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean nextVisible = isPlaying && this.isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (nextVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (nextVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                // Play hands this list to the service and starts at its current index, or 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service while it plays this list; otherwise
                // only the local index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and then back to OFF.
                case R.id.indicator_repeat:
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
	}

	/**
	 * statusText is stored even when no view exists, so the text survives recreation and guards
	 * later title refreshes.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * OFF uses the inactive tint and the other modes the active one; the final setColorFilter
	 * after the switch replaces the colorPrimary filter, so ALL_TRACKS ends up tinted with
	 * activeColor as well.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
        int color;
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes the tint; SEQUENTIAL resets the icon and
	 * uses the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
        int color;
        ImageView iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	// Hands a freshly loaded playlist to the service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already set playlist to newPlaylist. A service list that neither matches it
		// nor is sameAs it belongs to another list and is left untouched. Otherwise, when it does
		// not match, the current track is carried over: the service list's index is kept when its
		// item is the service's current item, or else the current item is looked up in the new
		// list, first as an item and then by uri.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOf(currentItem.uri);
						} else currentIndex = -1;
					}
					// An index not found in the new list (-1) is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's playback state before it is installed, so play
				// and pause state carry over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Every broadcast is ignored unless the service plays this screen's list. STATE_CHANGED
     * updates the controls for the new state and then resyncs cache states and redraws the rows;
     * the other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
			} else if ("com.quatalor.musicanova.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quatalor.musicanova.extra.STATE");
                intent.getIntExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
						break;
                    default:
                        break;
                }
				syncCacheStates();
				adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.quatalor.musicanova.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quatalor.musicanova.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
			} else if ("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.quatalor.musicanova.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a real title already shown blanks out
                // instead of being replaced, so "Song" becomes "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    nowPlaying = statusText != null && !statusText.equals(getString(R.string.no_track)) ? "" : nowPlaying;
                }
                setTrackTitle(nowPlaying);
			} else if ("com.quatalor.musicanova.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.quatalor.musicanova.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");
                // Errors are shown in the title line, where refreshPlaybackUi does not overwrite
                // them.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
		}
	}

    /**
     * Handles the manager's answers: a loaded or expanded list replaces the activity's list and is
     * handed to the service; a missing stored list starts an expansion from the resource arrays;
     * an expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean mightHaveTracks = false;
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)))
                    mightHaveTracks = true;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedList = Audio449481_PlaylistManager.getSharedPlaylist();
                if (sharedList != null) {
                    playlist = sharedList;
                    // Stored preferences override the modes saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back through the manager before the service
					// receives it below.
					savePlaylist();
					if (mightHaveTracks) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored list to load, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mightHaveTracks = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)))
                    mightHaveTracks = true;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedList = Audio449481_PlaylistManager.getSharedPlaylist();
                if (sharedList != null) {
                    playlist = sharedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (mightHaveTracks) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress is hidden whether or not the shared list was present.
				hideRefreshItem();
			} else if ("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quatalor.musicanova.Audio449481.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Load and save errors change nothing on screen; only an expanding error
                        // hides the refresh progress.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quatalor.musicanova.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. For each downloaded
     * row it checks the cached file, re-queues QUEUED downloads, marks stale PLAYING or STREAMING
     * rows as STOPPED and gives the current row the service's state. It returns whether anything
     * changed so onPostExecute knows to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio449481 activity;

		CacheSyncTask(Audio449481 activityRef) {
			this.activity = activityRef;
		}

		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean updated = false;
			// Without a bound cache service nothing is checked and the result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // For another list the rows are compared with AudioItem.empty(), so shouldPlay
                    // comes from that comparison.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so a newer pass started by
                    // syncCacheStates stops this one between rows.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean shouldPlay = AudioItem.areSame(trackItem, currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean shouldDownload;
                                boolean cacheExists;
                                // A flagged entry keeps its flag only while caching is allowed and
                                // its named file exists on disk; otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    shouldDownload = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        shouldDownload = true;
                                    }
                                    if (shouldDownload == false) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        cacheExists = true;
                                    if (cacheExists == true) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-enqueued only while downloads are allowed,
                                // and only for cacheable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(trackItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !shouldPlay)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row of the playing list takes STREAMING or PLAYING from
                            // the service, or PAUSED; a stopped service leaves its state
                            // unchanged.
                            if (isCurrentPlaylist && shouldPlay) {
                                AudioService audioService = activity.audioService;
                                if (audioService.isPlaying()) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; playing states are left
                    // as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean shouldDownload;
                                boolean cacheExists;
                                if (cacheItem.flagged) {
                                    shouldDownload = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        shouldDownload = true;
                                    }
                                    if (shouldDownload == false) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        cacheExists = true;
                                    if (cacheExists == true) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
            return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; the rows are redrawn only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
		}
	}
}
