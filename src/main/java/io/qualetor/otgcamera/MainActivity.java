/*
 * Runs one full-screen activity that finds attached UVC video devices over USB and moves each one
 * through permission, initialization and error states, while showing a stack of fragments that
 * receive camera-list, battery and orientation updates. USB attach, detach and permission
 * broadcasts, lifecycle callbacks and error-dialog buttons post their camera work to one
 * single-thread executor, where the camera list is changed and device states are moved forward by
 * cameraUpdateDevices until nothing changes. Pushing and popping keep the activity's own stack in
 * step with the support FragmentManager back stack, and only the top fragment may push or pop. A
 * static reference, set in onCreate and cleared in onDestroy, lets fragments reach the activity.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.MainThreadTimer;
import io.qualetor.otgcamera.util.RenderThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends AppCompatActivity
{
	static final String TAG = MainActivity.class.getName();

	public static final float BATTERY_LOW_THRESHOLD = 25.0f; /// display warning battery power level drops below this
	public static final float BATTERY_FULL_THRESHOLD = 90.0f;
	/**
	 * Minimum gap in milliseconds between two battery warnings, compared with a monotonic clock. A
	 * warning shown at t=5000 ms is shown again no earlier than t=15001 ms, because the test is
	 * strictly greater than.
	 */
	public static final long BATTERY_WARNING_MIN_TIME_DELTA = 10000;
	/**
	 * How long the warning text stays visible, in milliseconds, passed to FadeAnimator.show.
	 */
	private static final long warningDisplayInterval = 3000;
	/**
	 * Passed once to the FadeAnimator that shows and hides the warning view.
	 */
	private static final long warningAnimationInterval = 200;
	/**
	 * Handle returned by displayWarningMessage: the shown String for the animated view, or a
	 * Toast. It is null while no battery warning is up.
	 */
	Object mBatteryWarningMessage = null;
	/**
	 * Millisecond time of the last battery warning, taken from System.nanoTime; 0 means none has
	 * been shown yet.
	 */
	long mBatteryWarningLastTime = 0;
	private FadeAnimator mWarningFadeAnimator;
	private TextView mWarningMessageView;

	/**
	 * Intent filter string for USB permission request
	 */
	private static final String ACTION_USB_PERMISSION = "io.qualetor.otgcamera.USB_PERMISSION";

	private UsbManager mUsbManager;

	private KioskMode mKioskMode;


	/**
	 * Set at the start of onCreate and cleared at the end of onDestroy; outside that span the
	 * getters below see null.
	 */
	private static MainActivity mSharedMainActivity = null;

	@Nullable
	public static MainActivity getSharedMainActivityOrNull(){ return mSharedMainActivity; }

	@NonNull
	public static MainActivity getSharedMainActivity(){
		// Fragments and static helpers use this, so any call made before onCreate or after
		// onDestroy fails loudly instead of returning null.
		MainActivity activity = getSharedMainActivityOrNull();
		if( activity == null ) throw new IllegalStateException("Activity doesn't exist");
		return activity;
	}


	/**
	 * Registered in onStart and unregistered in onStop, so battery updates reach fragments only
	 * while the activity is started. ACTION_BATTERY_CHANGED is sticky, so registering delivers the
	 * current state at once.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			int battery_status = intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
			// A full battery counts as charging, so a device sitting full on a charger never gets
			// the low-battery warning.
			final boolean isCharging = battery_status == BatteryManager.BATTERY_STATUS_CHARGING
                                       || battery_status == BatteryManager.BATTERY_STATUS_FULL;

			int battery_level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
			int battery_max = intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
			// Scales level by the reported scale: level 20 of scale 100 gives 20.0, and level 40
			// of scale 200 also gives 20.0, which is below the 25% threshold.
			final float batteryLevelPercent = 100.0f * (float) battery_level / (float) battery_max;

			Log.d( TAG, String.format( "Battery receiver: status=%d, level=%.0f",
					battery_status, batteryLevelPercent ) );

			runOnUiThread( () -> {
				// Every fragment in the stack is told, not only the top one, so hidden fragments
				// keep their battery display current.
				for( FragmentBase f : mFragments ) {
					f.onBatteryStatusUpdate( isCharging, batteryLevelPercent );
				}

				// The warning stays only when discharging below 25% and the top fragment does not
				// suppress it; with no top fragment it is not suppressed.
				boolean shouldCancelWarning = true;
				if( !isCharging && batteryLevelPercent < BATTERY_LOW_THRESHOLD ) {
					if( mCurrentUIFragment == null || !mCurrentUIFragment.suppressBatteryWarning() )
						shouldCancelWarning = false;
				}
				if( shouldCancelWarning ) {
					if( mBatteryWarningMessage != null ) {
						cancelWarningMessage( mBatteryWarningMessage );
						mBatteryWarningMessage = null;
					}
				} else {
					// nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the
					// gap between warnings.
					long timeInMillis = System.nanoTime() / 1000000;
					if( mBatteryWarningLastTime == 0 || ( timeInMillis - mBatteryWarningLastTime) > BATTERY_WARNING_MIN_TIME_DELTA ) {
						mBatteryWarningMessage = displayWarningMessage( getString(R.string.battery_warning_test),
								true );
						mBatteryWarningLastTime = timeInMillis;
					}
				}
			});
		}
	};



	/**
	 * Base for every fragment in the activity's stack. It tracks the storage permission and
	 * supplies hook methods that do nothing by default; the activity calls them on pushes, pops,
	 * lifecycle, battery, orientation and camera-list changes.
	 */
	public static class FragmentBase extends Fragment
	{
		/**
		 * Request code used to pick the storage result out of all permission results this fragment
		 * receives.
		 */
		private static final int STORAGE_PERMISSION_GRANTED_RC = 4097;
		private boolean mIsWriteExternalStoragePermissionGranted;
		private Runnable mRunOnStoragePermissionDenied;
		private Runnable mRunOnStoragePermissionGranted;

		protected boolean isWritePermissionGranted()
		{ return  mIsWriteExternalStoragePermissionGranted; }

		@Override
		public void onRequestPermissionsResult(int requestCode,
		                                       @NonNull String[] permissions,
		                                       @NonNull int[] grantResults)
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			// Only the first grant result decides; none, as from an interrupted request, is a refusal.
			// Both callbacks are cleared so each request runs at most one of them.
			if( requestCode == STORAGE_PERMISSION_GRANTED_RC ) {
				mIsWriteExternalStoragePermissionGranted = ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED );
				Runnable r = ( mIsWriteExternalStoragePermissionGranted ? mRunOnStoragePermissionGranted : mRunOnStoragePermissionDenied );
				if( r != null ) r.run();
				mRunOnStoragePermissionDenied = null;
				mRunOnStoragePermissionGranted = null;
			}
		}

		/**
		 * The callbacks are stored before the request, and a second call before the result arrives
		 * replaces the first pair. The first grant result checked in onRequestPermissionsResult is
		 * WRITE on O and later, and READ on earlier versions.
		 */
		protected void askForWritePermission( Runnable onPermissionGranted, Runnable onPermissionDenied )
		{
			mRunOnStoragePermissionGranted = onPermissionGranted;
			mRunOnStoragePermissionDenied = onPermissionDenied;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                   Manifest.permission.READ_EXTERNAL_STORAGE },
						STORAGE_PERMISSION_GRANTED_RC );
			} else {
				requestPermissions( new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
						STORAGE_PERMISSION_GRANTED_RC );
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Read again on every start, so a permission granted or revoked in system settings
			// while the fragment was stopped is seen.
			mIsWriteExternalStoragePermissionGranted = ( ActivityCompat.checkSelfPermission( getActivity(),
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED );
		}

		/**
		 * Both static helpers go through getSharedMainActivity, so they throw
		 * IllegalStateException when no activity exists.
		 */
		public static void runOnUiThread( Runnable r )
		{ MainActivity.getSharedMainActivity().runOnUiThread( r ); }

		public static void postOnCameraOperationQueue( Runnable r ) {
			MainActivity.getSharedMainActivity().postOnCameraOperationQueue( r );
		}

		/**
		 * Calls from any fragment other than the top one are silently ignored, so a hidden
		 * fragment cannot change the stack.
		 */
		public void pushFragment( FragmentBase fragment )
		{
			MainActivity mainActivity = MainActivity.getSharedMainActivity();
			if( mainActivity.mCurrentUIFragment == this )
				mainActivity.pushFragment( fragment );
		}

		protected void popFragment()
		{
			MainActivity activity = MainActivity.getSharedMainActivity();
			if( activity.mCurrentUIFragment == this )
				activity.popFragment();
		}

		public void onCameraListUpdated( final ArrayList<UVCDevice> usbCameras )
		{}

		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState)
		{
			super.onActivityCreated( savedInstanceState );
			// A newly added fragment gets its visible hook when its activity is created, not only
			// on later pops and activity starts.
			onFragmentBecameVisible();
		}

		/// Fragment state is intentionally not saved.
		@Override
		public void onSaveInstanceState(Bundle outState)
		{}

		public void onFragmentBecameVisible()
		{}

		public void onFragmentBecameInvisible()
		{}

		/// When locked in on the fragment, return true if battery warning isnt needed for this fragment
		public boolean suppressBatteryWarning() { return false; }

		/**
		 * Return true to consume the back press; false lets the activity pop this fragment, or
		 * finish if it is the last one.
		 */
		public boolean onBackPressed() {
			return false;
		}

		public void onOrientationChanged( boolean portraitMode )
		{}

		public void onBatteryStatusUpdate( boolean isCharging, float batteryPercent )
		{}
	}

	/**
	 * After every push and pop this is the top of mFragments; it is null only before the first
	 * push.
	 */
	FragmentBase mCurrentUIFragment;
	Stack<FragmentBase> mFragments = new Stack<>();

	@Override protected void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);
		// Attach intents delivered to a running activity take the same path as the attach
		// broadcast.
		if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( intent.getAction() ) )
			onDeviceAttachedIntent( intent );
	}

	/**
	 * Broadcast receiver to handle USB Device detached broadcasts
	 */
	private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver()
	{
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( action == null ) return;
			switch( action ) {
				case UsbManager.ACTION_USB_DEVICE_DETACHED -> {
					if ( !mIsActive ) return;
					UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (usb_device == null) return;
					// The name is copied out because the lookup runs later on the camera queue,
					// which owns mUSBCameras.
					final String deviceName = usb_device.getDeviceName();
					Log.d("USBCamera", "Detached");
					mCameraOperationQueue.execute(() -> {
						UVCDevice device = null;
						// An index loop lets the matching entry be removed right where it is
						// found; matching is by device name only.
						for (int i = 0; i < mUSBCameras.size(); i++) {
							if (deviceName.equals(mUSBCameras.get(i).deviceName)) {
								device = mUSBCameras.get(i);
								mUSBCameras.remove(i);
								break;
							}
						}
						if (device == null) return;
						// While its error dialog is showing, the device is only dropped from the
						// list here; the dialog's OK handler does the shutdown.
						if (device.state == UVCDevice.State.stateErrorDialogDisplayed) return;
						device.shutdown();
						device.state = UVCDevice.State.stateDeviceGone;
						cameraNotifyCurrentFrame();
					});
				}
			}
		}
	};

	/**
	 * The list of all USB devices we found and try to interact with.
	 * Should be modified on mCameraOperationQueue thread only.
	 */
	final ArrayList<UVCDevice> mUSBCameras = new ArrayList<>();


	/**
	 * One worker thread, so queued camera tasks run one at a time in the order they were posted
	 * and never race on mUSBCameras or device states.
	 */
	final ExecutorService mCameraOperationQueue = Executors.newSingleThreadExecutor();


	/**
	 * True as soon as any interface is video class with subclass 2; devices with no such interface
	 * are never added.
	 */
	private boolean isRightKindOfDevice( UsbDevice device )
	{
		int count = device.getInterfaceCount();
		for ( int i = 0; i < count ; ++i ) {
			UsbInterface ui = device.getInterface( i );
			// Video=14, Subclass=2 is needed to read UVC devices
			if( ui.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && ui.getInterfaceSubclass() == 2 )
				return true;
		}
		return false;
	}

	/**
	 * Add device to our list of usb camera devices. [Re]run update devices if returns true.
	 * @param device USB device to add, if it is UVC
	 * @return true when device added or updated.
	 */
	private boolean cameraAddDeviceToList( UsbDevice device )
	{
		if( !isRightKindOfDevice( device ) ) return false;
		final String deviceName = device.getDeviceName();
		Log.d( TAG, String.format( "Device %s [%04x:%04x] found",
			deviceName, device.getVendorId(), device.getProductId() ) );

		// Duplicates are found by device name; an existing entry keeps its state and the method
		// returns false.
		boolean hasDevice = false;
		for( UVCDevice uvcDevice : mUSBCameras ) {
			if( uvcDevice.deviceName.equals( deviceName ) ) {
				hasDevice = true;
				break;
			}
		}
		if( !hasDevice ) {
			mUSBCameras.add( new UVCDevice( device ) );
			return true;
		}
		return false;
	}

	/**
	 * Try to add all devices and update all of their states.
	 * If state is changed, try updating again.
	 * Should be run in camera queue only.
	 */
	private void cameraAddAllDevices()
	{
		// Only adds entries and never removes them; cameraUpdateDevices runs even when nothing new
		// was added, so pending states still move forward.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for( String name : deviceList.keySet() ) {
			UsbDevice device = deviceList.get( name );
			cameraAddDeviceToList( device );
		}
		cameraUpdateDevices();
	}

	/**
	 * Returns true only when the camera initialized. An open failure sets error 12 and
	 * stateVideoError with no dialog; an initialize failure closes the connection and hands the
	 * code to the error dialog.
	 */
	private boolean cameraInitializeDevice( UVCDevice d )
	{
		UsbDeviceConnection connection = mUsbManager.openDevice( d.device );
		if( connection == null ) {
			d.state = UVCDevice.State.stateVideoError;
			d.errorCode = 12;
			return false;
		}

		USBCamera usbCamera = new USBCamera( connection.getFileDescriptor(),
			connection.getRawDescriptors() );
		int errorCode = usbCamera.initialize();
		d.errorCode = errorCode;
		if( errorCode != 0 ) {
			connection.close();
			cameraDisplayErrorDialogIfNeeded( d );
			return false;
		}

		// The callback may arrive on any thread, so handling of fatal errors is posted to the
		// camera queue. Fatal errors with code 12, and all non-fatal ones, are only logged.
		usbCamera.setErrorCallback( ( int _errorCode, boolean fatalError) -> {
			if( fatalError && _errorCode != 12 )
				mCameraOperationQueue.execute( ()->{
					// If that is possible that the mUSBCameras list could change in the time we
					// execute here, so, validate
					if( d.state != UVCDevice.State.stateVideoStarted ) return;
					int idx = mUSBCameras.indexOf( d );
					if( idx < 0 ) return;
					d.errorCode = _errorCode;
					cameraDisplayErrorDialogIfNeeded( d );
				});
			Log.d( TAG, String.format( "Error callback, errorCode=%d, isFatal=%s", _errorCode, String.valueOf(fatalError) ) );
		});

		USBCamera.DeviceInfo deviceInfo = usbCamera.getDeviceInfo();
		int[] intf = usbCamera.getStreamingInterfaces();

		// The device fields are filled only after a successful initialize, so failed devices keep
		// no connection.
		d.connection = connection;
		d.usbCamera = usbCamera;
		d.streamingInterface = intf[0];
		if( deviceInfo != null ) {
			d.serialNumber = deviceInfo.getSerialNumber();
			d.productName = deviceInfo.getProduct();
			d.manufacturerName = deviceInfo.getManufacturer();
		}
		d.state = UVCDevice.State.stateVideoInitialized;
		return true;
	}

	final void cameraNotifyCurrentFrame()
	{
		// Read once into a local, so both notifications below reach the same fragment even if the
		// UI thread pushes another one meanwhile.
		FragmentBase f = mCurrentUIFragment;
		if( f != null ) {
			f.onCameraListUpdated( mUSBCameras );

			boolean needRestart = false;
			// The index moves on only when nothing was removed, so neighbouring reset entries are
			// not skipped.
			for( int i = 0; i < mUSBCameras.size(); ) {
				if( mUSBCameras.get( i ).state == UVCDevice.State.stateCameraReset ) {
					mUSBCameras.remove( i );
					needRestart = true;
				} else
					i += 1;
			}
			if( needRestart ) {
				// The fragment first sees the list with the reset devices, then without them.
				// Example: [A started, B reset] is shown, then [A], and after 2 seconds a rescan
				// adds a fresh entry for B's device if the activity is still started.
				f.onCameraListUpdated( mUSBCameras ); // Update the list of visible cameras

				// Get myself after 2 seconds again
				MainActivity context = this;
				new MainThreadTimer().schedule( ()->{
					if( context.mIsActive )
						mCameraOperationQueue.execute( ()->context.cameraAddAllDevices() );
				}, 2000);
			}
		}
	}

	/**
	 * Try to find out if we can move any state forward, based on existing device list and
	 * it`s states. Will do some stuff on queue only, so it should be also run in a queue only.
	 * @return true if we moved the state forward and true in any of those cases:
	 * 1) If the state was changed because we got permission
	 * 2) If the state was changed because we initialized the camera, but asked to update list
	 *    of the devices to show.
	 * The only time when this method should be invoked without return value == true afterwards
	 * is after we are sure we know if we have any new cameras or not.
	 */
	private boolean cameraSetupNewDevice()
	{
		// Devices are not moved forward while stopped; onStart runs a full scan again.
		if( !mIsActive ) return false;
		// One outstanding permission request or one open error dialog halts the whole pass, so the
		// system shows one prompt at a time. The pass resumes from the permission receiver or the
		// dialog's OK button.
		for( UVCDevice d : mUSBCameras ) {
			if( d.state == UVCDevice.State.statePermissionAsked ) return false;
			if( d.state == UVCDevice.State.stateErrorDialogDisplayed ) return false;
		}

		for( UVCDevice d : mUSBCameras ) {
			// Devices carrying an error code are skipped until cameraResetError clears it.
			if( d.errorCode != 0 ) continue;

			if( d.state == UVCDevice.State.statePermissionNotAsked ) {
				// A device that already has permission goes straight to granted and is initialized
				// in this same pass.
				if( !mUsbManager.hasPermission( d.device ) ) {
					d.state = UVCDevice.State.statePermissionAsked;
					Log.d( TAG, String.format( "Asking for permission for device %s", d.deviceName ) );
					mUsbManager.requestPermission( d.device,
							PendingIntent.getBroadcast( this, 0, new Intent( ACTION_USB_PERMISSION ), 0 ) );
					// After this, the next pass sees statePermissionAsked and returns false, which
					// ends the loop in cameraUpdateDevices.
					return true;
				} else d.state = UVCDevice.State.statePermissionGranted;
			}

			if( d.state == UVCDevice.State.statePermissionGranted ) {
				if( cameraInitializeDevice( d ) ) cameraNotifyCurrentFrame();
				// Returns true even when initialization failed. The failed device then has a
				// nonzero errorCode or a dialog state, so the next pass skips it and the loop
				// still ends.
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing for error code 0. Otherwise it looks up a string resource named from the code,
	 * e.g. 5 gives "uvcerror_5", and falls back to the generic message formatted with the code;
	 * Locale.US keeps the digits ASCII so the name can match.
	 */
	public void cameraDisplayErrorDialogIfNeeded( UVCDevice d )
	{
		if( d.errorCode == 0 ) return;
		int id = getResources().getIdentifier( String.format(Locale.US, "uvcerror_%d",
			d.errorCode),
			"string", getPackageName() );
		final String devErrMessage = ( id != 0 ? getString( id ) :
			String.format( getString( R.string.uvcerror ), d.errorCode ) );

		final MainActivity context = this;
		// Set on the calling thread before the dialog is posted, so cameraSetupNewDevice stops at
		// once instead of after the UI thread runs.
		d.state = UVCDevice.State.stateErrorDialogDisplayed;
		runOnUiThread( () -> {
			new AlertDialog.Builder( context )
				.setTitle( R.string.uvcerror_title )
				.setMessage( devErrMessage )
				.setPositiveButton( R.string.general_ok, (dialog, which) -> {
					// The OK button sends the shutdown back to the camera queue, then refreshes
					// the fragment and resumes the device passes that the dialog had halted.
					context.mCameraOperationQueue.execute( () -> {
						d.state = UVCDevice.State.stateVideoError;
						d.shutdown();
						context.cameraNotifyCurrentFrame();
						context.cameraUpdateDevices();
					});
				})
				.show();
		});

	}

	/**
	 * Move device states forward until nothing changes any more.
	 */
	final void cameraUpdateDevices()
	{
		while( cameraSetupNewDevice() );
	}

	/**
	 * Works only on a device in stateVideoError. It clears the error and initializes directly
	 * without asking for permission; on success the state becomes stateVideoInitialized.
	 */
	public boolean cameraResetError( UVCDevice device )
	{
		if( device.state != UVCDevice.State.stateVideoError )
			return false;
		device.state = UVCDevice.State.statePermissionNotAsked;
		device.errorCode = 0;
		return cameraInitializeDevice( device );
	}

	public void postOnCameraOperationQueue( Runnable r ) {
		mCameraOperationQueue.execute( r );
	}

	/**
	 * This is called when a new USB camera is attached.
	 * @param intent the broadcast intent
	 */
	void onDeviceAttachedIntent( Intent intent )
	{
		String action = intent.getAction();
		// Runs before the started check, so an attach while stopped still switches the main menu
		// to IntubateFragment.
		handleNewCameraEvent();
		if( !mIsActive ) return;

		if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( action ) ) {
			UsbDevice usb_device = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );
			if( usb_device == null ) return;
			Log.d( "USBCamera", "Attached" );
			mCameraOperationQueue.execute( () -> {
				cameraAddDeviceToList( usb_device );
				cameraUpdateDevices();
			});
		}
	}

	public void sendCameraUpdateToFragment()
	{
		mCameraOperationQueue.execute( () -> {
			cameraNotifyCurrentFrame();
		});
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Set first, so fragments created during this method can already reach the activity.
		MainActivity.mSharedMainActivity = this;
		USBCameraPreferences.readFromPreferences( this );

		// Window features must be requested before any content is set, hence before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Passing null drops saved state, so the fragment stack is always rebuilt: the main menu,
		// with IntubateFragment over it. This matches FragmentBase saving nothing.
		super.onCreate( null );
		setContentView( R.layout.activity_main );

		mWarningMessageView = (TextView) findViewById( R.id.main_activity_warning_text );
		mWarningFadeAnimator = new FadeAnimator( mWarningMessageView, warningAnimationInterval );

		mUsbManager = (UsbManager) getSystemService( Context.USB_SERVICE );
		// The detach receiver stays for the activity's whole life; the permission and battery
		// receivers are registered in onStart.
		registerReceiver( mUsbDetachReceiver,
			new IntentFilter( UsbManager.ACTION_USB_DEVICE_DETACHED )        );

		// The main menu is the bottom of the stack and gets no back-stack entry, so popFragment
		// never removes it.
		pushFragment( new MainMenuFragment() );
		pushFragment( new IntubateFragment() );

		mKioskMode = new KioskMode(this);
		mKioskMode.setKioskLevel( mKioskMode.readKioskLevelFromPreferences() );

		if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( getIntent().getAction() ) )
			handleNewCameraEvent();

		AnnouncementService.subscribeToAnnouncements();
	}

	@Override
	protected void onDestroy()
	{
		RenderThread.stopRenderThread();

		unregisterReceiver( mUsbDetachReceiver );
		super.onDestroy();
		// shutdown lets tasks already queued finish but refuses new ones; the static reference is
		// cleared after this.
		mCameraOperationQueue.shutdown();

		UpdateManager.unregister();
		mSharedMainActivity = null;
	}

	/**
	 * True between onStart and onStop. Receivers and queued camera tasks check it before moving
	 * devices forward.
	 */
	boolean mIsActive;

	@Override
	protected void onStart()
	{
		mIsActive = true;
		if( mKioskMode != null )
			mKioskMode.setActivityLock(this);
		MainActivity context = this;
		// On the queue, devices stopped by onStop are initialized again first, then the device
		// list is rescanned and states moved forward, and the fragment is told.
		mCameraOperationQueue.execute( ()-> {
			// Reinitialize every device that was stopped
			for( UVCDevice uvcDevice : context.mUSBCameras ) {
				if( uvcDevice.state == UVCDevice.State.stateVideoStopped )
					context.cameraInitializeDevice( uvcDevice );
			}

			context.cameraAddAllDevices();
			context.cameraNotifyCurrentFrame();
		});
		super.onStart();
		registerReceiver( mUsbPermissionReceiver, new IntentFilter( ACTION_USB_PERMISSION ) );
		registerReceiver( mBatteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED) );

		if( mCurrentUIFragment != null )
			mCurrentUIFragment.onFragmentBecameVisible();
	}

	@Override
	protected void onStop()
	{
		// Cleared first, so passes already queued stop moving devices forward.
		mIsActive = false;
		unregisterReceiver( mUsbPermissionReceiver );
		unregisterReceiver( mBatteryReceiver );
		if( mCurrentUIFragment != null )
			mCurrentUIFragment.onFragmentBecameInvisible();
		super.onStop();

		MainActivity context = this;
		// Devices are marked stateVideoStopped before shutdown, which is the state onStart looks
		// for to reinitialize them.
		mCameraOperationQueue.execute( () -> {
			// Shutdown every device that is started or initialized.
			for( UVCDevice d : context.mUSBCameras ) {
				if( d.state == UVCDevice.State.stateVideoInitialized ||
						d.state == UVCDevice.State.stateVideoStarted ) {
					d.state = UVCDevice.State.stateVideoStopped;
					d.shutdown();
				}
			}
		});
	}

	/**
	 * Returns null when the manifest has no meta-data or the key is missing.
	 */
	private String getHockeyAppID()
	{
		String hockeyAppId = null;
		try {
			ApplicationInfo app_info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app_info.metaData;
			if( bundle != null )
				hockeyAppId = bundle.getString( "net.hockeyapp.android.appIdentifier", null );
		} catch( PackageManager.NameNotFoundException e ) {}

		return hockeyAppId;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The crash description is the logcat dump followed by a dashed separator and the camera's
		// extended log; a read failure before the end gives an empty description.
		CrashManager.register( this, getHockeyAppID(), new CrashManagerListener() {
			@Override
			public String getDescription() {
				String log = "";
				try {
					Process process = Runtime.getRuntime().exec( "logcat -d");
					BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()) );
					StringBuilder log_builder = new StringBuilder();
					String line;
					while( (line = bufferedReader.readLine() ) != null ) {
						log_builder.append( line );
						log_builder.append( System.lineSeparator() );
					}
					bufferedReader.close();
					log = log_builder.toString();
					log += ( "\n------------\n" + USBCamera.getExtendedLog() );
				} catch( IOException e ) {}
				return log;
			}
		});
		UpdateManager.register(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		UpdateManager.unregister();
	}
	//end of hockeyapp


	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged(newConfig);
		// Only the top fragment learns of orientation changes.
		if( mCurrentUIFragment != null )
			mCurrentUIFragment.onOrientationChanged( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT );
	}

	/**
	 * Broadcast receiver to handle USB permissions
	 */
	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( !ACTION_USB_PERMISSION.equals(action)) return;
			UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usb_device == null) return;
			final String deviceName = usb_device.getDeviceName();
			final boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

			mCameraOperationQueue.execute( () -> {
				for (UVCDevice d : mUSBCameras) {
					if( !deviceName.equals(d.deviceName) ) continue;
					// Granted devices are initialized on the next pass; denied devices are neither
					// asked again nor initialized by cameraSetupNewDevice.
					d.state = isGranted ? UVCDevice.State.statePermissionGranted : UVCDevice.State.statePermissionDenied;
					if (mIsActive) cameraUpdateDevices();
					break;
				}
			});

		}
	};


	private void pushFragment( FragmentBase f )
	{
		if( mCurrentUIFragment != null && mIsActive )
			mCurrentUIFragment.onFragmentBecameInvisible();

		// The tag is the stack size before the push, so the third fragment gets "2"; only
		// fragments above the bottom get back-stack entries, so popBackStack removes exactly the
		// latest push.
		int nFragment = mFragments.size();
		final String tag = Integer.toString( nFragment );

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add( R.id.main_activity_fragment_container, f, tag );
		if( nFragment > 0 ) ft.addToBackStack( tag );
		mFragments.push( f );
		mCurrentUIFragment = f;
		// Allowing state loss lets a push happen after the state is saved, such as from an attach
		// intent, without throwing.
		ft.commitAllowingStateLoss();
	}

	/// Pop this current fragment from this fragment stack and show the previous one
	private void popFragment()
	{
		int nFragment = mFragments.size();
		// The bottom fragment is never popped; the back press then falls through to the default
		// handling.
		if( nFragment <= 1 ) {
			return;
		}

		if( mCurrentUIFragment != null && mIsActive ) {
			mCurrentUIFragment.onFragmentBecameInvisible();
		}

		FragmentManager fm = getSupportFragmentManager();
		if( nFragment >= 2 ) {
			fm.popBackStack();
		}
		mFragments.pop();
		mCurrentUIFragment = mFragments.peek();

		mCurrentUIFragment.onFragmentBecameVisible();
	}

	@Override
	public void onBackPressed()
	{
		// The top fragment sees the press first; otherwise the stack is popped, or the default
		// action finishes the activity when only one fragment is left.
		if( mCurrentUIFragment == null || !mCurrentUIFragment.onBackPressed() ) {
			if (mFragments.size() <= 1)
				super.onBackPressed();
			else
				popFragment();
		}
	}

	private void handleNewCameraEvent()
	{
		// Only a main menu on top is replaced; any other top fragment is left as it is.
		if( mCurrentUIFragment != null && mCurrentUIFragment.getClass().equals( MainMenuFragment.class ) )
			pushFragment( new IntubateFragment() );
	}

	/**
	 * The returned handle is what cancelWarningMessage expects: the text for the animated view, or
	 * the Toast otherwise.
	 */
	public Object displayWarningMessage( String text, boolean warningMessageAnimated )
	{
		if( warningMessageAnimated ) {
			mWarningMessageView.setText( text );
			mWarningFadeAnimator.show( warningDisplayInterval );
			return text;
		}
		Toast t = Toast.makeText( this, text, Toast.LENGTH_LONG );
		t.show();
		return t;
	}

	public void cancelWarningMessage( Object warningMessageId )
	{
		// A String handle hides the view only if it still shows that same text, so a newer message
		// put up after it is not hidden.
		if( warningMessageId instanceof String ) {
			if( mWarningMessageView.getText().equals( warningMessageId ) )
				mWarningFadeAnimator.hide();
		} else if( warningMessageId instanceof Toast ) {
			Toast t = (Toast) warningMessageId;
			t.cancel();
		}
	}

	/**
	 * With a provider, schedules the upload of recordings to it; with null, cancels the upload.
	 */
	public static void enableCloudSync( MainActivity activity, CloudSync.Provider provider )
	{
		CloudSync.enable( activity, provider );
	}

	/**
	 * Hands an OAuth2 redirect's values to the provider, which checks the state, trades the code
	 * for a token off the UI thread, saves it and calls the sign-in's onAuthSuccess or onAuthError.
	 */
	public static void authorizeCloudApp( MainActivity activity, CloudSync.Provider provider, Bundle authResults )
	{
		// A null provider is ignored.
		if( provider != null )
			provider.authorize( activity, authResults );
	}
}
