/*
 * Drives the DownloadContents activity under Robolectric through installing one content package.
 * On the Android 9 path, the test plays DownloadManager: it writes the file itself and broadcasts
 * completion. On the Android 10 path, it plays the document picker through PickerProvider. Each
 * test fills the shared PelrolixConfig singleton as the list screen would, starts the activity and
 * then checks three things: the files unpacked under the install folder, the saved preferences and
 * the CustomFragment start. Failure cases check the toast and that nothing is started or written.
 * Join tests add a local SelfGuideService, put its address in the prefix URL and check the members
 * it records.
 */
package net.pelrolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import insedu.apiclass.PelrolixConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pelrolix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.SelfGuideService;

@RunWith(RobolectricTestRunner.class)
public class DownloadContentsTest {
    /**
     * Taken before any test changes it; SDK_INT is a static field, so a version forced in one test
     * would stay for the next unless restore puts it back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PelrolixConfig config = PelrolixConfig.instance();
    private PelrolixConfig.GlobalEC edu;
    private File downloads;
    private SelfGuideService service;

    @Before
    public void fillConfigAsTheListScreen() {
        // PelrolixConfig lives for the whole process, so lists left by an earlier test are emptied
        // here; otherwise index 0 could point at another test's course.
        config.getGlobalEC().clear();
        config.getShortestPath().clear();
        config.getCourseCustomYnLocal().clear();
        config.getCourseCustomSequenceLocal().clear();
        edu = new PelrolixConfig.GlobalEC();
        edu.g_edu_code = "E001";
        edu.g_edu_name = "Jeju Walk";
        edu.g_file_address = "http://127.0.0.1/contents/jeju_walk.zip";
        edu.g_file_version = "3";
        edu.g_edu_th_type = "1";
        config.getGlobalEC().add(edu);
        // Points the activity at the single course added above.
        config.getGlobalCP().g_EduListIndex = 0;
        config.getGlobalUC().g_session_code = "S100";
        config.getGlobalUC().g_org_code = "O1";
        config.getGlobalUC().g_party_code = "P1";
        config.getGlobalUC().g_user_org_code = "U1";
        // one shared storage, as on a device: its Downloads folder is where DownloadManager saves
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Makes the external storage root the parent of Downloads, so the activity and the test
        // see the same Downloads folder.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    }

    @After
    public void restore() {
        // Puts back the SDK level that downloadOnAndroid9 or another test forced.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Builds an in-memory zip from name, content pairs; zip("a", "x", "b", "y") gives two entries.
     * An odd count of arguments throws at i + 1.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private File installDir() {
        // Made from the course code E001 and the file version 3 set in the setup.
        return new File(app.getFilesDir(), "insedu/war_contents/E001/3");
    }

    private DownloadContents start(String groupCode) {
        // group_code is the join code; null means no group is joined after the install.
        Intent intent = new Intent(app, DownloadContents.class).putExtra("group_code", groupCode);
        return Robolectric.buildActivity(DownloadContents.class, intent).setup().get();
    }

    /** Android 9: warning dialog, permission, the download that the host completes with the given file. */
    private DownloadContents downloadOnAndroid9(byte[] file, String groupCode) throws IOException {
        // Forcing API 28 makes checkOsVersionForSaf false, so the activity takes the warning,
        // permission and download route instead of the picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        DownloadContents activity = start(groupCode);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handler's posted work so the permission request is made before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Clears the activities started so far, so awaitNextActivity sees only what starts after
        // the download.
        shadowOf(app).clearNextStartedActivities();
        // Request code 1 is passed, as the activity asks for; the grant above comes first so a
        // permission check inside the callback also passes.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});

        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor enqueued = downloadManager.query(new DownloadManager.Query());
        // Exactly one request must be queued; its id is used below to match the completion
        // broadcast.
        assertEquals(1, enqueued.getCount());
        enqueued.moveToFirst();
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        assertEquals(Uri.parse(edu.g_file_address), shadowOf(shadowOf(downloadManager).getRequest(id)).getUri());
        File saved = new File(shadowOf(shadowOf(downloadManager).getRequest(id)).getDestination().getPath());
        // The file name is the last path segment of g_file_address, saved in the shared Downloads
        // folder.
        assertEquals(new File(downloads, "jeju_walk.zip"), saved);
        // The test stands in for the download itself: it writes the bytes where the request
        // points, then sends the completion broadcast for that id.
        Files.write(saved.toPath(), file);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return activity;
    }

    /** The activity that the given one starts, or null when it finishes first. */
    private Intent awaitNextActivity(Activity activity) throws InterruptedException {
        // Stops on the first started activity or on finishing; after ten seconds with neither,
        // getNextStartedActivity gives null.
        MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** The document picker, played by the test: the user picks the named file from Downloads. */
    private void pick(DownloadContents activity, String name) {
        // The activity must have asked for a document with ACTION_OPEN_DOCUMENT for a result; if
        // it did not, the picker intent is missing or the action check fails.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(app).clearNextStartedActivities();
        Uri picked = new Uri.Builder().scheme("content").authority(PickerProvider.AUTHORITY).appendPath(name).build();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Serves the picked file: query reports its name as the only DISPLAY_NAME row, and openFile
     * opens it read-only from Downloads; the write methods change nothing.
     */
    public static class PickerProvider extends ContentProvider {
        static final String AUTHORITY = "net.pelrolix.test.picker";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name is the last URI segment, so the activity sees the same name that
            // pick was given.
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void assertInstalled(Intent next) throws IOException {
        assertNotNull(next);
        // Install success means CustomFragment is started with the course's list index.
        assertEquals(CustomFragment.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("edu_list_index", -1));
        assertEquals("welcome", new String(Files.readAllBytes(new File(installDir(), "tour/intro.txt").toPath()), "UTF-8"));
        assertEquals("1,2", new String(Files.readAllBytes(new File(installDir(), "tour/course.txt").toPath()), "UTF-8"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The version string "3" is stored as an int under the course code; -1 would mean nothing
        // was saved.
        assertEquals(3, preferences.getInt("E001", -1));
        // The language saved must match the current locale; "No" is only the default when the key
        // is missing.
        assertEquals(app.getResources().getConfiguration().locale.getLanguage(),
                preferences.getString("E001_Current_Language", "No"));
    }

    @Test
    public void installsDownloadedPackageOnAndroid9() throws Exception {
        DownloadContents activity = downloadOnAndroid9(zip("tour/intro.txt", "welcome", "tour/course.txt", "1,2"), null);
        assertInstalled(awaitNextActivity(activity));
        // The downloaded zip is removed from Downloads once it is installed.
        assertFalse(new File(downloads, "jeju_walk.zip").exists());
    }

    @Test
    public void cancelOrDeniedPermissionFinishesWithoutDownload() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        DownloadContents cancelled = start(null);
        // The negative button on the first dialog ends the activity before any permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        DownloadContents denied = start(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        denied.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // After a denial, no request may reach DownloadManager.
        assertEquals(0, downloadManager.query(new DownloadManager.Query()).getCount());
    }

    @Test
    public void brokenPackageShowsInstallFailure() throws Exception {
        DownloadContents activity = downloadOnAndroid9("not a zip".getBytes("UTF-8"), null);
        // A file that is not a zip starts nothing and ends the activity with the war_42 toast.
        assertNull(awaitNextActivity(activity));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.war_42), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entryOutsideTargetFolderIsRefused() throws Exception {
        // "../x" would resolve to the E001 folder, one level above the install folder; the whole
        // package is refused with war_42.
        DownloadContents activity = downloadOnAndroid9(zip("../x", "outside", "tour/intro.txt", "welcome"), null);
        assertNull(awaitNextActivity(activity));
        assertEquals(app.getString(R.string.war_42), ShadowToast.getTextOfLatestToast());
        // Checks that the entry was never written outside the install folder.
        assertFalse(new File(installDir().getParentFile(), "x").exists());
    }

    @Test
    public void installsPickedPackageOnAndroid10() throws Exception {
        // Registers the provider so the content URI from pick resolves. This test leaves SDK_INT
        // at the runner's own level, so the picker path is taken.
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        byte[] content = zip("tour/intro.txt", "welcome", "tour/course.txt", "1,2");
        // Named as the activity expects: course name, "_v", version, ".ins". The v2 copy is there
        // to be picked by mistake.
        Files.write(new File(downloads, "Jeju Walk_v3.ins").toPath(), content);
        Files.write(new File(downloads, "Jeju Walk_v2.ins").toPath(), content);
        DownloadContents activity = start(null);

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the file the user should pick, built from g_edu_name and
        // g_file_version.
        assertEquals(app.getString(R.string.war_166, "Jeju Walk_v3.ins"), shadowOf(choice).getMessage());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(activity, "Jeju Walk_v2.ins");
        // Picking the wrong version shows war_167 and asks again with a new dialog, not the same
        // one.
        assertEquals(app.getString(R.string.war_167), ShadowToast.getTextOfLatestToast());

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(choice, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(activity, "Jeju Walk_v3.ins");
        assertInstalled(awaitNextActivity(activity));
        // The picked file's copy in the app's files folder is gone after the install.
        assertFalse(new File(app.getFilesDir(), "Jeju Walk_v3.ins").exists());
    }

    private void startService() throws IOException {
        // The service takes port 0 and reports its port through port(). It gets the same AES key
        // as the app and knows one group, JOIN7, for course E001.
        service = new SelfGuideService(0, app.getString(R.string.aes_key), "E001:JOIN7").start();
        // The trailing "/" matches the rule that the prefix URL ends with a slash.
        config.setPrefixURL("http://127.0.0.1:" + service.port() + "/");
        // The course order that should be sent with the join and kept locally.
        config.getShortestPath().addAll(Arrays.asList(3, 1, 2));
    }

    @Test
    public void joinsGuideGroupAfterInstall() throws Exception {
        startService();
        DownloadContents activity = downloadOnAndroid9(zip("tour/intro.txt", "welcome", "tour/course.txt", "1,2"), "JOIN7");
        assertInstalled(awaitNextActivity(activity));
        assertEquals(1, service.members.size());
        assertEquals("S100", service.members.get(0).get("session"));
        // The shortest path 3, 1, 2 is sent joined with commas.
        assertEquals("3,1,2", service.members.get(0).get("course_custom_sequence"));
        assertEquals("Y", edu.g_course_custom_yn);
        // After the join, element 0 of the local sequences holds the same order, and the course is
        // flagged "Y".
        assertEquals(Arrays.asList(3, 1, 2), config.getCourseCustomSequenceLocal().get(0));
    }

    @Test
    public void unknownJoinCodeIsRefused() throws Exception {
        startService();
        DownloadContents activity = downloadOnAndroid9(zip("tour/intro.txt", "welcome"), "NOPE");
        // Waits for the war_15 toast, since the failed join is reported after the server answers.
        MainLooper.runUntil(() -> app.getString(R.string.war_15).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.war_15), ShadowToast.getTextOfLatestToast());
        // An unknown code stops the flow before CustomFragment starts, even though the package
        // itself is valid.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(service.members.isEmpty());
    }
}
