/*
 * Application subclass whose static helper returns the absolute path of a context's private files
 * folder.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;

public class AppSheetApplication extends Application {

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
}
