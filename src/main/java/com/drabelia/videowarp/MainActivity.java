package com.drabelia.videowarp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AndroidApplication implements PlatformAPI, ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = MainApp.class.getSimpleName();
	private static final boolean VERBOSE = false;
	private boolean firstTime;
	public static String PACKAGE_NAME;

	private static final int SELECT_GALLERY = 1;
	private static final int SELECT_CAMERA = 2;

	// Some integer member needed to map the result for getVideoFromCamera()
	private static final int PERMISSION_REQUEST_STORAGE_GALLERY = 0;
	private static final int PERMISSION_REQUEST_STORAGE_CAMERA = 1;

	// Sample rate of the resampled PCM
	private static final int RESAMPLER_SAMPLE_RATE = 48000;


	/* application state variables */
	int currentState; // state of the application
	private MainApp mainGame;

	/* states can be these */
	private static final int RUNNING_STATE_NONE = 0;
	private static final int RUNNING_STATE_GALLERY_SELECTOR_CLOSED = 1;
	private static final int RUNNING_STATE_CAMERA_PHOTO_SELECT = 2;

	private String sourceVideoPath = null;
	private String tmpCameraVideoPath = null; // This is a temp holder only

	private int cameraPhotoOrientation = 0; //value 1 = no rotation required, 8 = -90 deg, 3 = 180 deg, 6 = 90 deg

	private int lockedOrientation = 0; //value 1 = no rotation required, 8 = -90 deg, 3 = 180 deg, 6 = 90 deg

	int sourceVideoBitRate = -1;

	/* VideoProcessingRunner */
	volatile int videoStatus = -1; // -1 means not initialized or done, 0=waiting (for video), 1= processing video
	ImportRunner importRunner;                // this is the object/thread that decodes source video
	String importedVideoPath;

	/* ExportRunner */
	volatile int exportStatusDetails = 0;
	ExportRunner exportRunner; // Encodes video as mp4
	MorphEncoder morphEncoder;
	Uri selectedVideoUri;               // uri of the video picked from the gallery
	String exportVideoPath;

	/* notifications */
	int notificationId = (int)(System.currentTimeMillis() & 0xffffff);

	/* GLES and pcm player synchronization.. */
	final Object openGLFence = new Object();
	volatile boolean openGLDrawDone;
	final Object openGLDrawSync = new Object();


	/* PCMplayer */
	int bufferSize;
	ByteBuffer resampledPCM;                                                           // stores result of sampling to 48k/2chan PCM
	volatile boolean stopPCM = true;                                              // controls the running/stopped of this thread

	/**** For playing the PCM ****/
	volatile byte[] resampledPCMbytes;                                                  // 16bit PCM bytes, left/right interleaved
	volatile byte[] pcmChunk;                 // chunk of PCM bytes written to the audioTrack at a time
	volatile float runningPCMtime = -1;                                                 // value between 0-1 and refers to how far we are inside the PCM bytes
	volatile float newPCMtime = 0;
	volatile float proposedPCMtime = -1;
	volatile float pcmSpeed = 0;
	volatile AudioTrack audioTrack;
	Thread pcmPlayerThread;
	byte [] zeroChunk = {0,0,0,0};
	volatile boolean allowWrapping = true;
	volatile boolean wrappedBegin = false;  // These are cheap signallers, read them and reset them to false
	volatile boolean wrappedEnd = false;


	Runnable pcmPlayer = new Runnable() {

		@Override
		public void run() {

			// The chunk is sized from bufferSize when the thread starts, so bufferSize has to be
			// assigned first.
			pcmChunk = new byte[bufferSize];

			while (!stopPCM) {
				if (calcNewPCMchunk()) {
					audioTrack.write(pcmChunk, 0, pcmChunk.length);
				} else {
					// One silent stereo frame keeps the track fed while paused and lets a new time
					// or speed take effect after a single frame.
					audioTrack.write(zeroChunk, 0, 4);
				}
			}
		}
	};


	// VideoTrim
	String cachedVideoFrameDir = null;                                                          // Path where frame which is displayed should be in
	float frameNum = 0;                                                                         // Points the currently displayed frame.. compared to getVideoCacheFramePath()
	int numExtractedFrames;                                                                     // Total number of frames in sampled video
	volatile int exportStatus = 0; // default view/export status is disabled, 1 means "requested" , 2 means active
	// VideoTrim
	ExtractVideoFramesToTexture cachedExtractVideoFramesToTexture = null; // This is the cached version of EXVFTT, so that we can stop/destroy/create/start it accordingly
	AudioPlayer audioPlayer = null;
	boolean trimAccepted;
	float trimBegin;
	float trimEnd;

	private boolean upstreamInitialized;

	/* analytics */
	private Tracker googleAppTracker;
	private HashMap<String,String> applicationEventContext;

	/* multiuser */
	private String uuid;

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		currentState = RUNNING_STATE_NONE;

		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useWakelock = true;

		// Get package name to be able to set rateInStore..
		PACKAGE_NAME = getApplicationContext().getPackageName();

		initialize(new MainApp(this), cfg);
		createNotificationChannel();
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel name string doubles as the channel id.
			String id = getString(R.string.channel_name);
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setDescription(description);
			channel.setSound(null,null);
			channel.setShowBadge(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// An empty grantResults, as when the request is cancelled, counts as a denial. Denial
		// resets status, state and path just as a cancelled pick does.
		if (requestCode == PERMISSION_REQUEST_STORAGE_GALLERY) {
			// Request for storage permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted. Open the gallery.
				getVideoFromGallery();

			} else {
				// TODO: Feedback to player that we don't have permissions to read from external storage
				setProcessVideoStatus(0);
				setCurrentState(RUNNING_STATE_NONE);
				setSourceVideoPath(null);
			}


		}
		else if (requestCode == PERMISSION_REQUEST_STORAGE_CAMERA) {
			// Request for storage permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted. Open the camera.
				getVideoFromCamera();

			} else {
				// TODO: Feedback to player that we don't have permissions to read from external storage
				setProcessVideoStatus(0);
				setCurrentState(RUNNING_STATE_NONE);
				setSourceVideoPath(null);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed back if the process is
		// killed and restarted.
		if (currentState != RUNNING_STATE_NONE) {
			// The camera path is saved only while a capture is pending. If the process is killed
			// meanwhile, onActivityResult can still find the recording.
			savedInstanceState.putInt("currentState", currentState);
			// Save filename
			if (currentState == RUNNING_STATE_CAMERA_PHOTO_SELECT) {
				savedInstanceState.putString("currentCameraFilenameState", tmpCameraVideoPath);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		if (savedInstanceState.containsKey("currentState")) {
			currentState = savedInstanceState.getInt("currentState");
			if (savedInstanceState.containsKey("currentCameraFilenameState")) {
				tmpCameraVideoPath = savedInstanceState.getString("currentCameraFilenameState");
			}
		}
	}

	@Override
	public int getProcessVideoStatus () {
		return videoStatus;
	}

	@Override
	public void setProcessVideoStatus (int status) {
		videoStatus = status;
	}

	@Override
	public void processVideo(String videoPath) {
		// Only starts from status 0 (waiting) and moves to 1. The runner is created once and is
		// kept until clearInternalPaths nulls it.
		if (videoStatus == 0) {
			videoStatus = 1;
			if (importRunner == null) {
				importRunner = new ImportRunner(this, videoPath, getExternalFilesDir(null).getAbsolutePath() + "/cache");
				importedVideoPath = videoPath;
			}
		}
	}

	@Override
	public float getProcessVideoProgress() {
		// -1 means there is no import runner.
		if (importRunner != null)
			return importRunner.getProgress();
		else
			return -1;
	}

	@Override
	public float getFrameExtractorProgress() {
		if (importRunner != null)
			return importRunner.getFrameExtractorProgress();
		else
			return -1;
	}

	@Override
	public void setSourceVideoBitRate(int bitrate) {
		sourceVideoBitRate = bitrate;
	}

	@Override
	public void setCurrentState (int state) {
		currentState = state;
	}

	@Override
	public int getCurrentState () {
		return currentState;
	}

	@Override
	@SuppressLint("NewApi")
	public String getScreenResolution() {
		int width;
		int height;
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();  // Deprecated
			height = display.getHeight();  // Deprecated
		}
		return width + "x" + height;
	}

	@Override
	public String getOSVersion() {
		int api = Build.VERSION.SDK_INT;
		// Only API levels 8 to 19 are mapped; any other level gives "unknown".
		return (api == 8) ? "2.2" :
					   (api == 9) ? "2.3" :
					   (api == 10) ? "2.3.3" :
					   (api == 11) ? "3.0" :
					   (api == 12) ? "3.1" :
					   (api == 13) ? "3.2" :
					   (api == 14) ? "4.0" :
					   (api == 15) ? "4.0.3" :
					   (api == 16) ? "4.1" :
					   (api == 17) ? "4.2" :
					   (api == 18) ? "4.3" :
					   (api == 19) ? "4.4" : "unknown";
	}

	@Override
	public void rateInStore() {
		Gdx.app.log("Northbeam","PlatformAPI: rateInStore");

		// Open the store page
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
			Gdx.app.log("Northbeam","PlatformAPI: rateInStore, starting activity");
			startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			Gdx.app.log("Northbeam","PlatformAPI: rateInStore, failed to open market: failover to http:");
			// Falls back to the web store page when nothing handles the market: scheme.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
		}
	}

	@Override
	public void promoteInStore(String id) {
		Gdx.app.log("Northbeam","PlatformAPI: promoteInStore");

		// Open the store page
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + id));
			Gdx.app.log("Northbeam","PlatformAPI: promoteInStore, starting activity");
			startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			Gdx.app.log("Northbeam","PlatformAPI: promoteInStore, failed to open market: failover to http:");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
		}
	}

	@Override
	public void shareSocial(String url, String message) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(Intent.createChooser(sendIntent, "Where to share?"));
	}

	@Override
	public void openWebPage (String url) {
		Gdx.app.log("Northbeam","PlatformAPI: openWebPage");

		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// If no app can handle the URL, nothing happens.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	@Override
	public String getVersionAsString () {
		String versionStr = "notavailable";
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionStr = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return versionStr;
		}
		return versionStr;
	}

	// Set the location where to save the camera video
	private Uri setCameraVideoLocation() {

		// The "videowarp" prefix is what removeTmpSourceCameraMovies matches, and the millisecond
		// timestamp keeps each capture's name distinct.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "videowarp" + new Date().getTime() + ".mp4" );
		tmpCameraVideoPath = file.getAbsolutePath();

		Uri imgUri = FileProvider.getUriForFile(
			this,
			"com.drabelia.videowarp.provider", //(use your app signature + ".provider" )
			file);

		return imgUri;
	}

	private String getTmpCameraVideoPath () {
		return tmpCameraVideoPath;
	}

	@Override
	public int getCameraPhotoOrientation() {
		return cameraPhotoOrientation;
	}

	public String getSourceVideoPath() {
		return sourceVideoPath;
	}

	public void setSourceVideoPath(String videoPath) {
		sourceVideoPath = videoPath;
	}

	@Override
	public void setDefaultCameraBackground (String backgroundPath) {
	}

	@Override
	public void setDefaultGalleryBackground (String backgroundPath) {
	}

	@Override
	public void getVideoFromCameraInitiate() {
		// Check if there are permissions to write..
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			getVideoFromCamera();
		}
		else {
			ActivityCompat.requestPermissions(MainActivity.this,new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_STORAGE_CAMERA);
		}

	}

	private void getVideoFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, setCameraVideoLocation());
			startActivityForResult(intent, SELECT_CAMERA);
		}
		currentState = RUNNING_STATE_CAMERA_PHOTO_SELECT;
	}

	@Override
	public void getVideoFromGalleryInitiate() {

		// Check if there are permissions to write..
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			getVideoFromGallery();
		}
		else {
			ActivityCompat.requestPermissions(MainActivity.this,new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_STORAGE_GALLERY);
		}
	}

	// Private so that only this class can call this
	private void getVideoFromGallery() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Video"),SELECT_GALLERY);
		currentState = RUNNING_STATE_GALLERY_SELECTOR_CLOSED;
	}

	// Return final value after pick/click from gallery or camera
	@Override
	public String getVideoResult() {
		return getSourceVideoPath();
	}

	@Override
	public void clearInternalPaths() {
		setSourceVideoPath(null);
		tmpCameraVideoPath = null;
		// The resampled PCM is taken from the runner before the runner is dropped, so playback and
		// export still have the audio after the paths are cleared.
		if (importRunner != null)
			resampledPCM = importRunner.getResampledPCM();
		importRunner = null;
		setProcessVideoStatus(-1);
		audioPlayer = null;
		currentState = RUNNING_STATE_NONE;
	}

	@Override
	public void removeTmpSourceCameraMovies() {
		File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "" );

		// Accept only files starting with 'videowarp'
		File[] files = mediaStorageDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("videowarp");
			}
		});
		// listFiles returns null when the directory is missing or unreadable.
		if (files == null)
			return;
		for (File file : files) {
			Gdx.app.log(TAG, "removing: " + file.getName() + ". Size: " + file.length());
			file.delete();
		}
	}

	@Override
	public void initGoogleAnalytics() {
		if (googleAppTracker==null) {
			googleAppTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
		}
	}

	@Override
	public void sendLoadEvent() {
		if (googleAppTracker!=null) {
			Gdx.app.debug(TAG, "Sending reportActivityStart");
			GoogleAnalytics.getInstance(this).reportActivityStart(this);

			// Dispatch the locally stored hits
			GoogleAnalytics.getInstance(this).dispatchLocalHits();
		}
	}

	@Override
	public void sendExitEvent() {
		if (googleAppTracker!=null) {
			Gdx.app.debug(TAG, "Sending reportActivityStop");
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
			// Dispatch the locally stored hits
			GoogleAnalytics.getInstance(this).dispatchLocalHits();
		}
	}


	// Screen (state)
	// Feature (command)
	// Status (copy/email)
	// Error (copy/email)

	/** Send event to google analytics about application state (new screen or equal) */
	@Override
	public void sendScreenEvent(String screen) {

		// Send 'screen' event to Google Analytics
		if (googleAppTracker != null) {
			Gdx.app.debug(TAG, "sendApplicationRequest sending 'screen' event to Google Analytics..");
			googleAppTracker.setScreenName(screen);
			googleAppTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		else
			Gdx.app.debug(TAG, "sendApplicationRequest: googleAppTracker == null, no sending");
	}

	@Override
	public void sendShareEvent() {
	}

	/** Send event to google analytics about command                                @param command - command that user made in menu, should not trigger any application change */
	@Override
	public void sendFeatureEvent(String label, String command) {

		if (googleAppTracker != null) {
			// build event
			Gdx.app.debug(TAG, "sendFeatureEvent sending to Google Analytics..");
			googleAppTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Feature")
				.setAction(command)
				.setLabel(label)
				.build());
		}
		else
			Gdx.app.debug(TAG, "sendFeatureEvent: googleAppTracker == null, no sending");
	}

	/** Send event to google analytics about state change                      @param action - new application state */
	@Override
	public void sendStatusEvent(String applicationState, String action) {

		if (googleAppTracker != null) {
			// build event
			Gdx.app.debug(TAG, "sendStatusEvent sending to Google Analytics..");
			googleAppTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Status")
				.setAction(action)
				.setLabel(applicationState)
				.build());
		}
		else
			Gdx.app.debug(TAG, "sendStatusEvent: googleAppTracker == null, no sending");
	}

	@Override
	public void sendErrorEvent(String event, String message) {

		if (googleAppTracker != null) {
			// build event
			Gdx.app.debug(TAG, "sendErrorEvent sending to Google Analytics..");
			googleAppTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Error")
				.setAction(message)
				.setLabel(event)
				.build());
		}
		else
			Gdx.app.debug(TAG, "sendErrorEvent: googleAppTracker == null, no sending");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

		if (requestCode == SELECT_CAMERA) { // Video was recorded by the camera into tmpCameraVideoPath
			if (resultCode == RESULT_OK) {

				Gdx.app.log(TAG, "got SELECT_CAMERA - result ok");
				try {
					// If reading EXIF fails, cameraPhotoOrientation keeps its previous value.
					ExifInterface exif = new ExifInterface(getTmpCameraVideoPath());
					cameraPhotoOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
					Gdx.app.debug(TAG, "Video orientation: " +  cameraPhotoOrientation);
				} catch (IOException e) {
					Gdx.app.debug(TAG, "error reading orientation of camera video");
				}

				setSourceVideoPath(getTmpCameraVideoPath());
				setProcessVideoStatus(0);
			} else {
				Gdx.app.log(TAG, "got SELECT_CAMERA - result not ok");
				// Remove path for camera video
				setSourceVideoPath(null);
				tmpCameraVideoPath = null;
				setProcessVideoStatus(0);
			}
		}
		else if (requestCode == SELECT_GALLERY) {
			Gdx.app.log(TAG, "got SELECT_GALLERY");
			if (resultCode == RESULT_OK) {

				selectedVideoUri = imageReturnedIntent.getData();
				Gdx.app.debug(TAG, "SELECT_GALLERY URI is " + selectedVideoUri);

				// Copying the selected video is done off the main thread
				Thread th = new Thread() {
					@Override
					public synchronized void run() {
						try {

							String path = null;
							try {
								path = getPath(selectedVideoUri);
							} catch (Exception e) { Gdx.app.debug(TAG, "Failed to get video path: " + e.toString()); }

							try {
								if (path != null) {
									ExifInterface exif = new ExifInterface(path);
									cameraPhotoOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
								}
								else
									Gdx.app.log(TAG, "Cannot read exif data from, videoPath is null");
								Gdx.app.debug(TAG, "Photo orientation: " + cameraPhotoOrientation);
							} catch (IOException e) {
								Gdx.app.debug(TAG, "error reading orientation of camera photo");
							}

							// The path is stored before the volatile status write. A poller that
							// sees status 0 and then reads the path gets this path, which is null
							// when the copy failed.
							setSourceVideoPath(path);
							setProcessVideoStatus(0);
							Gdx.app.log(TAG, "SELECT_GALLERY, path = " + path);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				th.start();

			} else {
				Gdx.app.log(TAG, "SELECT_GALLERY, but result code =" + resultCode);
				setSourceVideoPath(null);
				setProcessVideoStatus(0);
			}
		}
	}

	// Copies the content behind the uri into a temp file in the cache dir and returns its path
	public String getPath(Uri uri) {
		long start = System.currentTimeMillis();

		if (uri == null) {
			Gdx.app.debug(TAG, "getPath(): input uri is null");
			return null;
		}

		Gdx.app.debug(TAG, "Using 4.4 compatible content: URI style, creating temp file from stream");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// Always the same file name, so each gallery pick overwrites the previous copy.
			// Returns null for a null uri or on any I/O failure.
			File tmpFile = new File(getCacheDir(), "tempFile");
			out = new FileOutputStream(tmpFile);
			int read;
			byte[] bytes = new byte[1024];
			while ((read = in.read(bytes)) != -1)
				out.write(bytes, 0, read);
			Gdx.app.debug(TAG, "getPath() runtime in milliseconds: " + (System.currentTimeMillis() - start));
			return tmpFile.getPath();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	public void post(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	public void shareImage (String title, String message, int[] pixels, int width, int height, boolean showDialog) {
		try {

			// create new jpeg
			File shareImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VideoWarp/videowarp" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
			shareImage.getParentFile().mkdirs();

			// Convert RBGA order from openGL to ARGB
			int length = pixels.length;
			// Rotates each pixel one byte right, from 0xRRGGBBAA to 0xAARRGGBB. For example,
			// 0x11223344 becomes 0x44112233. This rewrites the caller's pixels array in place.
			for (int loop = 0; loop < length; loop++) {
				int pixel = pixels[loop];
				pixels[loop] =
					((0xff000000 & pixel) >> 8) |
						((0x00ff0000 & pixel) >> 8) |
						((0x0000ff00 & pixel) >> 8) |
						(pixel & 0x000000ff) << 24;
			}

			// pixels must hold exactly width * height entries.
			Bitmap image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			FileOutputStream os = new FileOutputStream(shareImage);
			image.compress(Bitmap.CompressFormat.JPEG, 95, os);
			os.flush();
			os.close();

			// update gallery
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(shareImage)));

			if (showDialog) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				Uri imageUri = GenericFileProvider.getUriForFile(this, "com.drabelia.videowarp.provider", shareImage);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				sharingIntent.setType("image/jpeg");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, "Where to share?"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File createVideoFile() throws IOException {
		// Create a video file name with date
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Names have one-second resolution, so two exports within the same second get the same
		// file name.
		String imageFileName = "videowarp" + timeStamp + ".mp4";
		Gdx.app.debug(TAG, "filename: " + imageFileName );
		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
		File myDir = new File(root + "/VideoWarp");
		myDir.mkdirs();
		File file = new File (myDir, imageFileName);
	    Gdx.app.debug(TAG, "videoFile.getAbsolutePath(): " + file.getAbsolutePath());
		// Save a file: path for use with ACTION_VIEW intents
		exportVideoPath = file.getAbsolutePath();
		Gdx.app.debug(TAG, "exported video path: " + exportVideoPath);
		return file;
	}

	@Override
	public void galleryAddVideo() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Relies on exportVideoPath set by createVideoFile, so that must run first. The same holds
		// for notificationAddVideo.
		File f = new File(exportVideoPath);
		Uri contentUri = Uri.fromFile(f);
		Gdx.app.debug(TAG, "Calling mediaScanIntent, adding: " + contentUri);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public void notificationAddVideo() {
		File f = new File(exportVideoPath);
		Uri contentUri = GenericFileProvider.getUriForFile(this, "com.drabelia.videowarp.provider", f);

		Gdx.app.debug(TAG, "Adding notification with file: " + contentUri);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(contentUri, "video/*");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// The channel id passed here must be the same string createNotificationChannel registered
		// as the id.
		Notification notification =
			new NotificationCompat
				.Builder(getContext(),
						getString(R.string.channel_name))

				.setContentTitle("Video Warp export done")
				.setContentText("Touch to play video")
				.setSmallIcon(R.drawable.notificationicon)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
		NotificationManagerCompat notificationManager =
			NotificationManagerCompat.from(this);
		// Each notification gets a new id, so a later export adds a notification rather than
		// replacing the earlier one.
		notificationManager.notify(notificationId++, notification);
	}


	/**
	 * Fills pcmChunk with the next slice of resampledPCMbytes by nearest-sample lookup between the
	 * current and the next PCM time, so playback can run at any speed, backwards or scrubbed. It
	 * returns false when nothing has changed, and the caller then writes one silent frame instead.
	 */
	private boolean calcNewPCMchunk () {

		// A pending proposal always wins over speed-based advance. proposedPCMtime == -1 is the
		// "nothing pending" marker, so -1 itself can never be proposed.
		if (proposedPCMtime != -1) { // always update runnnigPcmTime first with new proposal for pcmTime if we're waiting for one
			newPCMtime = proposedPCMtime;
			proposedPCMtime = -1; // Set this to "-1" marks that we're not waiting for new calculation for new pcmTime
		} else {
			// if speed is 0, no need to proceed as the last chunk is good
			if (pcmSpeed == 0) {
				return false;
			} else {
				//  if speed is !=0 calculate new runningPCMtime
				newPCMtime = runningPCMtime;
				// Advances by pcmSpeed chunks' worth of the buffer. For example, a 10 s buffer is
				// 1,920,000 bytes, and 1,920,000 / 2048 is 937 with integer division. At speed 1
				// this adds 1/937 per chunk, about 512 samples or 10.7 ms at 48 kHz.
				newPCMtime += pcmSpeed / (resampledPCMbytes.length / pcmChunk.length);
			}
		}


		// Keeps the unwrapped target so the interpolation below runs straight across the loop
		// point. The sample positions that fall outside the buffer are folded back at 921.
		float newPCMtimeForIncrementCalcOnly = newPCMtime;

		// Both wrap flags are set whether or not wrapping is allowed. When it is not allowed, the
		// time is pinned just inside the edge, speed drops to 0, and later calls return false
		// until a new time or speed arrives.
		if (newPCMtime >= 1) {
			if (allowWrapping)
				newPCMtime = newPCMtime - 1;
			else {
				// 0.99999f keeps the time below 1, so the next pass does not count the end again.
				newPCMtime = 0.99999f;
				pcmSpeed = 0;
				newPCMtimeForIncrementCalcOnly = newPCMtime;
			}
			wrappedEnd = true;
			wrappedBegin = false;
		} else if (newPCMtime < 0) {
			if (allowWrapping)
				newPCMtime= newPCMtime + 1;
			else {
				newPCMtime= 0f;
				pcmSpeed = 0;
				newPCMtimeForIncrementCalcOnly = newPCMtime;
			}
			wrappedBegin = true;
			wrappedEnd = false;
		}

		// Each stereo 16-bit frame is 4 bytes: left low, left high, right low, right high.
		int targetSampleNum = pcmChunk.length/4;
		int sourceSampleNum = resampledPCMbytes.length/4;

		// Linear step per output frame from runningPCMtime to the target. A 2048 byte chunk holds
		// 512 frames. When runningPCMtime already equals the target, as after setPCMTime(...,
		// true), the step is 0 and every frame repeats one source sample.
		float pcmTimeStep = (newPCMtimeForIncrementCalcOnly - runningPCMtime)/targetSampleNum;

		for (int i=0; i<targetSampleNum; i++) {

			// May land one buffer length below 0 or above the end while crossing the wrap point.
			// Adding or subtracting sourceSampleNum brings it back.
			int samplePos = (int)((runningPCMtime + i*pcmTimeStep) * sourceSampleNum);


			if (samplePos <0 ) {
				samplePos += sourceSampleNum;
				MathUtils.clamp(samplePos, 0, sourceSampleNum - 1 );
			}
			else if (samplePos >= sourceSampleNum) {
				samplePos -= sourceSampleNum;
				MathUtils.clamp(samplePos, 0, sourceSampleNum - 1 );
			}

			// Copy one 4 byte stereo sample from the source into the chunk
			pcmChunk[i*4]  = resampledPCMbytes[samplePos*4]; // left channel
			pcmChunk[i*4+1]  = resampledPCMbytes[samplePos*4+1]; // left channel
			pcmChunk[i*4+2]  = resampledPCMbytes[samplePos*4+2]; // right channel
			pcmChunk[i*4+3]  = resampledPCMbytes[samplePos*4+3]; // right channel
		}

		// Now pcmChunk contains pcm data in 16bit LE PCM format...

		runningPCMtime = newPCMtime;

		return true;
	}

	@Override
	public void startPCMplayback() {

		// Guarded by stopPCM, so a second call while playing does nothing. resampledPCM must
		// already be filled; clearInternalPaths takes it from the import runner.
		if (stopPCM) {
			stopPCM = false;

			resampledPCMbytes = resampledPCM.array();// Is is safe to go to the resampledPCM array now.. as it should be now populated from the importer
			// -1 marks "no running time yet" for setPCMTime and getPCMTime.
			runningPCMtime = -1;
			newPCMtime = 0;
			proposedPCMtime = -1; // marks that there's no fixed proposal on what pcm time we'd now want
			pcmSpeed = 0;

			bufferSize = AudioTrack.getMinBufferSize(RESAMPLER_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			// 2048 bytes, 512 frames or about 10.7 ms at 48 kHz, serves both as the track buffer
			// and as the chunk size the player thread allocates. It must be set before the thread
			// starts.
			bufferSize = 2048;

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				RESAMPLER_SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);

			audioTrack.play();

			pcmPlayerThread = new Thread(pcmPlayer);
			pcmPlayerThread.start();
		}
	}

	@Override
	public void stopPCMplayback() {
		// The flag is cleared first so the player loop exits after its current write.
		stopPCM = true;
		if (audioTrack != null) {
			audioTrack.stop();
			try {
				pcmPlayerThread.join(); // its last write done, no other player can start beside it
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Released only after the join, so the player thread can no longer write to this
			// track.
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	public void setPCMTime (float time, boolean update) {
		// The first time after startPCMplayback, or before it has ever been set, is taken directly
		// as the running time.
		if (runningPCMtime == -1) {
			runningPCMtime = time;

		}
		else {
			// If it's update, we need to instantaneously just change the playbackTime (don't allow calculation to play..
			if (update) {
				// Setting both running and proposed time to the same value makes the next chunk a
				// jump with zero step. Without update, only the proposal is set, and the next
				// chunk sweeps from the old time to the new one.
				runningPCMtime = time;
				proposedPCMtime = time;
			}
			else
				proposedPCMtime = time;
		}
	}

	@Override
	public float getPCMTime() {
		// Reports 0 until a time has been set.
		if (runningPCMtime == -1)
			return 0;
		else
			return runningPCMtime;
	}

	@Override
	// With reset, the playback time is restarted from 0
	public void setPCMSpeed(float pcmSpeed, boolean reset) {

		// Reset also queues 0 as a proposal, so the next chunk starts from the beginning instead
		// of advancing from the old position.
		if (reset) {
			runningPCMtime = 0;
			proposedPCMtime = 0;
			this. pcmSpeed = pcmSpeed;
		} else {
			this.pcmSpeed = pcmSpeed;
		}
	}

	// Can be read from outside, to get the current playback speed
	@Override
	public float getPCMSpeed() {
		return pcmSpeed;
	}

	// This enables frame addressing of pcm
	@Override
	public float getPCMbufferLenghtInSeconds() {
		// Frames = bytes / 4, seconds = frames / 48000. For example, 1,920,000 bytes is 480,000
		// frames, which is 10.0 s.
		return (float)resampledPCMbytes.length/4/RESAMPLER_SAMPLE_RATE;
	}

	@Override
	// If it's true, wrapping is allowed (playback is looping)
	public void setAllowWrapping (boolean allowWrapping) {
		this.allowWrapping = allowWrapping;
	}

	@Override
	// These functions enable us to signal either start or end has been reached
	// This is generic enough that you can make it just wrap without stopping...
	public boolean wrappedBegin () {
		// Read-and-clear, so each wrap is reported to one caller once.
		boolean returnValue = wrappedBegin;
		wrappedBegin = false; // no longer wrapping
		return returnValue;
	}

	@Override
	public boolean wrappedEnd () {
		boolean returnValue = wrappedEnd;
		wrappedEnd = false; // no longer wrapping
		return returnValue;
	}

	@Override
	public void setNumFramesExtracted(int numFrames) {
		numExtractedFrames = numFrames;
	}

	// Get frame Path for currently displayed frame
	@Override
	public String getVideoCacheFramePath () {

		// Set currentFrame
		if (cachedVideoFrameDir == null)
			cachedVideoFrameDir = getExternalFilesDir(null).getAbsolutePath() + "/cache/";

		// The displayed frame follows the audio time. For example, time 0.5 with 300 extracted
		// frames gives frame-00150.png. An unset or zero time gives frame-00000.png.
		frameNum = 0;

		if (runningPCMtime > 0) {
			frameNum = runningPCMtime * numExtractedFrames;
		}

		String fileVideoFrameFile = String.format("frame-%05d.png", (int) frameNum);
		return cachedVideoFrameDir + fileVideoFrameFile;
	}

	@Override
	public int getExportStatus() {
		return exportStatus;
	}

	@Override
	public void setExportStatus(int status) {
		exportStatus = status;
		// Dropping the runner lets the next exportVideo build a new one.
		if (status == 0) {
			exportRunner = null;
		}
	}

	@Override
	public int getExportStatusDetails() {
		return exportStatusDetails;
	}

	@Override
	public void setExportStatusDetails(int status) {
		exportStatusDetails = status;
	}


	@Override
	public void exportVideo (Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffect, Array<String> shaderSymbolArray, ConcurrentHashMap<String, Float> shaderControls, Texture kernelFxTexture, Texture noiseTexture ) {
		// Only acts from status 0. It moves to 1 ("requested"), and an existing runner is kept
		// rather than replaced. setExportStatus(0) is what clears it.
		if (exportStatus == 0) {
			exportStatus = 1;
			if (exportRunner ==null) {
				Log.d(TAG,"Source bitrate: " + sourceVideoBitRate);
				int targetBitRate = sourceVideoBitRate; // the source's stays for the next export
				// Only sources with a known bitrate between 0 and 15 Mbit/s are scaled. Others,
				// including the unset value -1, are passed on unchanged. The multiplier is 3x² −
				// 6x + 4 with x = source / 15e6, so it runs from 4 down to 1. For example, 5
				// Mbit/s gives x = 1/3, a multiplier of about 2.33 and a target of about 11.7
				// Mbit/s. 1.5 Mbit/s gives 3.43 and about 5.1 Mbit/s.
				if ( sourceVideoBitRate < 15e6 && sourceVideoBitRate>0 ) {
					float startBitratef = 4;
					float changeBitratef =-3;
					float maxSrcBitratef= 15e6f;
					float bitrateMatchMultiplier = easeOutQuad(sourceVideoBitRate,startBitratef,changeBitratef,maxSrcBitratef);
					// The compound assignment truncates the float product back to an int.
					targetBitRate *= bitrateMatchMultiplier;
					Log.d(TAG,"Target bitrate: " + targetBitRate + ", source multiplier is: " + bitrateMatchMultiplier);
				}
				exportRunner = new ExportRunner(this, importedVideoPath, targetBitRate, resampledPCM, recordingTimeStamps, presetEffect, shaderSymbolArray, shaderControls, kernelFxTexture, noiseTexture );
			}
		}
	}

	/**
	 * Quadratic ease-out: the value starts at b when t = 0 and reaches b + c when t = d, with the
	 * slope flattening toward d.
	 */
	private float easeOutQuad (float t,float b , float c, float d) {
		t /= d;
		return -c * t*(t-2) + b;
	}

	@Override
	public float getExportProgress() {
		if (exportRunner != null)
			return exportRunner.getProgress();
		else
			return -1;
	}


	// VideoTrim
	@Override
	public void trimmerRun(String sourceFilePath) {

		setExtractVideoFramesToTexture(new EffectExtractVideoFramesToTexture());

		// If trimmerRun is called with specific params, use that path, if not then use the lastImportedvideo as source
		String source;
		// With a null argument, the most recently imported video is used.
		if (sourceFilePath == null)
			source = importedVideoPath;
		else
			source = sourceFilePath;
		final String sourcePath = source;

		Thread th = new Thread() {
			@Override
			public synchronized void run() {
				try {
					// Reads the field when the thread runs, not when it was created. Any failure,
					// including a null extractor, is caught and logged.
					numExtractedFrames = cachedExtractVideoFramesToTexture.extractFramesInit(sourcePath);
				} catch (Throwable th) {
					Log.d(TAG, "trimmerRun() threw exception: " + (th.getMessage() != null ? th.getMessage() : "NO MESSAGE"));
					th.printStackTrace();
				}
			}
		};
		th.start();
	}

	// This is needed to make GLPreviewRenderer to use the instance of EVFTT that's running in MainActivity
	public void setExtractVideoFramesToTexture(ExtractVideoFramesToTexture cachedExtractVideoFramesToTexture) {
		this.cachedExtractVideoFramesToTexture = cachedExtractVideoFramesToTexture;
	}

	@Override
	public int trimmerDecodeFrame (boolean seek, float timeSeconds, int textureHandle) {
		if (cachedExtractVideoFramesToTexture != null)
			return cachedExtractVideoFramesToTexture.trimmerDecodeFrame(seek, timeSeconds, textureHandle);
		else
			return 0;
	}

	@Override
	public void trimmerSetSize (int width, int height) {
		if (cachedExtractVideoFramesToTexture != null) {
			cachedExtractVideoFramesToTexture.trimmerSetSize(width, height);
		}
	}

	@Override
	public Vector2 trimmerGetOrigSize () {
		if (cachedExtractVideoFramesToTexture != null)
			return cachedExtractVideoFramesToTexture.trimmerGetOrigSize();
		else
			return null;

	}

	// This will return last frames presentationTimeUs, this can be used from renderer to store it until after for the encoder
	@Override
	public long trimmerGetLastFramePresentationUs() {
		if (cachedExtractVideoFramesToTexture != null)
			return cachedExtractVideoFramesToTexture.trimmerGetLastFramePresentationUs();
		else
			return -1;
	}

	// The length of the video in the trimmer
	@Override
	public long trimmerGetDurationUs() {
		if (cachedExtractVideoFramesToTexture != null)
			return cachedExtractVideoFramesToTexture.trimmerGetDurationUs();
		else
			return -1;
	}

	@Override
	public void trimmerStop(boolean trimAccepted, float trimBegin, float trimEnd) {
		// The result is stored before the extractor is stopped, so the trimmer getters stay valid
		// afterwards.
		this.trimAccepted = trimAccepted;
		this.trimBegin = trimBegin;
		this.trimEnd = trimEnd;
		if(cachedExtractVideoFramesToTexture != null) {
			cachedExtractVideoFramesToTexture.trimmerStop();
			setExtractVideoFramesToTexture(null);
		}
	}

	@Override
	public boolean trimmerIsAcceptedResult() {
		return trimAccepted;
	}

	@Override
	public float trimmerGetBegin() {
		return trimBegin;
	}

	@Override
	public float trimmerGetEnd() {
		return trimEnd;
	}



	public void setAudioPlayer (AudioPlayer lastAudioPlayer) {
		audioPlayer = lastAudioPlayer;
	}

	@Override
	public void audioPlayerDispose() {
		if(audioPlayer != null) {
			audioPlayer.dispose();
		}
	}

	@Override
	public void audioPlayerStop() {
		if(audioPlayer != null) {
			audioPlayer.stop();
		}
	}

	@Override
	public void audioPlayerAudible(boolean isAudible) {
		if(audioPlayer != null) {
			audioPlayer.setAudible(isAudible);
		}
	}

	@Override
	// If we want audioPlayer to stop automatically after end
	public void audioPlayerPlay(float start, float end){
		if (audioPlayer != null) {
			audioPlayer.play(start, end);
		}
	}

	@Override
	public boolean audioPlayerIsPlaying() {
		if (audioPlayer != null)
			return audioPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public Object getOpenGLDrawSync() {
		return openGLDrawSync;
	}

	@Override
	public boolean getOpenGLDrawDone()  {
		return openGLDrawDone;
	}

	@Override
	public void setOpenGLDrawDone(boolean done) {
		openGLDrawDone = done;
	}

}
