package com.fenlera.WordsFromWordLib;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.fenlera.dictionaries.DictionaryHolder;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.FROYO) 
public class WordsFromWordBackupAgent extends BackupAgentHelper {
    // Allocate a helper and add it to the backup agent
    @Override 
    public void onCreate() {
    	// Both database files are backed up under the single key "wordsfromwords.db". Helper keys
    	// must stay the same for restore to match existing backups. FileBackupHelper takes names
    	// relative to the files folder, beside which the databases folder lies.
    	String strDatabaseFileName = "../databases/wordsfromwords.db";
    	String strDictionaryFileName = "../databases/udict.db";
    	FileBackupHelper helper = new FileBackupHelper(this, strDatabaseFileName, strDictionaryFileName);
        addHelper("wordsfromwords.db", helper);

        // These names must match the shared preference files the settings are stored in, or those
        // settings are not backed up.
        SharedPreferencesBackupHelper sharedPrefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper("preferences", sharedPrefs);

    }

    /*
	 * The following code (added in Backup/Restore Body) 
	 * allows us to safely backup using synchronized lock
	 * 
	 */
	/**
	 * Synchronizes on {@link DictionaryHolder#sBackupLock}
	 * @param oldState
	 * @param data
	 * @param newState
	 * @throws IOException
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		// Holds the lock for the whole backup, so any code that writes these files under
		// DictionaryHolder.sBackupLock waits until the backup ends.
		synchronized (DictionaryHolder.sBackupLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	/**
	 * Synchronizes on {@link DictionaryHolder#sBackupLock}
	 * @param data
	 * @param appVersionCode
	 * @param newState
	 * @throws IOException
	 */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// Holds the same lock for the whole restore, so files are not written by both the restore
		// and lock-holding code at once.
		synchronized (DictionaryHolder.sBackupLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

}
