/*
 * Builds a one-button alert dialog titled with the app name. Its message joins three generated
 * build constants. The OK button has no listener, so it only closes the dialog.
 */
package nl.ralmevio.android.deviceprofiler.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.ralmevio.android.deviceprofiler.feature.profiler.BuildConfig;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

/**
 * Shows the application name with its version, build number and source commit.
 */
public class AboutDialogFragment extends DialogFragment
{
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // For version name 1.2, build number 7 and commit abc123, the message reads "Version 1.2
      // (build 7, commit abc123)".
      String version = "Version " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.BUILD_NUMBER
            + ", commit " + BuildConfig.GIT_COMMIT + ")";
      return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.app_name)
            .setMessage(version)
            .setPositiveButton(android.R.string.ok, null)
            .create();
   }
}
