/*
 * Runs one runtime-permission request at a time through static state. request either reports
 * success at once or asks the system through MainActivity.activity; result later sorts the
 * system's answer into granted and denied lists for the request's listener. hasRequested stays set
 * while the system is asked and only result clears it, so result must receive that permission
 * callback before new requests are accepted. When something is denied, showDialog may explain the
 * request and link to the app's settings screen.
 */
package com.cydavio.twelfy.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.cydavio.twelfy.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private final static int PERMISSION_RC = ApplicationLoader.getUniqueId();
    private static PermissionRequest currentRequest;
    /**
     * Set while a system permission prompt is outstanding; new requests are dropped until result
     * clears it.
     */
    public static boolean hasRequested = false;
    public static boolean requestHasResult = false;
    public static boolean permissionDialogIsActive = false;

    public static void request(PermissionRequest permissionRequest) {
        // With no activity, or while another request is pending, the call is silently ignored and
        // its listener never hears back.
        if (MainActivity.activity != null) {
            if (!hasRequested) {
                currentRequest = permissionRequest;
                hasRequested = true;
                requestHasResult = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When every permission is already granted, the system is not asked and the
                    // listener gets onAllGranted(false). Before Android M, permissions are granted
                    // at install, so that branch does the same.
                    if (checkAllAreGranted(currentRequest.getPermissions())) {
                        if (currentRequest.getPermissionListener() != null)
                            currentRequest.getPermissionListener().onAllGranted(false);
                        hasRequested = false;
                        requestHasResult = true;
                    } else
                        ActivityCompat.requestPermissions(MainActivity.activity, currentRequest.getPermissions(), PERMISSION_RC);
                } else {
                    if (currentRequest.getPermissionListener() != null)
                        currentRequest.getPermissionListener().onAllGranted(false);
                    hasRequested = false;
                    requestHasResult = true;
                }
            }
        }
    }

    public static boolean checkIsGranted(String permission) {
        // A missing activity or a device before Android M counts as granted, and an empty array in
        // checkAllAreGranted also passes.
        return MainActivity.activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || MainActivity.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAllAreGranted(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (!checkIsGranted(permission))
                    return false;
            }
        }
        return true;
    }

    public static void result(int requestCode, String[] permissions, int[] grantResult) {
        // The flags are reset for any request code, including codes other than PERMISSION_RC.
        hasRequested = false;
        requestHasResult = true;
        // An empty grant array means the system prompt was cancelled; it is reported as
        // onAllNotGranted(null, null).
        if (grantResult.length > 0) {
            if (requestCode == PERMISSION_RC) {
                List<String> granted = new ArrayList<>();
                List<String> notGranted = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED]
                    // give granted [CAMERA] and notGranted [RECORD_AUDIO], so onAllNotGranted
                    // fires and the dialog may follow.
                    if (grantResult[i] == PackageManager.PERMISSION_GRANTED)
                        granted.add(permissions[i]);
                    else if (grantResult[i] == PackageManager.PERMISSION_DENIED)
                        notGranted.add(permissions[i]);
                }
                // all permissions are granted callback
                if (granted.size() == permissions.length && notGranted.size() == 0) {
                    if (currentRequest.getPermissionListener() != null)
                        currentRequest.getPermissionListener().onAllGranted(true);
                } else {
                    // at now, one or more permissions are not granted
                    if (currentRequest.getPermissionListener() != null)
                        currentRequest.getPermissionListener().onAllNotGranted(granted, notGranted);
                    // In this branch the dialog is attempted even when the request has no
                    // listener; in the empty-result branch below it is attempted only when there
                    // is a listener.
                    showDialog();
                }
            }
        } else {
            // at now, one or more permissions are not granted
            if (requestCode == PERMISSION_RC) {
                if (currentRequest.getPermissionListener() != null) {
                    currentRequest.getPermissionListener().onAllNotGranted(null, null);
                    showDialog();
                }
            }
        }
    }

    /**
     * While the request wants it, explains it with its body and offers this app's settings page or
     * "not now".
     */
    private static void showDialog() {
        MainActivity activity = MainActivity.activity;
        // Copied into locals so the dialog keeps the activity and request it was built for, even
        // if a later request replaces currentRequest.
        PermissionRequest request = currentRequest;
        if (activity == null || !request.isShouldShow()) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            // Stays true from the time the dialog is shown until it is dismissed by either button
            // or by cancelling.
            permissionDialogIsActive = true;
            new AlertDialog.Builder(activity)
                    .setMessage(request.getBody())
                    .setPositiveButton("Ayarlar", (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton("İndi yox", (dialog, which) -> {
                        if (request.getPermissionListener() != null)
                            request.getPermissionListener().onDialogNotNow();
                    })
                    .setOnDismissListener(dialog -> permissionDialogIsActive = false)
                    .show();
        });
    }
}
