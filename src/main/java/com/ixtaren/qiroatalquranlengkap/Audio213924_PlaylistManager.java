package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread; LOAD, EXPAND and SAVE act on the static
 * loadedPlaylist, so a later intent sees what an earlier one stored.
 */
public class Audio213924_PlaylistManager extends IntentService {
	
	// Pilih berbagai pesan tindakan yang dapat digunakan untuk memicu tindakan manajer daftar putar.
	private static final String ACTION_PREFIX = "com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Parameter dapat dipertimbangkan terhadap tindakan tertentu.
	private static final String EXTRA_PREFIX = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Fields.
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance; it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Kept in memory for onDestroy and the broadcasts; setStatus also writes it to shared
	 * preferences for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	// Getters/setters.
	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio213924_PlaylistManager() {
		super("Audio213924_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Ketika layanan dihancurkan, bisa jadi itu memerlukan pembatalan operasi
	 * yang mungkin sedang berlangsung.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; only loading or
		// saving under another status is marked cancelled.
		if (status != PlaylistStatus.SAVING
			&&	playlistFile != null
			&&	(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistBuilder != null
			&&	(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
				playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Cancel must be seen here because onHandleIntent runs queued intents one by one and would
	 * reach CANCEL only after the running work ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//Memeriksa status pembatalan.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for this instance, so every later LOAD or EXPAND on it
				// reports cancellation until the service is recreated.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();

			}
		}
		// CANCEL still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Menangani tindakan LOAD, EXPAND dan SAVE.
	 * Pembatalan ditangani di onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = "";
			String playlistId = "";

			// Muat file playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Jika max age 0 atau kurang, usia daftar putar tidak diperiksa.
				long maxAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// Muat daftar putar hanya jika filenamenya masuk akal.
				if (filename != null
				&&	!"".equals(filename)) {
						Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
						
						// Jangan menyiarkan hasil pemuatan ketika telah dibatalkan.
						if (!cancelled
							&&	(playlistFile == null || !playlistFile.isCancelled())
							&&	(playlistBuilder == null || !playlistBuilder.isCancelled())) {
							if (newPlaylist != null){
								if (newPlaylist != null) {
									// Broadcast tindakan yang menunjukkan bahwa daftar putar berhasil dimuat.
									Intent broadcastIntent = new Intent();

							        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							        // The static field is updated before the broadcast so
							        // receivers reading getLoadedPlaylist see the new playlist.
							        loadedPlaylist = newPlaylist;
							        broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_FILENAME, filename);
							        broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							        broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							// Daftar putar tidak dimuat (tidak ditemukan, basi atau gagal).
							else {
								Intent broadcastIntent = new Intent();

						        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
						        // set by loadPlaylist.
						        broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_STATUS, status.name());
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						
						// Pemuatan dibatalkan.
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
				}
				
				// Kesalahan: Nama berkas untuk muat tidak disediakan.
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// Perluas daftar putar yang telah dimuat.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist newPlaylist;
				final Playlist loadedPlaylist =
					Audio213924_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// Resource id items audio termasuk di daftar putar. 
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Filename boleh kosong. Keberadaannya menunjukkan niat untuk menyimpan daftar putar
					boolean save = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Cancellation before building reports the error here and ends the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist == null) {
						newPlaylist = null;
					} else {
						Resources r;
						if ((r = getResources()) == null) {
							newPlaylist = null;
						} else {

							playlistBuilder =
								new Playlist.PlaylistBuilder(
									loadedPlaylist.id,
									loadedPlaylist.title);

							if (playlistBuilder != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions =
									r.getStringArray(descriptionsId);
								String[] trackTypes =
									r.getStringArray(trackTypesRes);
	
								playlistBuilder.currentTrack =	loadedPlaylist.currentTrack;
								playlistBuilder.repeatMode =	loadedPlaylist.repeatMode;
								playlistBuilder.shuffleMode =		loadedPlaylist.shuffleMode;
								playlistBuilder.currentPosition =	loadedPlaylist.currentPosition;
	
								newPlaylist =
									playlistBuilder
										.addTracks(
											files, titles,
											descriptions, trackTypes)
										.build();
								
							} else {
								newPlaylist = null;
							}
						}
					}

					// Jangan menyiarkan atau menyimpan playlist jika perluasan dibatalkan.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Siarkan tindakan yang menunjukkan bahwa daftar putar berhasil diperluas.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();

					        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        Audio213924_PlaylistManager.loadedPlaylist = newPlaylist;
					        broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						// Menyimpan perluasan playlist.
						if (save) {
							// Runs after the broadcast, so receivers learn of the expansion before
							// the file is written.
							savePlaylist(newPlaylist, filename);
						}
					}
					
					// Expansion gagal.
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
				}
				
				// Tidak ada daftar putar yang dapat diperluas.
				// Itu bisa berarti bahwa daftar putar tidak dimuat.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Simpan file playlist yang telah dimuat.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio213924_PlaylistManager.getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			
			// Pembatalan ditangani di onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Muat file daftar putar yang disediakan dan buat daftar putar baru.
	 * @param fileName : Nama file daftar putar.
	 * @param maxAgeMillisecs : Usia maksimum (dalam milliseconds) daftar putar yang dianggap valid.
	 * Jika 0 atau kurang, usia tidak diperiksa.
	 * @return daftar putar, atau null jika basi, tidak ditemukan, gagal atau dibatalkan.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Time is taken before loading so slow reads do not make the file look older.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled()
					||	playlistFile.hasFailed())
				{
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist;
				} else {
					long age = now - playlistFile.timestamp;
					// Daftar putar basi, atau jam sistem telah diubah.
					if (maxAgeMillisecs > 0L
						&&	(age < 0 || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Beri tahu AudioService tentang daftar putar yang baru dimuat.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Simpan playlist ke file.
	 * @param playlist : Playlist untuk disimpan.
	 * @param filename : Nama file playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty playlist or filename skips straight to ERROR_SAVING.
		if (playlist != null
			&&	filename != null
			&&	!"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile == null) {
					return;
				}
			
				try {
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
			
					// Broadcast intent to indicate that the playlist was successfully saved.
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returns early so the error handling below runs only on invalid input or an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	}
	
	/**
	 * Simpan status baru, juga di preferensi bersama.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = 
			getSharedPreferences(
				"com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus called from another component reads
				// the new value at once.
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Dapatkan status terakhir operasi daftar putar dari preferensi bersama.
	 * @param ctx Konteks untuk mengakses pengelola preferensi bersama.
	 * @return Status terakhir, atau UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
			ctx.getSharedPreferences(
				"com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
				result =
					PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Cari tahu apakah daftar putar sedang diperluas.
	 * @param ctx Konteks untuk mengakses pengelola preferensi bersama.
	 * @return true jika status terakhir adalah EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		if (getStatus(ctx) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Cari tahu apakah daftar putar sedang dimuat atau diperluas.
	 * @param ctx Konteks untuk mengakses pengelola preferensi bersama.
	 * @return true jika status terakhir adalah LOADING atau EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING
			||	status == PlaylistStatus.EXPANDING) {
				result = true;
		}
		return result;
	}
	
	/**
	 * True while saving or expanding, judged from the last persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING
			||	status == PlaylistStatus.EXPANDING) {
				result = true;
		}
		return result;
	}
	
	/**
	 * Buat intent untuk memuat daftar putar tanpa pemeriksaan usia.
	 * @param ctx Konteks untuk membuat intent.
	 * @param fileName Nama file daftar putar untuk dimuat.
	 * @return Intent untuk layanan ini.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		// Builds a LOAD intent with max age 0, so the file loads whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio213924_PlaylistManager.class);
		intent.putExtra(Audio213924_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Siarkan kesalahan beserta status saat ini.
	 * @param filename : Nama file, boleh null.
	 * @param playListId : Id daftar putar, boleh null.
	 */
	private void broadcastError(String filename, String playListId) {
		// Always carries the current status; filename and playlist id are added only when not
		// null.
		Intent broadcastIntent = null;
		broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			broadcastIntent.putExtra(Audio213924_PlaylistManager.EXTRA_PLAYLIST_ID, playListId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Kunci tambahan untuk siaran.
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
