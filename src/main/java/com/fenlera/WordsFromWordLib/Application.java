/*
 * Serves as the process-wide application object: onCreate builds the game and dictionary
 * databases, the games manager, an optional backup manager and the tip window, records the first
 * installed version code, applies the theme and then publishes itself through getInstance.
 * Dictionaries are built at startup and rebuilt lazily by getDictionaries when absent, with
 * mDictLock guarding them after startup. Preference changes reach onSharedPreferenceChanged, which
 * updates loaded dictionaries, reapplies the theme and requests a backup. Static helpers show
 * error toasts and forward events and exceptions to EasyTracker without letting their own failures
 * escape.
 */
package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.compat.WrapBackupManager;
import com.fenlera.dictionaries.DictionaryDatabase;
import com.fenlera.dictionaries.DictionaryHolder;

import java.util.Random;
import java.util.UUID;

public class Application extends android.app.Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
    public void onCreate() {
	    super.onCreate();
	    
	    // create backup manager
	    try {
    	    // When checkAvailable throws, mBackupManager stays null and backup() does nothing.
    	    WrapBackupManager.checkAvailable();
    	    mBackupManager = new WrapBackupManager(getBaseContext());
    	} catch(Throwable exception) { // if anything goes wrong (any exception) we simply run without backups
	    	// do nothing (no need to signal lack of backup manager)
    	}
	    
	    mGameDatabase = new DatabaseHelper(this);
	    mDictDatabase = new DictionaryDatabase(this);
	    
	    mGamesManager = new GamesManager();

        setTheme(getCurrentTheme());
        
        // register for preferences changes
        PreferenceManager
              .getDefaultSharedPreferences(this)
                 .registerOnSharedPreferenceChangeListener(this);
        
        // check if this is first installation
        try {
	        SharedPreferences appPrefs = getSharedPreferences(SHARED_APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
	        if(appPrefs != null) {
	        	// A missing key and a stored 0 read the same, so the current version code is
	        	// written on any run that reads 0; once a nonzero code is stored it is not
	        	// overwritten here.
	        	int firstInstalledVersion = appPrefs.getInt(APP_PREF_FIRST_INSTALLED_VERSION, 0);
	        	if(firstInstalledVersion == 0) { // not set or 0
	        		// this will be probably first installation
	        		SharedPreferences.Editor prefEdit = appPrefs.edit();
	        		if(prefEdit != null) {
	        			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	        			if(pi != null) {
		        			prefEdit.putInt(APP_PREF_FIRST_INSTALLED_VERSION, pi.versionCode);
		        			prefEdit.commit();
	        			}
	        		}
	        	}
	        }
        } catch(Exception ex) {
            EasyTracker.getTracker().sendException("Application::onCreate - Preferences", ex, true);
        }
        
        try {
        	// If DictionaryHolder's constructor throws, mDictionaries stays null and
        	// getDictionaries retries on first use; startup continues after reporting and showing
        	// the error.
        	initDictionaries();
        } catch(Exception ex) {
            EasyTracker.getTracker().sendException("Application::onCreate - initDictionaries", ex, true);
        	showErrorToast(this, ex);
        }
        
        // create tip window for later
        mToastWindow = new ToastWindow(this, R.layout.toast_tip);
        
        // Assigned last, so getInstance returns null until onCreate reaches this point.
        sInstance = this;
    }
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		PreferenceManager
			.getDefaultSharedPreferences(this)
			   .unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    public void onLowMemory() {
    	super.onLowMemory();
    	// drop cached resources
    	mGameFont = null;
    	// The font is rebuilt by the next getGameFont call; unloading runs under mDictLock so it
    	// cannot interleave with getDictionaries or the preference listener.
    	synchronized(mDictLock) {
	    	if(mDictionaries!=null)
	    		mDictionaries.unloadDictionaries(true);
    	}
    }
	
	public static synchronized Application getInstance() {
		return sInstance;
	}
	
	/**
	 * The action title fills the first format string; the exception part is appended only when its
	 * localized message is non-null, and any failure is reported, not thrown.
	 */
	public static void showActionErrorToast(Context context, int titleId, Exception ex) {
		try {
			String userMsg = String.format(context.getString(R.string.toast_error_part1_action_desc), 
											context.getString(titleId));
			if(ex != null) {
				String msg = ex.getLocalizedMessage();
				if(msg != null) {
					msg = String.format(context.getString(R.string.toast_error_part2_exception_desc), msg);
					userMsg += msg;
				}
			}
			Toast.makeText(context, userMsg, Toast.LENGTH_SHORT).show();
		} catch(Exception exception) {
            EasyTracker.getTracker().sendException("Application::showActionErrorToast", exception, true);
		}
	}
	
	/**
	 * Shows nothing when the exception or its localized message is null.
	 */
	public static void showErrorToast(Context context, Exception ex) {
		try {
			if(ex != null) {
				String msg = ex.getLocalizedMessage();
				if(msg != null)
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch(Exception exception) {
            EasyTracker.getTracker().sendException("Application::showErrorToast", exception, true);
		}
	}
	
	/**
	 * Safe exception tracking that wont throw
	 * @param exception
	 */
	public static void safeExceptionTracker(String message, Exception exception) {
		try {
            EasyTracker.getTracker().sendException(message, exception, false);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void safeEventTracker(String category, String action, String label, long value) {
		try {
            EasyTracker.getTracker().sendEvent(category, action, label, value);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public GamesManager getGameManager() {
		return mGamesManager;
	}
	
	public DatabaseHelper getGameDatabase() {
		return mGameDatabase;
	}

	public DictionaryDatabase getDictDatabase() {
		return mDictDatabase;
	}
	
	public Typeface getGameFont() {
		// The field is read once, so clearing it in onLowMemory cannot affect this check and
		// return; if loading fails, null is returned and the next call retries.
		Typeface font = mGameFont;
		if(font!=null) return font;
		
		try {
		    font = Typeface.createFromAsset(getAssets(), "fonts/Neucha.ttf");
		    mGameFont = font;
		} catch(Exception ex) {
            EasyTracker.getTracker().sendException("Application::getGameFont", ex, true);
		}
		
		return font;
	}
	
	public DictionaryHolder getDictionaries() throws Exception {
		// Rebuilding under the lock keeps two callers from creating two holders; exceptions from
		// initDictionaries reach the caller.
		synchronized(mDictLock) {
			if(mDictionaries == null)
				initDictionaries();
			return mDictionaries;
		}
	}
	
	public boolean isPartsOfSpeechSupported() {
		return getResources().getBoolean(R.bool.support_parts_of_speech);
	}
	
	public void backup() {
	    if(mBackupManager != null) { // null if not supported
	    	mBackupManager.dataChanged();
	    }
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("yo_is_different")) {
			Resources resources = getResources();
			boolean ignoreEquals = resources.getBoolean(R.bool.ignore_equals_in_dictionary);
			// The stored preference overrides the resource default, the same rule initDictionaries
			// applies.
			ignoreEquals = sharedPreferences.getBoolean("yo_is_different", ignoreEquals);
			synchronized(mDictLock) {
				// if dictionaries are not loaded yet, the setting is read when they are
				if(mDictionaries != null)
					mDictionaries.setIgnoreEquals(ignoreEquals);
			}
		} else if(key.equals("theme") || key.equals("show_background")) {
			setTheme(getCurrentTheme());
		}
		// Runs for every changed key, not only those handled above.
		backup();
	}
    
    public int getCurrentTheme() {
		// Example: theme "desk" with show_background false gives DeskTheme_NoBackground; "note" or
		// any value other than "desk" gives a School theme.
		int themeId = R.style.SchoolTheme;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs!=null) {
			boolean showBackground = prefs.getBoolean("show_background", true);
			String theme = prefs.getString("theme", "note");
			if(theme.equals("desk"))
				themeId = showBackground ? R.style.DeskTheme : R.style.DeskTheme_NoBackground;
			else
				themeId = showBackground ? R.style.SchoolTheme : R.style.SchoolTheme_NoBackground;
		}
		return themeId;
	}
    
    public int resolveAttributeId(int attrId) {
    	TypedArray typedArray = getTheme()
                 .obtainStyledAttributes(getCurrentTheme(), new int[] { attrId });
    	// Yields 0 when the current theme style defines no resource for attrId; the TypedArray
    	// must be recycled after use.
    	int iResId = typedArray.getResourceId(0, 0);
    	typedArray.recycle();
    	return iResId;
    }
    
    public void displayTipIfPossible() {
    	// is hint enabled
    	boolean hintsOn = getResources().getBoolean(R.bool.show_hints);
    	
    	if(hintsOn) {
	    	// should we display tips on load
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	if(prefs !=null) {
	    		boolean showTip = prefs.getBoolean("show_tips_on_load", true);
	    		if(showTip) {
	    			// load tips array if not cached
	    			if(mTips == null) {
	    				mTips = getResources().getStringArray(R.array.game_load_tips);
	    			}
	    			if(mTips != null && mTips.length != 0) {
	    				// choose tip
	    				Random generator = new Random();
	    				// The empty check above keeps nextInt from receiving 0, which would throw.
	    				int tipNdx = generator.nextInt(mTips.length);
	    				String tip = mTips[tipNdx];

	    				// display it
	    				int duration = tip.length()*1000/15;
	    				// Shows roughly 15 characters per second, e.g. a 45-character tip lasts
	    				// 45*1000/15 = 3000 ms.
	    				mToastWindow.show(tip, duration, getGameFont());
	    			}
	    		}
	    	}
    	}
    }
    
    public BluetoothAcceptService startBluetoothServer() {
    	// Only one server is held at a time; new Handler() binds to the calling thread's Looper,
    	// so the caller needs one.
    	stopBluetoothServer();
    	mBluetoothServer = new BluetoothAcceptService(new Handler());
    	return mBluetoothServer;
    }
    
    public void stopBluetoothServer() {
    	if(mBluetoothServer != null)
    		mBluetoothServer.stop();
    	mBluetoothServer = null;
    }
    
    /******************************************************
     * PRIVATE
     */
    
	private void initDictionaries() throws Exception {
		// Resource default, overridden by the yo_is_different preference when available.
		boolean ignoreEquals = getResources().getBoolean(R.bool.ignore_equals_in_dictionary);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs!=null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
			ignoreEquals = prefs.getBoolean("yo_is_different", ignoreEquals);
		}

		mDictionaries = new DictionaryHolder(this, getDictDatabase(), R.raw.dict_ndx);
		mDictionaries.setLoadDefinitions(true);
		mDictionaries.setIgnoreEquals(ignoreEquals);
	}
    
	/**
	 * Name of the private preferences file opened in onCreate.
	 */
	public static final String SHARED_APPLICATION_PREFERENCES = "Application";
	public static final String APP_PREF_SAVED_GAMES_FILTERS_MASK = "SavedGamesFiltersMask";
	public static final String APP_PREF_FIRST_INSTALLED_VERSION = "FirtInstalledVersion";
	
	public static final UUID UUID_BLUETOOTH_SDP = UUID.fromString("56e84e92-16d6-46d7-b5e9-0dbeae30a7c4");	

	private static Application sInstance = null;
	
	
	/**
	 * Guards mDictionaries in getDictionaries, onLowMemory and onSharedPreferenceChanged.
	 */
	private final Object mDictLock = new Object();

	private ToastWindow mToastWindow = null;
	
	private GamesManager mGamesManager = null;
    private WrapBackupManager mBackupManager = null;
	private DictionaryHolder mDictionaries = null;
	private DatabaseHelper mGameDatabase = null;
	private DictionaryDatabase mDictDatabase = null;
	private Typeface mGameFont = null;
	/**
	 * Loaded on first tip display and kept; onLowMemory does not clear it.
	 */
	private String[] mTips = null;
	/**
	 * Null when no server is held; replaced by startBluetoothServer and cleared by
	 * stopBluetoothServer.
	 */
	private BluetoothAcceptService mBluetoothServer;
}
