/*
 * Downloads one content archive chosen by the global edu list index and extracts it into
 * app-private storage under <edu_code>/<file_version>. It then records the installed version and
 * UI language in default shared preferences and either opens CustomFragment or first joins a group
 * through a server call. PelrolixConfig.checkOsVersionForSaf() picks the path: when false,
 * DownloadManager saves into public Downloads and its completion broadcast starts unzipContents;
 * when true, the user re-selects the file through the document picker and fileAccessForAndroidQ
 * copies it into getFilesDir() and extracts it. Worker threads report back only through the
 * hanUnzip and handlerWar handlers, which run the dialogs, preference writes and navigation.
 * Fields such as contentsIndex, zipFileName, latestId and the progress dialogs are shared by these
 * callbacks, so onCreate must fill them before any button can fire.
 */
package net.pelrolix.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import insedu.apiclass.PelrolixConfig;
import insedu.parserjson.ParserJson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.pelrolix.R;
import net.pelrolix.util.CLog;
import net.pelrolix.util.PelrolixUtil;

import org.apache.http.Header;

public class DownloadContents extends Activity {
	/**
	 * Path relative to getFilesDir() under which each content is extracted as
	 * <edu_code>/<file_version>; onCreate wipes the whole <edu_code> folder before a new download.
	 */
	public static final String	DOWNLOAD_SAVE_PATH = "insedu/war_contents";
	/**
	 * MAX_PROGRESS is the scale of the download dialog, which han fills with a 0–100 percentage;
	 * the UNZIP_* values are the message codes handled by hanUnzip.
	 */
	private static final int	MAX_PROGRESS = 100, UNZIP_COMPLETE = 1, UNZIP_FAIL = 2, UNZIP_SAF = 3;
	/**
	 * Ties the ACTION_OPEN_DOCUMENT request sent from hanUnzip to the matching branch in
	 * onActivityResult.
	 */
	private static final int		READ_REQUEST_CODE = 42;

	private String	urlStr, zipFileName, externalDirPath;
	/**
	 * isExit keeps the han polling loop re-posting itself; memoryIsEnough makes the free-space
	 * check pass only once per download.
	 */
	private boolean isExit, memoryIsEnough = false;
	private ProgressDialog 		mProgressDialog, mProgressDialogUnzip;
	/**
	 * Id returned by DownloadManager.enqueue; -1 means nothing is queued, which the cancel button
	 * checks before calling remove.
	 */
	private long                latestId = -1;
	private int                 contentsIndex;
	private String		        groupCode;
	private DownloadManager.Query query;
	private DownloadManager		downloadManager;
	/**
	 * Document picked by the user, kept here so handlerWar message 7 can pass it to
	 * fileAccessForAndroidQ.
	 */
	private Uri uriUnzip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_contents);
		// Portrait is locked on every SDK level except exactly Build.VERSION_CODES.O, where the
		// orientation is left unset.
		if( Build.VERSION.SDK_INT != Build.VERSION_CODES.O ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The selected content comes from shared global state, so contentsIndex must stay valid
		// for getGlobalEC() for the whole life of this activity.
		contentsIndex = PelrolixConfig.instance().getGlobalCP().g_EduListIndex;
		urlStr = PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_file_address;

		if (!PelrolixConfig.instance().checkOsVersionForSaf()) {
			// Takes everything after the last '/', e.g. ".../data/map01.zip" gives "map01.zip"; a
			// URL with no '/' yields the whole string.
			zipFileName = urlStr.substring(urlStr.lastIndexOf('/') + 1,urlStr.length());
		} else {
			// The name is built from content metadata instead of the URL, e.g. name "Tour?" and
			// version "3" give "Tour?_v3.ins".
			zipFileName = PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_name + "_v"
					+ PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_file_version + ".ins";
			// Strips every '?' from the name, so "Tour?_v3.ins" becomes "Tour_v3.ins"; the same
			// string is later compared with the display name of the picked document.
			zipFileName = zipFileName.replaceAll("[?]", "");
		}

		// Deletes every previously extracted version of this content before anything is
		// downloaded, so a failed run leaves no old copy behind.
		removeDir(this.getApplicationContext().getFilesDir() + "/" + DOWNLOAD_SAVE_PATH + "/" + PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_code);

		SharedPreferences		preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		String			 		eduCode = PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_code;
		// Marks the content as not installed (-1, language "No") until hanUnzip writes the real
		// version and locale after a successful extraction.
		editor.putInt(eduCode, -1);
		editor.putString(eduCode + "_Current_Language", "No");
		editor.commit();

		// A null group code means no group join is needed; hanUnzip branches on it once extraction
		// is done.
		groupCode = getIntent().getStringExtra("group_code");

		if( !PelrolixConfig.instance().checkOsVersionForSaf() ) {
			registerBroadcastDM();
			showWarningDialog();
		}
		else {
			// If an archive with the expected name is already in public Downloads, the download is
			// skipped and the user is sent straight to the picker; otherwise the DownloadManager
			// path is used.
			String compressFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + zipFileName;
			File   compressFile = new File(compressFilePath);
			if (compressFile.exists()) {
				showDownloadChoiceDialog();
			}
			else {
				registerBroadcastDM();
				showWarningDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses both dialogs so they don't outlive the activity, then drops the completion
		// receiver.
		super.onDestroy();
		if( mProgressDialog != null )
			mProgressDialog.dismiss();
		if( mProgressDialogUnzip != null ) {
			mProgressDialogUnzip.dismiss();
		}

		// unregisterBroadcastDM swallows the exception thrown when the receiver was never
		// registered, as happens on the path through showDownloadChoiceDialog.
		unregisterBroadcastDM();
	}

	/**
	 * Non-cancelable prompt naming the expected archive; its only button posts UNZIP_SAF, which
	 * makes hanUnzip launch the document picker.
	 */
	private void showDownloadChoiceDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder( DownloadContents.this );
		dialog.setIcon( R.drawable.inslogo100 );
		dialog.setTitle( R.string.war_9 );
		dialog.setMessage( getString(R.string.war_166, zipFileName) )
				.setCancelable( false )
				.setPositiveButton( R.string.log_op3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
							hanUnzip.sendEmptyMessage( UNZIP_SAF );
					}
				});

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );

		CLog.d("ijk_saf", "onActivityResult - READ_REQUEST_CODE");
		// Results with other request codes are ignored; a canceled picker ends the activity.
		if ( requestCode == READ_REQUEST_CODE ) {
			if( resultCode == Activity.RESULT_OK ) {
				if( data != null ) {
					uriUnzip = data.getData();
					CLog.d("ijk_saf", "uri is " + uriUnzip.toString());

					int nameIndex = 0;
					// Reads the picked document's display name from the first row of the content
					// resolver query.
					Cursor cursor = getContentResolver().query( uriUnzip, null, null, null, null );
					nameIndex = cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME );
					cursor.moveToFirst();
					String getFileName = cursor.getString(nameIndex);

					// Only a document whose display name equals zipFileName exactly is accepted;
					// any other name shows an error toast and reopens the choice dialog so the
					// user can pick again.
					if( getFileName.equals(zipFileName) ) {
						mProgressDialogUnzip = new ProgressDialog( this );
						mProgressDialogUnzip.setTitle( R.string.war_12 );
						mProgressDialogUnzip.setProgressStyle( ProgressDialog.STYLE_SPINNER );
						mProgressDialogUnzip.setMessage( getString(R.string.war_13) );
						mProgressDialogUnzip.setCanceledOnTouchOutside(false);
						mProgressDialogUnzip.setCancelable( false );
						mProgressDialogUnzip.show();
 
						// The spinner blocks the UI while message 7 on handlerWar runs
						// fileAccessForAndroidQ with the saved uriUnzip.
						handlerWar.sendEmptyMessage( 7 );
					}
					else {
						// 현재 선택한 파일(이름)이 잘못됨, 에러 출력
						Toast.makeText( getApplicationContext(), R.string.war_167, Toast.LENGTH_SHORT ).show();
						showDownloadChoiceDialog();
					}
				}
				else {
					// 지정한게 없는경우 에러 출력
					Toast.makeText( getApplicationContext(), R.string.war_168, Toast.LENGTH_SHORT ).show();
					// With no data in an OK result there is nothing to extract, so the activity
					// closes.
					finish();
				}
			}
			else if( resultCode == Activity.RESULT_CANCELED ) {
				finish();
			}
		}
	}

	/**
	 * Runs on a new thread: it copies the picked document into getFilesDir() under its display
	 * name, extracts it to <edu_code>/<file_version>, and posts UNZIP_COMPLETE to hanUnzip on
	 * success. If unzip throws, it only logs and sends nothing to hanUnzip.
	 */
	private void fileAccessForAndroidQ(Uri getUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
		try {
			CLog.d("ijk_saf", "fileAccessForAndroidQ start");
			// Opens the document read-only through the content resolver; the copy is made because
			// unzip takes a plain file path.
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(getUri, "r", null);
			FileInputStream reader = new FileInputStream(pfd.getFileDescriptor());

			String fileName = null;
			int nameIndex = 0;
			Cursor cursor = getContentResolver().query(getUri, null, null, null, null);
			nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			cursor.moveToFirst();
			fileName = cursor.getString(nameIndex);
			CLog.d("ijk_saf", "fileAccessForAndroidQ fileName " + fileName);

			File file = new File(getFilesDir(), fileName);

			// Copies the whole stream into the internal file; internalPath built below points to
			// the same file.
			IOUtils.copyStream(reader, new FileOutputStream(file));

			String internalPath = getApplicationContext().getFilesDir() + "/" + fileName;

			File filea = new File(internalPath);
			if (filea.exists()) {
				CLog.d("ijk_saf", "fileAccessForAndroidQ internal is ok");
			} else {
				CLog.d("ijk_saf", "fileAccessForAndroidQ internal is not ok");
			}

			// Same target layout as unzipContents, so both paths install to an identical folder.
			String extractPath = getApplicationContext().getFilesDir() + "/" + DOWNLOAD_SAVE_PATH + "/" +
					PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_code + "/" +
					PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_file_version;

			try {
				unzip(internalPath, extractPath);
				CLog.d("ijk_saf", "unzipLocation success end");
				// The completion message is posted before the temporary copy is deleted, so
				// hanUnzip may start navigating while cleanup is still running.
				hanUnzip.sendEmptyMessage(UNZIP_COMPLETE);
			}
			catch (Exception e) {
				CLog.d("ijk_saf", "wow");
				e.printStackTrace();
			}

			// 이제 extractPath 폴더안에 추출이 잘 되었는지를 검사한다.
			filea = new File(extractPath);
			// The copied archive is deleted only when the extraction folder exists; removeDir also
			// works on a single file because listFiles returns null for it.
			if (filea.exists()) {
				CLog.d("ijk_saf", "final internal is ok");
				removeDir(internalPath);
			} else {
				CLog.d("ijk_saf", "final internal is not");
			}
		} catch (Exception e) {
			CLog.d("ijk_saf", "nal internal is error : " + e.getMessage() );
		}
			}
		}).start();
	}

	private void unregisterBroadcastDM() {
		// Any exception from unregisterReceiver, such as for a receiver that was never registered,
		// is ignored.
		try {
			if( completeReceiver != null ) {
				unregisterReceiver( completeReceiver );
			}
		}
		catch( Exception e ) {

		}
	}

	/**
	 * Listens for every DownloadManager completion broadcast; the SAF branch of the receiver
	 * filters by latestId, the other branch does not.
	 */
	private void registerBroadcastDM() {
		IntentFilter filter = new IntentFilter();
		filter.addAction( DownloadManager.ACTION_DOWNLOAD_COMPLETE );
		registerReceiver( completeReceiver, filter );
	}

	/**
	 * Runs on download completion: it stops the han polling loop and closes the progress dialog.
	 * Without SAF it shows a spinner and extracts straight away; with SAF it checks the status of
	 * the download and, on success, asks the user to pick the file.
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Clearing isExit makes the next han tick stop re-posting itself.
			isExit 			  = false;
			memoryIsEnough 	  = false;
			if( mProgressDialog != null )
				mProgressDialog.dismiss();

			if( !PelrolixConfig.instance().checkOsVersionForSaf() ) {
				mProgressDialogUnzip = new ProgressDialog( context );
				mProgressDialogUnzip.setTitle( R.string.war_12 );
				mProgressDialogUnzip.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				mProgressDialogUnzip.setMessage( getString(R.string.war_13) );
				mProgressDialogUnzip.setCanceledOnTouchOutside(false);
				mProgressDialogUnzip.setCancelable( false );
				mProgressDialogUnzip.show();

				unzipContents();
			}
			else {
				// Broadcasts for other downloads carry a different id and are ignored here.
				long referenceId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
				if( latestId == referenceId ) {
					DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
					myDownloadQuery.setFilterById( referenceId );

					Cursor cursor = downloadManager.query( myDownloadQuery );
					CLog.d("ijk_saf", "completeReceiver cursor COUNT is " + cursor.getCount());
					// Only the first row matters, since the query is filtered by a single id;
					// paused and failed statuses are logged and nothing else happens.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
						cursor.close();

						switch (status) {
							case DownloadManager.STATUS_PAUSED:
								CLog.d("ijk_saf", "completeReceiver receive 중지");
								break;
							case DownloadManager.STATUS_SUCCESSFUL:
								CLog.d("ijk_saf", "completeReceiver receive 완료");
								// On success the user must still pick the file through the
								// document picker before extraction can start.
								showDownloadChoiceDialog();
								break;
							case DownloadManager.STATUS_FAILED:
								CLog.d("ijk_saf", "completeReceiver receive 취소");
								break;
						}
					}
				}
			}
		}
	};

	/**
	 * Asks for external storage write permission on API 23 and above, showing an explanation first
	 * when the system says a rationale is due; the request code 1 must match
	 * onRequestPermissionsResult. If the permission is already granted, the download starts at
	 * once.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void checkVerifyPermission() {
		if( checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if( shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				CLog.d("ijk_war", "deny was true");
				showPermissionRequestDialog();
			}
			else {
				CLog.d("ijk_war", "deny was false");
				requestPermissions( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );
			}
		}
		else  startDownload();
	}

	/**
	 * Explanation dialog whose only button repeats the permission request, so the user can't
	 * dismiss it without being asked.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void showPermissionRequestDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder( DownloadContents.this );
		dialog.setIcon( R.drawable.inslogo100 );
		dialog.setTitle( R.string.com_03 );
		dialog.setMessage( R.string.war_95 )
				.setCancelable( false )
				.setPositiveButton( R.string.log_op3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						requestPermissions( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );
					}
				});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// Each entry in grantResults is handled on its own: a granted one starts the download and
		// a denied one finishes the activity.
		if( requestCode == 1 ) {
			if( grantResults.length > 0 ) {
				for( int i = 0 ; i < grantResults.length ; i++ ) {
					CLog.d("ijk_war", "grantResults[" + i + "] is " + grantResults[i]);
					if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
						startDownload();
					else finish();
				}
			}
		}
	}

	/**
	 * Shows a horizontal progress dialog, enqueues the URL with DownloadManager into public
	 * Downloads, and starts the one-second han polling loop that drives the dialog and checks free
	 * space.
	 */
	private void startDownload() {

		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setTitle( R.string.war_9 );
		mProgressDialog.setIcon( R.drawable.inslogo100 );
		mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		mProgressDialog.setMax( MAX_PROGRESS );
		mProgressDialog.setMessage( getString(R.string.war_11) );
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable( false );
		// Cancel removes the queued download only when one was enqueued (latestId not -1), then
		// closes the activity.
		mProgressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getText( R.string.submit_op8 ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if( downloadManager != null ) {
					if( latestId != -1 ) {
						downloadManager.remove( latestId );
						isExit = false;
						memoryIsEnough = false;
					}
				}
				finish();
			}
		});
		mProgressDialog.show();

		downloadManager = (DownloadManager) getSystemService( Context.DOWNLOAD_SERVICE );
		Uri     			    uriDownload = Uri.parse( urlStr );
		List<String>  segments = uriDownload.getPathSegments();
		DownloadManager.Request request = new DownloadManager.Request( uriDownload );
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN );
		// externalDirPath is first set here and later read by unzipContents to rebuild the archive
		// path.
		externalDirPath = Environment.DIRECTORY_DOWNLOADS;
		// Without SAF the file is saved under the URL's last path segment, the name unzipContents
		// expects through zipFileName; with SAF it is saved as zipFileName so onCreate and the
		// picker check can find it.
		if( !PelrolixConfig.instance().checkOsVersionForSaf() ) {
			request.setDestinationInExternalPublicDir(externalDirPath, segments.get(segments.size() - 1));
		}
		else {
			request.setDestinationInExternalPublicDir(externalDirPath, zipFileName);
		}

		// Creates the public Downloads directory in case it doesn't exist yet.
		File legacyExternalDir = Environment.getExternalStoragePublicDirectory( externalDirPath );
		legacyExternalDir.mkdirs();

		latestId = downloadManager.enqueue( request );
		query = new DownloadManager.Query();
		query.setFilterById( latestId );
		// Only running downloads match, so once the download leaves the running state han's cursor
		// is empty and the dialog stops updating.
		query.setFilterByStatus( DownloadManager.STATUS_RUNNING );

		// The first poll runs one second later on the main thread, after isExit has been set
		// below.
		han.sendEmptyMessageDelayed(0, 1000);
		isExit = true;
	}

	/**
	 * Non-cancelable confirmation before downloading; Yes goes through the permission check on API
	 * 23 and above, No closes the activity.
	 */
	private void showWarningDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder( DownloadContents.this );
		dialog.setIcon( R.drawable.inslogo100 );
		dialog.setTitle( R.string.war_9 );
		dialog.setMessage( R.string.war_10 )
				.setCancelable( false )
				.setPositiveButton( R.string.log_op3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
							checkVerifyPermission();
						}
						else {
							startDownload();
						}
					}
				})
				.setNegativeButton( R.string.log_op5, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						finish();
					}
				});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * Polls DownloadManager once per second while isExit is true, updates the progress bar, and
	 * cancels the download when free internal space is too small.
	 */
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Cursor cursor = downloadManager.query( query );
			CLog.d("ijk_war", "cursor.getCount() is " + cursor.getCount());
			// An empty cursor, such as after the download left the running state, skips the update
			// but still honours isExit below.
			if( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				int colTotal   = cursor.getColumnIndex( DownloadManager.COLUMN_TOTAL_SIZE_BYTES );
				int totalSize  = cursor.getInt( colTotal );

				int colDown    = cursor.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR );
				int downLoadSize = cursor.getInt( colDown );
				cursor.close();

				// Percentage of bytes received so far, e.g. 25 of 200 bytes gives (int)12.5 = 12.
				int mPercent   = (int)((float)downLoadSize / totalSize * 100.0f);
				CLog.d("ijk_war", "total : " + totalSize + ", Down : " + downLoadSize + ", mPercent is " + mPercent);

				mProgressDialog.setProgress( mPercent );

				// The size checks wait until the server has reported a total size above zero.
				if( totalSize > 0 ) {
					// Reaching the total stops further polling.
					if( downLoadSize >= totalSize ) {
						isExit 			  = false;
						memoryIsEnough 	  = false;
					}

					if( !memoryIsEnough ) {
						long avlSize  = GetAvailableInternalMemorySize();
						// Needs room for the archive plus its extracted contents plus 10 MiB, e.g.
						// a 50 MiB download needs 110 MiB free.
						long needSize = totalSize + totalSize + 10 * 1024 * 1024;
						CLog.d("ijk_war", "availableMemory : " + avlSize + ", needMemory : " + needSize);
						if (avlSize > needSize) {
							memoryIsEnough = true;
						} else {
							// When space is short, the download is removed, a toast is shown, and
							// polling ends with the activity.
							downloadManager.remove( latestId );
							Toast.makeText( getApplicationContext(), R.string.war_56, Toast.LENGTH_SHORT ).show();
							isExit 			  = false;
							finish();
						}
					}
				}
			}

			if( isExit ) {
				han.sendEmptyMessageDelayed( 0, 1000 );
			}
		}
	};

	/**
	 * Free bytes on the data partition, which holds getFilesDir(), where unzip writes.
	 */
	private long GetAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs( path.getPath() );
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both operands are long, so the product doesn't overflow, e.g. 4096-byte blocks ×
		// 1,000,000 available blocks = 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	/**
	 * Extracts every entry of the zip at zipPath under location, reading the stream in 1 MiB
	 * chunks. It throws IOException when the archive has no entries or when an entry resolves
	 * outside location, and skips entries whose target file already exists.
	 */
	private void unzip(String zipPath, String location) throws IOException {
		int size;
		int BUFFER_LEN = 1024 * 1024;
		byte[] buffer  = new byte[BUFFER_LEN];

		// The canonical base has symlinks and ".." resolved, so the prefix check below compares
		// real paths.
		String canonicalBase = new File( location ).getCanonicalPath();
		FileInputStream fileInput = new FileInputStream( zipPath );
		ZipInputStream zipInput = new ZipInputStream( new BufferedInputStream( fileInput ) );
		// An archive with no first entry counts as a failure, which callers report as UNZIP_FAIL.
		ZipEntry ze = zipInput.getNextEntry();
		if( ze == null )
			throw new IOException();

		do {
			String entryName = ze.getName();
			File   destFile = new File( location + File.separator + entryName );
			String destPath = destFile.getCanonicalPath();
			// An entry such as "../x" resolves outside the base and aborts the whole extraction;
			// only the base itself or paths under base + separator pass.
			if( !destPath.equals( canonicalBase ) && !destPath.startsWith( canonicalBase + File.separator ) ) {
				zipInput.close();
				throw new IOException( "Zip entry outside of target directory: " + entryName );
			}
			// Existing files and folders are kept, not overwritten; onCreate clears the content
			// folder first so a fresh run starts empty.
			if( !destFile.exists() ) {
				if (ze.isDirectory()) {
					destFile.mkdirs();
				} else {
					// Parent folders are created on demand, since a file entry can come before its
					// directory entry or without one.
					String parentDirPath = destFile.getParent();
					if (parentDirPath != null) {
						File parentDir = new File(parentDirPath);
						if (!destFile.exists())
							parentDir.mkdirs();
					}

					FileOutputStream fout = new FileOutputStream( destFile );
					BufferedOutputStream bufout = new BufferedOutputStream( fout, BUFFER_LEN );
					// Reads until the current entry ends (-1), not until the end of the archive.
					while( (size = zipInput.read( buffer, 0, BUFFER_LEN ) ) != -1 )
						bufout.write( buffer, 0, size );
					bufout.flush();
					bufout.close();
				}
			}
			ze = zipInput.getNextEntry();
		} while( ze != null );

		zipInput.close();
	}

	/**
	 * On a new thread, extracts the archive that DownloadManager saved in public Downloads into
	 * <edu_code>/<file_version> and reports UNZIP_COMPLETE or UNZIP_FAIL to hanUnzip. If the
	 * archive file is missing, no message is sent.
	 */
	private void unzipContents() {
		new Thread(new Runnable() {
			@Override public void run() {
				String fileName, tmpVersion, baseDir, extractPath;
				fileName 	  = zipFileName;
				tmpVersion 	  = PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_file_version;
				// Rebuilt from externalDirPath set in startDownload and zipFileName from onCreate,
				// so it must match the destination name given to DownloadManager.
				String zipName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + externalDirPath + "/" + fileName;
				baseDir		  = getApplicationContext().getFilesDir() + "/" + DOWNLOAD_SAVE_PATH + "/" +
						PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_code;
				extractPath   = baseDir + "/" + tmpVersion;
				File f = new File( zipName );
				if( f.exists() ) {
					CLog.d("ijk_war", "unzipLocation start");
					try {
						unzip( zipName, extractPath );
						CLog.d("ijk_war", "unzipLocation success end");
						hanUnzip.sendEmptyMessage( UNZIP_COMPLETE );
					}
					catch( FileNotFoundException fe ) {
						CLog.d("ijk_war", "unzipLocation FileNotFoundException end");
						hanUnzip.sendEmptyMessage( UNZIP_FAIL );
						fe.printStackTrace();
					}
					catch( IOException ioe ) {
						CLog.d("ijk_war", "unzipLocation IOException end");
						hanUnzip.sendEmptyMessage( UNZIP_FAIL );
						ioe.printStackTrace();
					}
					finally {
						// The downloaded archive is deleted whether extraction succeeded or
						// failed.
						removeDir( zipName );
					}
				}
			}
		}).start();
	}

	/**
	 * Main-thread side of extraction: on success it stores the installed version and current
	 * locale and moves on; on failure it shows a toast and closes; UNZIP_SAF opens the system
	 * document picker.
	 */
	Handler hanUnzip = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == UNZIP_COMPLETE ) {
				// g_file_version must be a decimal integer here; Integer.parseInt throws
				// NumberFormatException otherwise.
				int tmpVersion = Integer.parseInt( PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_file_version );

				SharedPreferences		preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				SharedPreferences.Editor editor = preferences.edit();
				String			 		eduCode = PelrolixConfig.instance().getGlobalEC().get(contentsIndex).g_edu_code;
				editor.putInt(eduCode, tmpVersion);
				// The locale language, e.g. "en", is stored under "<eduCode>_Current_Language",
				// replacing the "No" written by onCreate.
				String currentLanguage = getResources().getConfiguration().locale.getLanguage();

				CLog.d("ijk_war", "UNZIP_COMPLETE!! eduCode is " + eduCode + "/version is " + tmpVersion);
				CLog.d("ijk_war", "UNZIP_COMPLETE!! currentLanguage is " + currentLanguage);

				editor.putString(eduCode + "_Current_Language", currentLanguage);
				editor.commit();

				CLog.d("ijk_war", "DownloadContents!!! groupCode is " + groupCode);
				// Without a group code the content opens at once; with one, the group join request
				// must succeed before handlerWar opens it.
				if( groupCode == null ) {
					Intent in = new Intent( getApplicationContext(), CustomFragment.class );
					in.putExtra( "from_where", "LoginClass" );
					in.putExtra( "edu_list_index", contentsIndex );
					startActivity( in );
					finish();
				}
				else {
					callTakePartTeamForSelfGuide();
				}
			}
			else if( msg.what == UNZIP_FAIL ) {
				Toast.makeText( getApplicationContext(), R.string.war_42, Toast.LENGTH_SHORT ).show();
				finish();
			}
			else if( msg.what == UNZIP_SAF ) {
				Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
				intent.addCategory( Intent.CATEGORY_OPENABLE );
				intent.setType( "application/*" );	// application 타입 파일 표시(zip)
				startActivityForResult( intent, READ_REQUEST_CODE );
			}
		}
	};

	/**
	 * Deletes a directory tree, or a single file when dirPath names one, since listFiles returns
	 * null for a non-directory and the else branch deletes it directly; missing paths are ignored.
	 */
	private void removeDir( String dirPath ) {
		File rootDir = new File( dirPath );
		if( rootDir.exists() ) {
			File[] childDir = rootDir.listFiles();
			if( childDir != null ) {
				for( File file : childDir ) {
					if( file.isDirectory() )
						removeSubDir( file.getAbsolutePath() );
					else
						file.delete();
				}
				rootDir.delete();
			}
			else {
				rootDir.delete();
			}
		}
	}

	/**
	 * Recursive helper for removeDir: it empties and deletes each subdirectory depth-first,
	 * because File.delete only removes empty directories.
	 */
	private void removeSubDir( String itsPath ) {
		File rootDir = new File( itsPath );
		if( rootDir.exists() ) {
			File[] childDir = rootDir.listFiles();
			for( File file : childDir ) {
				if( file.isDirectory() )
					removeSubDir( file.getAbsolutePath() );
				else
					file.delete();
			}
			rootDir.delete();
		}
	}

	/**
	 * Sends the takePartTeamForSelfGuide GET request for the current content and groupCode. When a
	 * shortest path exists, it also records it as the custom course sequence in local and global
	 * state; the response is handled by AsyncHttpResponseHandlerForWar.
	 */
	private void callTakePartTeamForSelfGuide() {
		// Only indices 0 to 9 are filled and sent.
		String[] params = new String[14];

		AsyncHttpClient client = new AsyncHttpClient();
		params[0] = "type=" + "takePartTeamForSelfGuide";

		params[1] = "session=" + PelrolixConfig.instance().getGlobalUC().g_session_code;
		params[2] = "org_code=" + PelrolixConfig.instance().getGlobalUC().g_org_code;
		params[3] = "party_code=" + PelrolixConfig.instance().getGlobalUC().g_party_code;
		params[4] = "user_org_code=" + PelrolixConfig.instance().getGlobalUC().g_user_org_code;

		int EduListIndex   = PelrolixConfig.instance().getGlobalCP().g_EduListIndex;
		params[5] = "edu_code=" + PelrolixConfig.instance().getGlobalEC().get(EduListIndex).g_edu_code;
		params[6] = "theme_type=" + PelrolixConfig.instance().getGlobalEC().get(EduListIndex).g_edu_th_type;
		params[7] = "edu_join_code=" + groupCode;

		// The sequence is sent as comma-joined values, e.g. a path [3, 1, 4] gives
		// "course_custom_sequence=3,1,4".
		int pathSize = PelrolixConfig.instance().getShortestPath().size();
		if( pathSize > 0 ) {
			int pathCounter = 0;
			params[8] = "course_custom_yn=Y";
			params[9] = "course_custom_sequence=";
			for( int i = 0 ; i < pathSize ; i++ ) {
				int eachPath = PelrolixConfig.instance().getShortestPath().get(pathCounter++);
				params[9] += String.valueOf(eachPath);
				if( i != pathSize-1 ) {
					params[9] += ",";
				}
			}

			int subSize = PelrolixConfig.instance().getCourseCustomYnLocal().size();
			// Pads both local lists so EduListIndex can be set, e.g. size 2 and index 4 add
			// entries at 2, 3 and 4, giving size 5.
			if( EduListIndex >= subSize ) {
				for( int i = subSize ; i <= EduListIndex ; i++ ) {
					PelrolixConfig.instance().getCourseCustomYnLocal().add( "" );
					PelrolixConfig.instance().getCourseCustomSequenceLocal().add( null );
				}
			}

			PelrolixConfig.instance().getCourseCustomYnLocal().set( EduListIndex, "Y" );

			// A separate list is stored, so later changes to getShortestPath() don't alter the
			// saved sequence.
			ArrayList<Integer> tmpShortestPath = new ArrayList<>();
			for( int i = 0 ; i < PelrolixConfig.instance().getShortestPath().size() ; i++ ) {
				tmpShortestPath.add( PelrolixConfig.instance().getShortestPath().get(i) );
			}
			PelrolixConfig.instance().getCourseCustomSequenceLocal().set( EduListIndex, tmpShortestPath );
			PelrolixConfig.instance().getGlobalEC().get(EduListIndex).g_course_custom_yn = "Y";
			PelrolixConfig.instance().getGlobalEC().get(EduListIndex).g_course_custom_sequence = tmpShortestPath;
		}
		else {
			params[8] = "course_custom_yn=" + "N";
			params[9] = "course_custom_sequence=";
		}

		// The .jsp URL is passed through PelrolixUtil.jspConvertToDo before the request is sent.
		String baseUrl = PelrolixConfig.instance().getPrefixURL();
		client.get( PelrolixUtil.jspConvertToDo( baseUrl + "Education/takePartTeamForSelfGuide.jsp?"
				+ params[0] + "&"
				+ params[1] + "&"
				+ params[2] + "&"
				+ params[3] + "&"
				+ params[4] + "&"
				+ params[5] + "&"
				+ params[6] + "&"
				+ params[7] + "&"
				+ params[8] + "&"
				+ params[9] ),
				new AsyncHttpResponseHandlerForWar()
		);
	}

	/**
	 * Runs the results of the group join request (1 opens the content, 2 to 6 show error toasts)
	 * and message 7, which starts fileAccessForAndroidQ after a matching document was picked.
	 */
	final Handler handlerWar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 1 leaves the activity; the error codes keep it open after the toast.
			if( msg.what == 1 ) {
				Intent in = new Intent( getApplicationContext(), CustomFragment.class );
				in.putExtra( "from_where", "LoginClass" );
				in.putExtra( "edu_list_index", contentsIndex );
				startActivity( in );
				finish();
			}
			else if( msg.what == 2 ) {
				Toast.makeText( getApplicationContext(), R.string.war_15, Toast.LENGTH_SHORT ).show();
			}
			else if( msg.what == 3 ) {
				Toast.makeText( getApplicationContext(), R.string.war_16, Toast.LENGTH_SHORT ).show();
			}
			else if( msg.what == 4 ) {
				Toast.makeText( getApplicationContext(), R.string.war_17, Toast.LENGTH_SHORT ).show();
			}
			else if( msg.what == 5 ) {
				Toast.makeText( getApplicationContext(), "error!!!", Toast.LENGTH_SHORT ).show();
			}
			else if( msg.what == 6 ) {
				Toast.makeText( getApplicationContext(), R.string.war_73, Toast.LENGTH_SHORT ).show();
			}
			else if( msg.what == 7 ) {
				fileAccessForAndroidQ( uriUnzip );
			}
		}
	};

	/**
	 * Maps the server's "result" field to a handlerWar message: "0"→1, "101"→2, "102"→3, "103"→4,
	 * "104"→6, and any other value→5.
	 */
	public class AsyncHttpResponseHandlerForWar extends AsyncHttpResponseHandler {
		@Override
		public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
			CLog.d("ijk_war", "callTakePartTeamForSelfGuide AsyncHttpResponseHandlerForWar Request Fail!!! statusCode : " + statusCode);
		}

		@Override
		public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
			CLog.d("ijk_war", "callTakePartTeamForSelfGuide AsyncHttpResponseHandlerForWar Request SUCCESS!!! statusCode : " + statusCode);
			CLog.d("ijk_war", "callTakePartTeamForSelfGuide AsyncHttpResponseHandlerForWar Request SUCCESS!!! responseBody : " + new String(responseBody).trim());

			String result = "";

			// Non-200 success codes and bodies that fail JSON parsing send no message at all.
			if( statusCode == 200 ) {
				ParserJson elJson = new ParserJson();
				if( elJson.convJson( responseBody ) ) {
					result = elJson.parsingObject( "result" );
					CLog.d("ijk_war", "callTakePartTeamForSelfGuide result is " + result);

					// 메시지에서 분기를 나눈다
					if( result.equals("0") ) {
						handlerWar.sendEmptyMessage(1);
					}
					else if( result.equals("101") ) {
						handlerWar.sendEmptyMessage(2);
					}
					else if( result.equals("102") ) {
						handlerWar.sendEmptyMessage(3);
					}
					else if( result.equals("103") ) {
						handlerWar.sendEmptyMessage(4);
					}
					else if( result.equals("104") ) {
						handlerWar.sendEmptyMessage(6);
					}
					else {
						handlerWar.sendEmptyMessage(5);
					}
				}
			}
		}
	}

	/**
	 * Current local time as a 12-digit string, two digits each for year, month, day, hour, minute
	 * and second.
	 */
	private String getCurrentDate() {
		long systemTime = System.currentTimeMillis();
		SimpleDateFormat transFormat = new SimpleDateFormat("yyMMddHHmmss");
		Date dt = new Date(systemTime);
		return transFormat.format(dt);
	}
}
