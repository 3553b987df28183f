package com.fenlera.compat;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Wraps BackupManager so that the classes using it still load where the backup service is
 * missing. Call checkAvailable() first: it throws there, and the wrapper is not created.
 */
public class WrapBackupManager {

	private final BackupManager mBackupManager;

	static {
		try {
			Class.forName("android.app.backup.BackupManager");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Does nothing itself; calling it runs the static check above.
	 */
	public static void checkAvailable() {
	}

	public WrapBackupManager(Context context) {
		mBackupManager = new BackupManager(context);
	}

	public void dataChanged() {
		mBackupManager.dataChanged();
	}
}
