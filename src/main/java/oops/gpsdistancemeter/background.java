/*
 * Runs a background service that counts GPS distance and shows it in an ongoing notification. A
 * partial wake lock is held from onCreate until onDestroy. onCreate restores the saved odometer,
 * posts the first notification, then starts GPSChecker. That thread waits for the GPS provider to
 * be on, asks the Handler to register the location listener, and then posts a refresh message on
 * every 50 ms pass. The listener adds to the totals on each fix. The Handler reads the shared
 * status fields, redraws the notification and saves the totals to the "SaveSate" preferences.
 * Bound clients reach the getters and setters through LocalBinder.
 */
package oops.gpsdistancemeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

public class background extends Service {

	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU keeps running while the screen is
	 * off.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private LocationManager mLocMan;
	private String mProvider;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Counts the fixes received. GPSChecker compares it against fiveSecondTemp to see whether new
	 * fixes keep arriving.
	 */
	private long mCount = 0;
	/**
	 * True until the first fix arrives. That fix becomes both the starting point and the previous
	 * point.
	 */
	boolean initCurrentLocationFlag = true;
	double firstLatitude;
	double firstLongitude;

	/**
	 * The previous fix, copied from templat/templong before each step's distance is measured.
	 */
	double lastLatitude;
	double lastLongitude;

	double curLatitude;
	double curLongitude;

	/**
	 * Holds the current fix so that the next callback can use it as the previous point.
	 */
	double templat;
	double templong;

	/**
	 * distanceBetween writes the distance into element 0 and, when the array is long enough, the
	 * initial bearing into element 1. Only element 0 is read.
	 */
	private float[] distance;
	private float[] distance2;
	/**
	 * Running total in metres, restored from preferences in onCreate, so it carries across service
	 * restarts. It is cleared only by setResultOdometerZero.
	 */
	private long resultOdometer;
	/**
	 * Trip total in metres. It is not restored in onCreate, so each new service instance starts it
	 * at 0.
	 */
	private long resultTripmeter;
	/**
	 * Straight-line distance in metres from the first fix to the latest one, not the path length.
	 */
	private long resultDistance;

	/**
	 * Display unit code read by the Handler: 0 m, 1 km, 2 ft, 3 yd, 4 mi, 5 nm. Any other value
	 * shows no distance text.
	 */
	private int distanceUnit;
	/**
	 * When false, the notification shows the frozen lastValue and saving stops. The listener keeps
	 * adding to the totals either way.
	 */
	private boolean canICalculateDistance;

	/**
	 * One notification id is shared by every notify and cancel call, so each update replaces the
	 * previous one.
	 */
	static final int NAPNOTI = 666;
	private NotificationManager mNotiManager;
	/**
	 * Chooses between the reflective Notification path (below 11) and Notification.Builder, and
	 * between GpsStatus and GnssStatus (below 24 or not).
	 */
	private int apiVersion;
	private boolean isExit;
	Notification noti;
	Notification.Builder noti2;
	Intent intent;
	PendingIntent content;
	

	/**
	 * Notification mode: 0 shows nothing (set in onDestroy), 1 waiting for a fix, 2 GPS off, 3
	 * show the distance. Written by printStatusMessage.
	 */
	private int showMessageControlOfGUI;

	boolean firstCheck = false;
	/**
	 * Receives fixes at the rate requested in the Handler and turns each fix into one step added
	 * to the odometer and the tripmeter.
	 */
	LocationListener mListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			try {
				if (location != null) {

					// mCount starts at 0 and only grows, so in practice the flag alone picks this
					// branch, on the first fix only.
					if (initCurrentLocationFlag == true && mCount >= 0) {
						curLatitude = location.getLatitude();
						curLongitude = location.getLongitude();
						lastLatitude = curLatitude;
						lastLongitude = curLongitude;
						initCurrentLocationFlag = false;

						firstLatitude = curLatitude;
						firstLongitude = curLongitude;

					} else {
						curLatitude = location.getLatitude();
						curLongitude = location.getLongitude();
						// The previous point is the fix stored in templat/templong by the last
						// callback.
						lastLatitude = templat;
						lastLongitude = templong;
					}

					templat = curLatitude;
					templong = curLongitude;

					mCount++;

					// On the first fix both points are equal, so 0 is added.
					Location.distanceBetween(lastLatitude, lastLongitude,
							curLatitude, curLongitude, distance);
					// Each step is truncated to whole metres before it is added, so a step of 0.9
					// m adds 0 and one of 12.7 m adds 12.
					long tempDist = (long) distance[0];
					resultOdometer = resultOdometer + tempDist;
					resultTripmeter = resultTripmeter + tempDist;

					// Measured from the fixed start point each time, so resultDistance is replaced
					// rather than added to.
					Location.distanceBetween(firstLatitude, firstLongitude,
							curLatitude, curLongitude, distance2);
					resultDistance = (long) distance2[0];

				}
			} catch (Exception ex) {
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			default:

			}
		}
	};
	
	public long getResultTripmeter(){
		return resultTripmeter;
	}
	
	public long getResultOdometer(){
		return resultOdometer;
	}
	
	public long getResultDistance(){
		return resultDistance;
	}
	
	public int getShowMessageControlOfGUI(){
		return showMessageControlOfGUI;
	}
	
	public void setDistanceUnit(int unit){
		distanceUnit = unit;
	}


	/**
	 * 0 before any event, 1 GPS started or no fix yet, 2 GPS stopped, 3 at least one fix.
	 * GPSChecker polls it.
	 */
	private int statusOfCurrentRunning = 0;
	/**
	 * The tripmeter value last shown while running; the paused notification shows it.
	 */
	private long lastValue;
	private GnssStatus.Callback gnssStatusCallback;

	/**
	 * Turns GPS events into statusOfCurrentRunning. On API 24 and above, the GnssStatus callback
	 * forwards into this same listener, so both paths share one mapping.
	 */
	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

		public void onGpsStatusChanged(int event) {

			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				statusOfCurrentRunning = 1;
				printStatusMessage(1);
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				statusOfCurrentRunning = 2;
				break;

			case GpsStatus.GPS_EVENT_FIRST_FIX:

				statusOfCurrentRunning = 3;
				printStatusMessage(3);

				break;

			// Satellite updates count as a fix only once the location listener has counted at
			// least one fix.
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (mCount >= 1) {
					statusOfCurrentRunning = 3;
				} else {
					statusOfCurrentRunning = 1;
				}

				break;
			}

		}
	};

	/**
	 * Counts GPSChecker passes. fiveSecondTemp holds mCount from the last check, so the next check
	 * can tell whether fixes arrived in between.
	 */
	int fiveSecondCounter = 0;
	long fiveSecondTemp = 0;
	/**
	 * Cleared when a check finds no new fixes. GPSChecker then stops posting the "fix" message
	 * until fixes resume.
	 */
	boolean isGoodRunning = true;

	/**
	 * Created with the no-argument constructor while the service object is built, so messages run
	 * on that thread's looper, not on GPSChecker. Message 0 sets up listening. Any other message
	 * redraws the notification.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			// Message 0 is posted only after preCriteriaSetting has set mProvider, so the provider
			// is known here.
			if (msg.what == 0) {

				if (apiVersion < 24) {
					mLocMan.addGpsStatusListener(gpsStatusListener);
				} else {
					gnssStatusCallback = new GnssStatus.Callback() {
						public void onStarted() {
							gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
						}

						public void onStopped() {
							gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
						}

						public void onFirstFix(int ttffMillis) {
							gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
						}

						public void onSatelliteStatusChanged(GnssStatus status) {
							gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
						}
					};
					mLocMan.registerGnssStatusCallback(gnssStatusCallback);
				}
				// A minimum time and distance of 0 asks for every update the provider delivers.
				mLocMan.requestLocationUpdates(mProvider, 0, 0, mListener);

			} else {
				// GPS sinyali bekleniyor
				if (showMessageControlOfGUI == 1) {
					if (apiVersion < 11) {
						setLatestEventInfo(noti, getApplicationContext(),
								"Waiting for GPS fix...",
								"It may not work well in cloudy weather or indoor places.",
								content);
						mNotiManager.notify(NAPNOTI, noti);
					} else {
						noti2.setContentTitle("Waiting for GPS fix...");
						noti2.setContentText("It may not work well in cloudy weather or indoor places.");
						
						mNotiManager.notify(NAPNOTI, noti2.build());
					}
				}
				// gps kapalıyken
				else if (showMessageControlOfGUI == 2) {
					if (apiVersion < 11) {
						setLatestEventInfo(noti, getApplicationContext(),
								"Please Turn on the GPS on your phone",
								"Please Turn on the GPS on your phone", content);
						mNotiManager.notify(NAPNOTI, noti);
					} else {
						noti2.setContentTitle("Please Turn on the GPS on your phone");
						noti2.setContentText("Please Turn on the GPS on your phone");
						
						mNotiManager.notify(NAPNOTI, noti2.build());
					}
				}

				// kordinatlar alınıp kullanıcı butona basmış ise
				else if (showMessageControlOfGUI == 3) {

					// Running state: show the live tripmeter in the chosen unit, save it, and
					// remember it for the paused view.
					if (canICalculateDistance == true) {
						if (distanceUnit == 0) {// 0-> meter
							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", resultTripmeter + "m",
										content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(resultTripmeter+ "m");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 1) {// 1-> kilometer
							// Cut, not rounded, to two decimals: 12345 m gives 12.345, then
							// 1234.5, then 1234, then 12.34 km.
							double TransformedUnitValue = resultTripmeter * 0.001;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", TransformedUnitValue + "km",
										content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(TransformedUnitValue+ "km");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}
						} else if (distanceUnit == 2) {// 2-> feet
							// Whole feet by truncation: 100 m times 3.28084 is 328.084, shown as
							// 328ft.
							double TransformedUnitValue = resultTripmeter
									* 3.28084;
							long TransformedUnitValueTemp = (long) TransformedUnitValue;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", TransformedUnitValueTemp
												+ "ft", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(TransformedUnitValueTemp+ "ft");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 3) {// 3-> Yard
							double TransformedUnitValue = resultTripmeter
									* 1.093613;

							long TransformedUnitValueTemp = (long) TransformedUnitValue;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", TransformedUnitValueTemp
												+ "yd", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(TransformedUnitValueTemp + "yd");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 4) {// 4-> Mile

							// Cut to two decimals: 12345 m gives 7.666245, then 766.6245, then
							// 766, then 7.66 mi.
							double TransformedUnitValue = resultTripmeter
									* 0.000621;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", TransformedUnitValue + "mi",
										content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(TransformedUnitValue + "mi");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 5) {// 5-> NM

							// Cut to two decimals: 12345 m gives 6.6663, then 666.63, then 666,
							// then 6.66 nm.
							double TransformedUnitValue = resultTripmeter
									* 0.00054;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER", TransformedUnitValue + "nm",
										content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER");
								noti2.setContentText(TransformedUnitValue + "nm");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						}

						// Runs on every refresh message while running, so the totals on disk trail
						// the live values by at most one pass. The tripmeter and straight-line
						// values are saved here but not read back in onCreate.
						SharedPreferences prefs = getSharedPreferences(
								"SaveSate", MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putLong("resultodometer", resultOdometer);
						edit.putLong("resulttripmeter", resultTripmeter);
						edit.putLong("resultdistance", resultDistance);
						edit.commit();

						// Freezes the displayed value, so pausing shows the trip as it stood at
						// the last running refresh.
						lastValue = resultTripmeter;

					} else {// kullanıcı pause butonuna basmış ise.

						// Paused state: the same unit conversions as above, applied to lastValue
						// instead of resultTripmeter. Nothing is saved here.
						if (distanceUnit == 0) {// 0-> meter
							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", lastValue + "m",
										content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(lastValue + "m");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 1) {// 1-> kilometer
							double TransformedUnitValue = lastValue
									* 0.001;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", TransformedUnitValue
												+ "km", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(TransformedUnitValue+ "km");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 2) {// 2-> feet
							double TransformedUnitValue = lastValue
									* 3.28084;
							long TransformedUnitValueTemp = (long) TransformedUnitValue;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", TransformedUnitValueTemp
												+ "ft", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(TransformedUnitValueTemp+ "ft");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 3) {// 3-> Yard
							double TransformedUnitValue = lastValue
									* 1.093613;

							long TransformedUnitValueTemp = (long) TransformedUnitValue;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", TransformedUnitValueTemp
												+ "yd", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(TransformedUnitValueTemp + "yd");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 4) {// 4-> Mile

							double TransformedUnitValue = lastValue
									* 0.000621;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", TransformedUnitValue
												+ "mi", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(TransformedUnitValue + "mi");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						} else if (distanceUnit == 5) {// 5-> NM

							double TransformedUnitValue = lastValue
									* 0.00054;

							TransformedUnitValue = ((long) (TransformedUnitValue * 100))
									/ 100.0;

							if (apiVersion < 11) {
								setLatestEventInfo(noti, getApplicationContext(),
										"TRIPMETER(PAUSE)", TransformedUnitValue
												+ "nm", content);
								mNotiManager.notify(NAPNOTI, noti);
							} else {
								noti2.setContentTitle("TRIPMETER(PAUSE)");
								noti2.setContentText(TransformedUnitValue + "nm");
								
								mNotiManager.notify(NAPNOTI, noti2.build());
							}

						}

					}
				}

			}
		}
	};

	/**
	 * Clears only the in-memory odometer. It reaches preferences at the next running refresh or in
	 * onDestroy.
	 */
	public void setResultOdometerZero() {
		resultOdometer = 0;
	}

	/**
	 * Called by bound clients to pause or resume the displayed tripmeter.
	 */
	public void setCanICalculateDistance(boolean canI) {
		canICalculateDistance = canI;
	}

	/**
	 * displayNotification must run before startThread, because the Handler writes into noti/noti2
	 * and content, which it creates.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		apiVersion = Build.VERSION.SDK_INT;
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"My Lock");
		this.wakeLock.acquire();
		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Only the odometer and the unit are restored. The tripmeter starts at 0 for each new
		// instance.
		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
		resultOdometer = pref.getLong("resultodometer", 0);
		distanceUnit = pref.getInt("distanceunit", 0);

		distance = new float[2];
		distance2 = new float[2];
		displayNotification();

		canICalculateDistance = true;
		startThread();

	}

	/**
	 * showMessageControlOfGUI is set to 0 first, so any refresh messages still queued draw
	 * nothing. GPSChecker stops at its next loop check.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		showMessageControlOfGUI = 0;
		stopThread();

		mLocMan.removeUpdates(mListener);
		if (apiVersion < 24) {
			mLocMan.removeGpsStatusListener(gpsStatusListener);
		} else if (gnssStatusCallback != null) {
			mLocMan.unregisterGnssStatusCallback(gnssStatusCallback);
		}

		SharedPreferences prefs = getSharedPreferences("SaveSate", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("resultodometer", resultOdometer);
		edit.commit();

		// Balances the acquire in onCreate.
		wakeLock.release();
		mNotiManager.cancel(NAPNOTI);
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The new instance
	 * restores the odometer in onCreate.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Gives clients in the same process the service object itself, so they call its getters and
	 * setters directly.
	 */
	public class LocalBinder extends Binder {
		background getService() {
			return background.this;
		}
	}

	// the SDK dropped Notification.setLatestEventInfo at level 23; the devices below 11 that take this branch still have it
	void setLatestEventInfo(Notification notification, Context context, CharSequence title, CharSequence text, PendingIntent intent) {
		// Any lookup or invocation failure is rethrown unchecked, so it reaches the Handler call
		// that needed it.
		try {
			Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
					.invoke(notification, context, title, text, intent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Posts the first ongoing notification under NAPNOTI. Tapping it opens MainActivity; the
	 * intent flags make it come to the front rather than start a second copy. The Handler later
	 * rewrites the title and text of this same object.
	 */
	void displayNotification() {

		intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		content = PendingIntent.getActivity(this, 0, intent, 0);
		if (apiVersion < 11) {
			noti = new Notification(R.drawable.ic_launcher, null,
					System.currentTimeMillis());
			noti.flags |= Notification.FLAG_NO_CLEAR;
			setLatestEventInfo(noti, this, "GPS Distance Meter",
					"GPS Distance Meter", content);
			mNotiManager.notify(NAPNOTI, noti);
		} else {
			noti2 = new Notification.Builder(background.this);
			noti2.setWhen(System.currentTimeMillis());
			noti2.setContentTitle("GPS Distance Meter");
			noti2.setContentText("GPS Distance Meter");
			noti2.setSmallIcon(R.drawable.ic_launcher);
			noti2.setAutoCancel(false);
			noti2.setOngoing(true);
			noti2.setContentIntent(content);
			
			noti2.build();
			
			mNotiManager.notify(NAPNOTI, noti2.build());
		}

	}

	/**
	 * isExit is reset before the thread starts, so a restart after stopThread runs both loops
	 * again.
	 */
	void startThread() {
		isExit = false;

		GPSChecker thread = new GPSChecker();
		thread.start();
	}

	void stopThread() {
		isExit = true;
	}

	/**
	 * Polls GPS state every 50 ms and turns it into Handler messages. It changes no totals itself.
	 */
	class GPSChecker extends Thread {
		/**
		 * Picks the best enabled provider for fine accuracy at low power. The result is kept in
		 * mProvider for the Handler's message 0.
		 */
		void preCriteriaSetting() {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setSpeedRequired(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			mProvider = mLocMan.getBestProvider(criteria, true);

		}

		/**
		 * The first loop posts the "GPS off" mode every 50 ms until the GPS provider is on. It
		 * then triggers setup once and leaves the loop. The second loop posts the current mode on
		 * each pass.
		 */
		public void run() {
			while (!isExit) {
				if (!mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					publishProgress(2);
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
					}
				} else {
					publishProgress(0);
					break;
				}
			}

			while (!isExit) {

				publishProgress(1);

				if (statusOfCurrentRunning == 1) {
					publishProgress(4);
				} else if (statusOfCurrentRunning == 2) {
					publishProgress(2);
				} else if (statusOfCurrentRunning == 3 && isGoodRunning == true) {
					publishProgress(3);
				}

				// A check runs once every 50 passes, each with a 50 ms sleep. If no fix was
				// counted since the last check, the notification falls back to "waiting".
				if (fiveSecondCounter == 50
						&& statusOfCurrentRunning == 3) {

					if (fiveSecondTemp < mCount) {
						fiveSecondTemp = mCount;
						isGoodRunning = true;
					} else {
						isGoodRunning = false;
						publishProgress(4);
					}
				}
				try {
					Thread.sleep(50);
					// The counter goes from 50 back to 1, so later checks also fall 50 passes
					// apart.
					if (fiveSecondCounter == 50) {
						fiveSecondCounter = 0;
					}
					fiveSecondCounter++;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Codes: 0 choose a provider and register, 1 refresh only, 2 GPS off, 3 fix, 4 waiting.
		 * Every code other than 0 sends refresh message 1.
		 */
		void publishProgress(int value) {

			if (value == 0) {
				preCriteriaSetting();
				mHandler.sendEmptyMessage(0);
			} else if (value == 1) {
				mHandler.sendEmptyMessage(1);
			}

			else if (value == 2) {
				printStatusMessage(2);
				mHandler.sendEmptyMessage(1);
			} else if (value == 3) {
				printStatusMessage(3);
				mHandler.sendEmptyMessage(1);
			} else if (value == 4) {
				printStatusMessage(1);
				mHandler.sendEmptyMessage(1);
			}

		}
	}

	/**
	 * Any value other than 1 or 2 selects mode 3, the distance display.
	 */
	void printStatusMessage(int num) {
		if (num == 1) {
			showMessageControlOfGUI = 1;
		}

		else if (num == 2) {
			showMessageControlOfGUI = 2;
		}

		else {
			showMessageControlOfGUI = 3;
		}
	}
}
