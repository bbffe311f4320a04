/*
 * Drives PermissionManager through a started MainActivity. Each test submits requests whose
 * listener writes every callback as text into heard. It then answers the system prompt with
 * Driver.answerPermissions and checks the recorded calls, the permissions asked and any alert
 * dialog. The static hasRequested flag is cleared before each test so a request left pending by an
 * earlier test cannot block the new ones.
 */
package com.cydavio.twelfy;

import static com.cydavio.twelfy.Driver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cydavio.twelfy.app.PermissionListener;
import com.cydavio.twelfy.app.PermissionManager;
import com.cydavio.twelfy.app.PermissionRequest;
import com.cydavio.twelfy.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** PermissionManager's request, result and dialog, as a caller uses them. */
@RunWith(HostRunner.class)
@Config(shadows = PageShadow.class)
public class PermissionManagerTest {
    /**
     * Callbacks in arrival order, such as "granted true" or "not granted [..] [..]".
     */
    private final List<String> heard = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void newProcess() {
        PermissionManager.hasRequested = false;
        activity = Driver.startMain(new Intent()).get();
    }

    /**
     * Builds the request, gives it an HTML body for the dialog and a recording listener, and
     * submits it at once. The request is returned so a test can still change it before the answer
     * arrives.
     */
    private PermissionRequest request(String... permissions) {
        PermissionRequest request = new PermissionRequest();
        for (String permission : permissions) {
            request.addPermission(permission);
        }
        // The bold markup is rendered, so the dialog's message text reads "Kamera lazımdır"
        // without tags.
        request.setBody("<b>Kamera</b> lazımdır");
        request.setPermissionListener(new PermissionListener() {
            public void onAllGranted(boolean fromDialog) { heard.add("granted " + fromDialog); }
            public void onAllNotGranted(List<String> granted, List<String> notGranted) { heard.add("not granted " + granted + " " + notGranted); }
            public void onDialogNotNow() { heard.add("not now"); }
        });
        PermissionManager.request(request);
        return request;
    }

    @Test
    public void grantedAtOnceOrAfterTheSystemRequest() {
        // A permission already held is reported at once, with the flag false, and no system prompt
        // is raised.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        request(Manifest.permission.CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // A request while one is pending is dropped.
        request(Manifest.permission.READ_CONTACTS);
        // Only the two permissions of the pending request were asked. The READ_CONTACTS request
        // left no prompt and gets no callback.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        Driver.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The flag is false for the grant given at once and true for the one that followed the
        // system prompt.
        assertEquals(List.of("granted false", "granted true"), heard);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDenialShowsTheDialogWhoseButtonsOpenSettingsOrSayNotNow() {
        request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // A mixed answer splits the lists: RECORD_AUDIO granted, CAMERA not. The explanation
        // dialog follows.
        Driver.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("not granted [android.permission.RECORD_AUDIO] [android.permission.CAMERA]"), heard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kamera lazımdır", shadowOf(dialog).getMessage().toString());
        // The negative button's callback only reaches the listener after the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("not now", heard.get(1));

        // Once the first request has been answered, a new one is accepted.
        request(Manifest.permission.CAMERA);
        Driver.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens this app's details page in system settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.cydavio.twelfy", settings.getDataString());
    }

    @Test
    public void noDialogWhenNotWantedAndOtherOrEmptyResults() {
        PermissionRequest request = request(Manifest.permission.CAMERA);
        // Turning the dialog off after submitting still counts, because the request is read when
        // the results arrive.
        request.setShouldShow(false);
        Driver.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        request(Manifest.permission.CAMERA);
        // A result with request code -1 is not taken as this request's answer, so no callback is
        // heard.
        activity.onRequestPermissionsResult(-1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, heard.size());
        // Empty results: the request was interrupted.
        Driver.answerPermissions(activity);
        assertEquals("not granted null null", heard.get(1));
    }
}
