/*
 * Checks, explains and requests the runtime permissions that a file action needs, always for the
 * activity given to the constructor. Each FileAction carries its permission list. A request made
 * here reports back through that activity's onRequestPermissionsResult.
 */
package com.apps.balli.acheckbook_ledger;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The storage permission checks of one activity, in the same shape as SettingsFragment's own.
 * The FileAction ordinal is the permission request code.
 */
public class Permissions {

	private final Activity activity;

	public Permissions(Activity activity) {
		this.activity = activity;
	}

	public enum FileAction {

		/**
		 * Writing an export file needs write access.
		 */
		WRITE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		private final String[] permissions;

		FileAction(String... permissions) {
			this.permissions = permissions;
		}

		public int getCode() {
			return ordinal();
		}

		public String[] getPermissions() {
			return permissions;
		}
	}

	/**
	 * True only when no permission of the action is denied. An action that lists no permissions
	 * always passes.
	 */
	public boolean hasPermissionsForAction(FileAction action) {
		for (String permission : action.getPermissions()) {
			if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first permission for which the platform wants a rationale shown.
	 */
	public boolean shouldDisplayRationaleForAction(FileAction action) {
		boolean shouldDisplay = false;
		for (String permission : action.getPermissions()) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				shouldDisplay = true;
				break;
			}
		}
		return shouldDisplay;
	}

	public void requestPermissionsForAction(FileAction action) {
		ActivityCompat.requestPermissions(activity, action.getPermissions(), action.getCode());
	}
}
