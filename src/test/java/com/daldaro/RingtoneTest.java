/*
 * Drives the Audio103782 context menu to make tracks the ringtone, notification sound or alarm
 * sound, then reads Settings.System and the MediaStore to see the result. Before launch, the setup
 * mounts external storage, allows writing settings and grants storage write. Each test therefore
 * starts where a request succeeds and takes away one condition. The permission tests feed back the
 * activity result or permission result the screen waits for, then check that the pending request
 * was carried out.
 */
package com.daldaro;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A track as ringtone, notification sound or alarm sound, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio103782 screen;

    @Before
    public void launch() throws Exception {
        // Set before launch so the screen starts with mounted storage; refusals unmounts it on
        // purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch().get();
    }

    /** The user allows or forbids the app to write system settings. */
    private void setCanWrite(boolean allowed) {
        // The ability to write system settings is modelled as the WRITE_SETTINGS app-op for this
        // process uid and package. MODE_ERRORED stands for forbidden.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Only used for items the menu holds, because Host.contextItem returns null for an absent item
     * (see refusals), and that null would be passed straight on.
     */
    private void choose(int row, int titleId) {
        screen.onContextItemSelected(Host.contextItem(screen, row, titleId));
        host.settle();
    }

    /**
     * Gives null for a setting that was never written, which the refusal checks rely on.
     */
    private String system(String name) {
        return Settings.System.getString(screen.getContentResolver(), name);
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws Exception {
        // Ringtone and notification sound come from row 0 and the alarm from row 1, so two
        // different tracks are copied out.
        choose(0, R.string.audio_context_menu_ringtone);
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertTrue(system(Settings.System.RINGTONE).startsWith("content://media/"));
        assertTrue(system(Settings.System.NOTIFICATION_SOUND).startsWith("content://media/"));
        assertTrue(system(Settings.System.ALARM_ALERT).startsWith("content://media/"));
        assertStoredIn(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES);
        assertStoredIn(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS);
        assertStoredIn(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS);
    }

    /** The default sound's MediaStore entry lies in the public folder and holds the whole track. */
    private void assertStoredIn(String setting, String folder) throws Exception {
        Uri sound = Uri.parse(system(setting));
        try (Cursor c = screen.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(folder + "/", c.getString(0));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(sound)) {
            // If nothing is available up front, the expected count is compared with 0 and the
            // check fails instead of reading an empty stream.
            assertEquals(16044, in.available() > 0 ? readAll(in) : 0);
        }
    }

    /**
     * Adds up read counts in 4096-byte chunks until read returns -1 or 0. The bytes themselves are
     * thrown away, so a fresh buffer each pass is harmless.
     */
    private static int readAll(InputStream in) throws Exception {
        int total = 0;
        for (int n; (n = in.read(new byte[4096])) > 0; ) total += n;
        return total;
    }

    @Test
    public void writeSettingsPermissionIsAskedForThenTheRequestRetried() {
        // With writing forbidden, choosing Ringtone shows an AlertDialog first instead of setting
        // anything.
        setCanWrite(false);
        choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button must start the system write-settings screen for a result, not as a
        // plain activity.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        // Result code 0 with no data still leads to the ringtone being set. The retry depends on
        // the ability granted just before, not on the result code.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.settle();
        assertNotNull(system(Settings.System.RINGTONE));
    }

    @Test
    public void storagePermissionIsRequestedThenServed() {
        // Storage write is denied here, though the setup granted it, so the choice must raise a
        // permission request.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Request code 3 must match what the screen checks in onRequestPermissionsResult, or the
        // pending alarm request is never served.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(system(Settings.System.ALARM_ALERT));
    }

    @Test
    public void refusals() {
        // Row 3 is the live stream, which is refused with a toast.
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the setting unwritten, so it is still null.
        assertNull(system(Settings.System.NOTIFICATION_SOUND));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone radio, the ringtone item disappears from the menu, but the notification
        // sound still works.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Host.contextItem(screen, 0, R.string.audio_context_menu_ringtone));
        choose(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(system(Settings.System.NOTIFICATION_SOUND));
    }
}
