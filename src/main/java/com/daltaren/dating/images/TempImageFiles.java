/*
 * Makes a .jpg file under "tmp" in the app's private files directory, using the current local time
 * as the prefix. createTempFile adds a unique part to the name. If that fails, a File named from
 * the timestamp alone is returned instead, so a File is always returned.
 */
package com.daltaren.dating.images;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TempImageFiles {

	@Nullable
	public static File createTempImageFile(Context context) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The tmp directory is created on first use; mkdir makes only this one level, since
		// getFilesDir already exists.
		File dir = new File(context.getFilesDir(), "tmp");
		File tempFile = null;
		try {
			if (!dir.exists()) {
				dir.mkdir();
			}
			tempFile = File.createTempFile(timeStamp, ".jpg", dir);
		} catch (IOException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}

		if (tempFile == null) {
			tempFile = new File(dir, timeStamp + ".jpg");
		}

		return tempFile;
	}
}
