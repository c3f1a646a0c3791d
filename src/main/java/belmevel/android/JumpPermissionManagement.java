/*
 * Sends the user to this app's details page in the system settings, or to the general settings
 * screen when nothing handles the details intent.
 */
package belmevel.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system page where the user grants this app its permissions.
 */
public class JumpPermissionManagement {

    public static void GoToSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This second start is not inside the try.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
