/*
 * Drives a GPS distance meter screen that shows three counters (odometer, trip meter and a
 * distance meter) and lets the user play, pause, stop and change units. Play starts and binds the
 * background service, and the activity and the service share counting state through setters such
 * as setCanICalculateDistance. A GPSChecker task started in onResume polls the bound service every
 * 50 ms and pushes the counts to the UI until onPause stops it. All persistent state lives in the
 * "SaveSate" preferences so that onCreate can restore the play or pause display and rebind to a
 * service that is still running. Values are kept in whole meters and converted to the chosen unit
 * only when they are shown.
 */
package oops.gpsdistancemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * A single screen that owns the service binding, the polling task and every persisted meter value.
 * Fields written by GPSChecker on its worker thread are read by its UI-thread progress callback
 * and by the click handlers.
 */
public class MainActivity extends Activity {
	//count meter or calculate distance meter
	private boolean isRunningService;
	/**
	 * True while the user is recording and false while paused or stopped; it gates whether
	 * onProgressUpdate repaints the counters and is passed on to the service.
	 */
	private boolean canICalculateDistance;
	// service variables
	private Intent intent;
	/**
	 * Set only in onServiceConnected, so it is usable only while mBound is true; every call into
	 * it is guarded by that flag.
	 */
	background mService;
	/**
	 * Flipped by the connection callbacks and cleared by explicit unbinds, because binding
	 * completes asynchronously after bindService returns.
	 */
	boolean mBound = false;
	/**
	 * Recording state; saved as "isplay" in onPause and read back in onCreate to restore the pause
	 * or recording icons.
	 */
	private boolean isPlay;
	/**
	 * Set once the user accepts the startup dialog; ads are loaded and the GPS check runs only
	 * after this.
	 */
	private boolean agreement;
	// gui variables
	Dialog dialog;
	private TextView tripmeter;
	private TextView odometer;
	private TextView distancemeter;
	private ImageView setting;
	private ImageView stop;
	private ImageView resetodometer;
	AlertDialog alert;
	private ImageView message;
	private ImageView playorpause;
	private ImageView printpause;
	/**
	 * Raw pixel height of the default display, used only to derive the counter text sizes in
	 * onCreate.
	 */
	private int screenHeight;

	/**
	 * Loop flag for GPSChecker; setting it true ends the polling loop on its next pass, within
	 * about 50 ms.
	 */
	private boolean isExit;
	/**
	 * Message state copied from the service (0 hide, 1 wait, 2 GPS, 3 hide); 3 also suppresses the
	 * start toast.
	 */
	private int showMessageControlOfGUI;

	/**
	 * Meter totals in whole meters, filled from preferences in onCreate and then refreshed from
	 * the service by GPSChecker.
	 */
	private long resultOdometer;
	private long resultTripmeter;
	private long resultDistance;
	// 0-meter, 1-kilometer, 2-foot , 3-yard, 4- mile , 5- nautical mile
	private int distanceUnit;	
	// dialog variables
	private CheckBox meCheckBox;
	private CheckBox kmCheckBox;
	private CheckBox ftCheckBox;
	private CheckBox ydCheckBox;
	private CheckBox miCheckBox;
	private CheckBox nmCheckBox;
	
	private Button okButton;
	/**
	 * Unit picked in the settings dialog before OK is pressed; it becomes distanceUnit only in the
	 * OK handler.
	 */
	private int distanceUnitTemp;
	
	/**
	 * Snapshot of the three totals taken on pause, so the paused display can be redrawn in another
	 * unit without the service.
	 */
	private long lastPauseResultTripmeter;
	private long lastPauseResultOdometer;
	private long lastPauseResultDistance;
	
	/**
	 * Used to check whether the GPS provider is enabled before recording starts and at startup.
	 */
	private LocationManager mLocMan;
	
	/**
	 * Loads a banner ad into the layout's ad view; it is called only after the agreement is
	 * accepted, so adView stays null until then.
	 */
	void comeOnAdmob() {
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Resetting the odometer asks for confirmation and then zeroes it in the display, the
		// fields and the preferences.
		resetodometer = (ImageView) this.findViewById(R.id.resetodometer);
		resetodometer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(
								MainActivity.this.getString(R.string.resetmessage))
						.setPositiveButton(MainActivity.this.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Writes a zero label in the current unit; an out-of-range
										// unit leaves the old text in place.
										if(distanceUnit==0){
											odometer.setText("0m");
										}
										else if(distanceUnit==1){
											odometer.setText("0km");
										}
										else if(distanceUnit==2){
											odometer.setText("0ft");
										}
										else if(distanceUnit==3){
											odometer.setText("0yd");
										}
										else if(distanceUnit==4){
											odometer.setText("0mi");
										}
										else if(distanceUnit==5){
											odometer.setText("0nm");
										}
										// Clears both the live total and the paused snapshot so
										// that neither a later poll nor a redraw of the paused
										// display brings the old value back.
										resultOdometer=0;
										lastPauseResultOdometer=0;
										getSharedPreferences("SaveSate", MODE_PRIVATE).edit().putLong("lastPauseResultOdometer", 0).commit();
										// A bound service holds the live count, so it is zeroed
										// there; otherwise only the stored copy that onCreate
										// reads back is cleared.
										if(mBound){
											mService.setResultOdometerZero();
										}
										else{
											SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
								    		Editor edit = pref.edit();
								    		edit.putLong("resultodometer", resultOdometer);
								    		edit.commit();
										}
									}
								})
						.setNegativeButton(MainActivity.this.getString(R.string.no), null)
						.show();
			}
		});
		
		setting = (ImageView) this.findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSetting();
			}
		});

		playorpause = (ImageView) this.findViewById(R.id.playorpause);
		playorpause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pausing freezes the display, tells the service to stop adding distance, and
				// stores the current totals as the paused snapshot.
				if (isPlay) {
					isPlay = false;
					playorpause.setImageResource(R.drawable.play);
					canICalculateDistance = false;
					printpause.setImageResource(R.drawable.pause2);
					printpause.setVisibility(View.VISIBLE);
					if (mBound) {
						mService
								.setCanICalculateDistance(canICalculateDistance);
					}
					// These snapshot values feed setLastPauseValuePrint when the unit changes or
					// the screen is recreated while paused.
					lastPauseResultTripmeter = resultTripmeter;
					lastPauseResultOdometer = resultOdometer;
					lastPauseResultDistance = resultDistance;
					SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
		    		Editor edit = pref.edit();
		    		edit.putLong("lastPauseResultTripmeter", lastPauseResultTripmeter);
		    		edit.putLong("lastPauseResultOdometer", lastPauseResultOdometer);
		    		edit.putLong("lastPauseResultDistance", lastPauseResultDistance);
		    		edit.commit();
					
				} else {
					// Recording cannot start without the GPS provider; the user is offered the
					// location settings instead and the state stays unchanged.
					if(!mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						alertCheckGPS();
					}
					else{
						// The start hint is shown unless the service last reported state 3.
						if (showMessageControlOfGUI != 3) {
							Context context = getApplicationContext();
							CharSequence text = MainActivity.this
									.getString(R.string.startmessage);
							int duration = Toast.LENGTH_LONG;
							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
						}
						isPlay = true;
						playorpause.setImageResource(R.drawable.pause);
						canICalculateDistance = true;
						printpause.setImageResource(R.drawable.recording);
						printpause.setVisibility(View.VISIBLE);
						if (mBound) {
							mService
									.setCanICalculateDistance(canICalculateDistance);
						}
						// The service is started and bound only once; a later resume just
						// re-enables counting on the existing service.
						if (!isRunningService) {
							startDemon();
						}
					}

				}
			}
		});

		stop = (ImageView) this.findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop does nothing unless recording or a service is running, so a stopped meter
				// never shows the dialog.
				if(isPlay || isRunningService){
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(
									MainActivity.this.getString(R.string.stopmessage))
							.setPositiveButton(
									MainActivity.this.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// Confirmed stop resets the message state and trip and
											// distance counters; the odometer keeps its total.
											showMessageControlOfGUI = 0;
											isPlay = false;
											playorpause
													.setImageResource(R.drawable.play);
											canICalculateDistance = false;
											if (distanceUnit == 0) {
												tripmeter.setText("0m");
												distancemeter.setText("0m");
											} else if (distanceUnit == 1) {
												tripmeter.setText("0km");
												distancemeter.setText("0km");
											} else if (distanceUnit == 2) {
												tripmeter.setText("0ft");
												distancemeter.setText("0ft");
											} else if (distanceUnit == 3) {
												tripmeter.setText("0yd");
												distancemeter.setText("0yd");
											} else if (distanceUnit == 4) {
												tripmeter.setText("0mi");
												distancemeter.setText("0mi");
											} else if (distanceUnit == 5) {
												tripmeter.setText("0nm");
												distancemeter.setText("0nm");
											}
											// Unbinds before stopping, then marks the service as
											// not running so that the next play starts a fresh
											// one.
											stopDemon();
											printpause.setVisibility(View.INVISIBLE);
											lastPauseResultTripmeter = 0;
											// The odometer snapshot takes the current total, so a
											// paused redraw after stop still shows the accumulated
											// odometer while trip and distance read zero.
											lastPauseResultOdometer = resultOdometer;
											lastPauseResultDistance = 0;
											SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
									    	Editor edit = pref.edit();
												    // Trip and distance are zeroed in storage too,
												    // otherwise onCreate would restore the old values
												    // after a restart.
												    edit.putLong("resulttripmeter",0);
												    edit.putLong("resultdistance", 0);
												    edit.putLong("lastPauseResultTripmeter", 0);
												    edit.putLong("lastPauseResultOdometer", lastPauseResultOdometer);
												    edit.putLong("lastPauseResultDistance", 0);
												    edit.commit();
										}
									})
							.setNegativeButton(
									MainActivity.this.getString(R.string.no),
									null).show();
				}
			}
		});
		message = (ImageView) this.findViewById(R.id.message);
		printpause = (ImageView) this.findViewById(R.id.printpause);
		// Hidden until recording or pause starts; it then shows the recording or pause2 image.
		printpause.setVisibility(View.INVISIBLE);
		// get device screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		// Text sizes scale with screen height, for example 1920 px gives temp 1680, textSize 240
		// (one seventh), textSize2 144 for the trip meter and textSize3 96 for the other two.
		int temp = (int) (this.screenHeight * .875);
		int textSize = (int) (temp * 0.14285714285714285);
		int textSize2 = (int) (textSize * .60);
		int textSize3 = (int) (textSize * .40);
		odometer = (TextView) this.findViewById(R.id.odometer);
		tripmeter = (TextView) this.findViewById(R.id.tripmeter);
		distancemeter = (TextView) this.findViewById(R.id.distancemeter);
		// apply text size
		odometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3);
		tripmeter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		distancemeter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3);
	
		// set state from sharepreferences
		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
		// Every key defaults to zero or false, so a first launch shows zeros in meters with no
		// service and no agreement.
		distanceUnit = pref.getInt("distanceunit", 0);
		resultOdometer = pref.getLong("resultodometer", 0);
		resultTripmeter = pref.getLong("resulttripmeter",0);
		resultDistance = pref.getLong("resultdistance", 0);
		// Tells whether a service was left running by an earlier session, for example after the
		// back key unbound without stopping it.
		isRunningService = pref.getBoolean("isrunningservice", false);
		agreement = pref.getBoolean("agreement", false);
		isPlay = pref.getBoolean("isplay", false);
		lastPauseResultTripmeter = pref.getLong("lastPauseResultTripmeter", 0);
		lastPauseResultOdometer = pref.getLong("lastPauseResultOdometer", 0);
		lastPauseResultDistance = pref.getLong("lastPauseResultDistance", 0);
	
		// intent
		intent = new Intent(this, background.class);
		// Shows the stored live totals first; if the service is running and paused this is then
		// overwritten by the paused snapshot.
		setFirstPrintValeu();

		// Reconnects to a running service and restores the play or pause icons; mService becomes
		// available only after onServiceConnected.
		if (isRunningService) {
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			if (isPlay) {
				playorpause.setImageResource(R.drawable.pause);
				printpause.setImageResource(R.drawable.recording);
				printpause.setVisibility(View.VISIBLE);
				canICalculateDistance = true;
			} else {
				playorpause.setImageResource(R.drawable.play);
				printpause.setImageResource(R.drawable.pause2);
				printpause.setVisibility(View.VISIBLE);
				canICalculateDistance = false;
				// While paused the display must show the frozen snapshot, because GPSChecker
				// repaints only when counting is enabled.
				setLastPauseValuePrint();
			}
		}

		// On first run the agreement dialog comes first and the ad load and GPS check wait for its
		// answer; the GPS check then runs only on later launches.
		if (!agreement) {
			agreementGPSDialog();
		} 
		else {
			comeOnAdmob();
			// Warns at startup when the GPS provider is off, without changing any meter state.
			if(!mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				alertCheckGPS();
			}
		}
		
		// The overflow popup has a single entry, so any click on it opens the privacy policy.
		String[] items={"Privacy Policy"};
		
		// Inflates rows from list_row and caches the title view in a tag-stored ViewHolder, so
		// recycled rows skip findViewById.
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(getApplicationContext(),R.layout.list_row,items) {
		    
		   class ViewHolder
		   {
		      TextView title;
		   }
		   // One holder field shared across calls; it is reassigned on every getView before use,
		   // so it only carries the current row.
		   ViewHolder holder;
		  
		   public View getView(int position,View convertView,ViewGroup parent)
		   {
		      LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		      // A null convertView means no row to recycle, so a new one is inflated and tagged;
		      // otherwise the tag already holds its holder.
		      if (convertView == null)
		      {
		         convertView = mInflater.inflate(R.layout.list_row, null);

		         holder = new ViewHolder();

		         holder.title = (TextView) convertView.findViewById(R.id.title);

		         convertView.setTag(holder);
		      }
		      else
		      {
		         // view already defined, retrieve view holder
		         holder = (ViewHolder) convertView.getTag();
		      }
		      // The position indexes the items array captured from onCreate, which has one entry.
		      holder.title.setText(items[position]);
		      return convertView;
		   }
		};
		 
		ImageView threedotbutton=(ImageView)findViewById(R.id.threedotbutton);
		 threedotbutton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	 
				// Clicking the entry opens the policy page through an ACTION_VIEW intent and
				// closes the popup.
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        String url="https://privacy.example/policy";
					        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					        startActivity(i);
					        dialog.dismiss();
					    }
					});
	 				// This local alert shadows the activity's alert field, so the field used by
	 				// the agreement dialog is left untouched.
	 				AlertDialog alert = builder.create();
	 				  
			        alert.getWindow().setGravity(Gravity.CENTER);
			        alert.setCanceledOnTouchOutside(true);
	 				 alert.show();
			 }
		 });
		
		
		
	}
	/**
	 * Redraws the three counters from the paused snapshot in the current unit. Kilometer, mile and
	 * nautical mile values are cut to two decimals, feet and yards to whole numbers, and an
	 * unknown unit leaves the labels unchanged.
	 */
	public void setLastPauseValuePrint(){
		if (distanceUnit == 0) {
			odometer.setText(lastPauseResultOdometer + "m");
			tripmeter.setText(lastPauseResultTripmeter + "m");
			distancemeter.setText(lastPauseResultDistance
					+ "m");
		} else if (distanceUnit == 1) {
			// Truncates rather than rounds, for example 12345 m gives 12.345, then 1234.5, then
			// 1234 and finally 12.34km.
			double TransformedUnitValue = lastPauseResultOdometer * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "km");
			TransformedUnitValue = lastPauseResultTripmeter * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "km");
			TransformedUnitValue = lastPauseResultDistance * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "km");
		} else if (distanceUnit == 2) {
			// Feet are cut to a whole number, for example 100 m times 3.28084 gives 328.084, shown
			// as 328ft.
			double TransformedUnitValue = lastPauseResultOdometer * 3.28084D;
			long TransformedUnitValueTemp = (long) TransformedUnitValue;
			odometer.setText(TransformedUnitValueTemp + "ft");
			TransformedUnitValueTemp = (long) (lastPauseResultTripmeter * 3.28084D);
			tripmeter.setText(TransformedUnitValueTemp + "ft");
			TransformedUnitValueTemp = (long) (lastPauseResultDistance * 3.28084D);
			distancemeter.setText(TransformedUnitValueTemp + "ft");
		} else if (distanceUnit == 3) {
			double TransformedUnitValue = lastPauseResultOdometer * 1.093613D;
			long TransformedUnitValueTemp = (long) TransformedUnitValue;
			odometer.setText(TransformedUnitValueTemp + "yd");
			TransformedUnitValueTemp = (long) (lastPauseResultTripmeter * 1.093613D);
			tripmeter.setText(TransformedUnitValueTemp + "yd");
			TransformedUnitValueTemp = (long) (lastPauseResultDistance * 1.093613D);
			distancemeter.setText(TransformedUnitValueTemp + "yd");
		} else if (distanceUnit == 4) {
			double TransformedUnitValue = lastPauseResultOdometer * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "mi");
			TransformedUnitValue = lastPauseResultTripmeter * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "mi");
			TransformedUnitValue = lastPauseResultDistance * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "mi");
		} else if (distanceUnit == 5) {
			double TransformedUnitValue = lastPauseResultOdometer * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "nm");
			TransformedUnitValue = lastPauseResultTripmeter * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "nm");
			TransformedUnitValue = lastPauseResultDistance * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "nm");
		}

	}
	/**
	 * Same formatting as setLastPauseValuePrint but on the live totals; used at startup and after
	 * a unit change while recording.
	 */
	public void setFirstPrintValeu(){
		if (distanceUnit == 0) {
			odometer.setText(resultOdometer + "m");
			tripmeter.setText(resultTripmeter + "m");
			distancemeter.setText(resultDistance + "m");
		} else if (distanceUnit == 1) {
			// The mile and nautical mile branches use the same cut, for example 12345 m times
			// 0.000621 gives 7.666 and is shown as 7.66mi.
			double TransformedUnitValue = resultOdometer * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "km");
			TransformedUnitValue = resultTripmeter * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "km");
			TransformedUnitValue = resultDistance * 0.001D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "km");
		} else if (distanceUnit == 2) {
			double TransformedUnitValue = resultOdometer * 3.28084D;
			long TransformedUnitValueTemp = (long) TransformedUnitValue;
			odometer.setText(TransformedUnitValueTemp + "ft");
			TransformedUnitValueTemp = (long) (resultTripmeter * 3.28084D);
			tripmeter.setText(TransformedUnitValueTemp + "ft");
			TransformedUnitValueTemp = (long) (resultDistance * 3.28084D);
			distancemeter.setText(TransformedUnitValueTemp + "ft");
		} else if (distanceUnit == 3) {
			double TransformedUnitValue = resultOdometer * 1.093613D;
			long TransformedUnitValueTemp = (long) TransformedUnitValue;
			odometer.setText(TransformedUnitValueTemp + "yd");
			TransformedUnitValueTemp = (long) (resultTripmeter * 1.093613D);
			tripmeter.setText(TransformedUnitValueTemp + "yd");
			TransformedUnitValueTemp = (long) (resultDistance * 1.093613D);
			distancemeter.setText(TransformedUnitValueTemp + "yd");
		} else if (distanceUnit == 4) {
			double TransformedUnitValue = resultOdometer * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "mi");
			TransformedUnitValue = resultTripmeter * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "mi");
			TransformedUnitValue = resultDistance * 0.000621D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "mi");
		} else if (distanceUnit == 5) {
			double TransformedUnitValue = resultOdometer * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			odometer.setText(TransformedUnitValue + "nm");
			TransformedUnitValue = resultTripmeter * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			tripmeter.setText(TransformedUnitValue + "nm");
			TransformedUnitValue = resultDistance * 0.00054D;
			TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
			distancemeter.setText(TransformedUnitValue + "nm");
		}

	}

	/**
	 * Blocking first-run dialog: agreeing stores the flag and loads ads, declining stores false
	 * and closes the activity, so the dialog appears again on the next launch.
	 */
	private void agreementGPSDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.title))
				.setMessage(this.getString(R.string.message))
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.agree),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								comeOnAdmob();
								SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
					    		Editor edit = pref.edit();
					    		edit.putBoolean("agreement", true);
					    		edit.commit();
								// Dismisses through the alert field assigned below, which holds
								// this dialog by the time a button can be pressed.
								alert.cancel();
								
							}
						})
				.setNegativeButton(this.getString(R.string.disagress),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
					    		Editor edit = pref.edit();
					    		edit.putBoolean("agreement", false);
					    		edit.commit();
								alert.cancel();
								// Declining ends the activity; only the false flag has been
								// written by then.
								finish();
							}
						});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Starting keeps the service alive beyond the binding, and binding gives the activity a handle
	 * for setters and polling; the flag is stored so onCreate knows to rebind.
	 */
	void startDemon() {
		startService(intent);
		// mService is not set on return; until onServiceConnected runs, all service calls are
		// skipped by the mBound checks.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
 		Editor edit = pref.edit();
 		edit.putBoolean("isrunningservice", true);
 		edit.commit();
		isRunningService = true;
	}
	/**
	 * Unbinds first and only when bound, since unbinding a connection that is not bound throws,
	 * then stops the service and clears the stored flag.
	 */
	void stopDemon(){
			if(mBound){
				unbindService(mConnection);
				mBound = false;
			}
			stopService(intent);
			SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putBoolean("isrunningservice", false);
			edit.commit();
			isRunningService = false;
	}

	void showSetting() {
		dialog = new Dialog(this, android.R.style.Theme_Translucent);
		// Window feature and fullscreen flag make the translucent settings dialog cover the whole
		// screen.
		dialog.requestWindowFeature(1025);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog);
		meCheckBox = (CheckBox) dialog.findViewById(R.id.me);
		kmCheckBox = (CheckBox) dialog.findViewById(R.id.km);
		ftCheckBox = (CheckBox) dialog.findViewById(R.id.ft);
		ydCheckBox = (CheckBox) dialog.findViewById(R.id.yd);
		miCheckBox = (CheckBox) dialog.findViewById(R.id.mi);
		nmCheckBox = (CheckBox) dialog.findViewById(R.id.nm);
		okButton = (Button) dialog.findViewById(R.id.ok);
		// Each unit checkbox unchecks the other five when checked, so at most one stays checked
		// and distanceUnitTemp tracks the last one checked; unchecking a box leaves
		// distanceUnitTemp unchanged.
		meCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					kmCheckBox.setChecked(false);
					ftCheckBox.setChecked(false);
					ydCheckBox.setChecked(false);
					miCheckBox.setChecked(false);
					nmCheckBox.setChecked(false);
					distanceUnitTemp = 0;
				}
			}
		});
		kmCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					meCheckBox.setChecked(false);
					ftCheckBox.setChecked(false);
					ydCheckBox.setChecked(false);
					miCheckBox.setChecked(false);
					nmCheckBox.setChecked(false);
					distanceUnitTemp = 1;
				}
			}
		});
		ftCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					meCheckBox.setChecked(false);
					kmCheckBox.setChecked(false);
					ydCheckBox.setChecked(false);
					miCheckBox.setChecked(false);
					nmCheckBox.setChecked(false);
					distanceUnitTemp = 2;
				}
			}
		});
		ydCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					meCheckBox.setChecked(false);
					kmCheckBox.setChecked(false);
					ftCheckBox.setChecked(false);
					miCheckBox.setChecked(false);
					nmCheckBox.setChecked(false);
					distanceUnitTemp = 3;
				}
			}
		});
		miCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					meCheckBox.setChecked(false);
					kmCheckBox.setChecked(false);
					ftCheckBox.setChecked(false);
					ydCheckBox.setChecked(false);
					nmCheckBox.setChecked(false);
					distanceUnitTemp = 4;
				}
			}
		});
		nmCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					meCheckBox.setChecked(false);
					kmCheckBox.setChecked(false);
					ftCheckBox.setChecked(false);
					ydCheckBox.setChecked(false);
					miCheckBox.setChecked(false);
					distanceUnitTemp = 5;
				}
			}
		});
		// OK applies the chosen unit: it stores it, passes it to a bound service and redraws from
		// live or paused values to match the current state.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				distanceUnit = distanceUnitTemp;
				SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("distanceunit", distanceUnit);
				edit.commit();
				// set to mservice
				if (mBound) {
					mService.setDistanceUnit(distanceUnit);
				}
				// While recording the live totals are redrawn; while paused or stopped the
				// snapshot is redrawn, because GPSChecker does not repaint then.
				if(isPlay){
					setFirstPrintValeu();
				}
				else{
					setLastPauseValuePrint();
				}
				dialog.dismiss();

			}
		});
		// Starts from the saved unit so that pressing OK without a change keeps it; the setChecked
		// calls below run the listeners and set it again.
		distanceUnitTemp = distanceUnit;

		// desing dialog
		if (distanceUnit == 0) {
			meCheckBox.setChecked(true);

		} else if (distanceUnit == 1) {
			kmCheckBox.setChecked(true);

		} else if (distanceUnit == 2) {
			ftCheckBox.setChecked(true);

		} else if (distanceUnit == 3) {
			ydCheckBox.setChecked(true);

		} else if(distanceUnit==4){
			miCheckBox.setChecked(true);
		}
		else {
			nmCheckBox.setChecked(true);

		}
		dialog.show();
	}
	/**
	 * Offers the system location settings screen or a dismiss button; it does not recheck the
	 * provider when the user comes back.
	 */
	public void alertCheckGPS(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.alertcheckgps))
		       .setCancelable(true)
		       .setPositiveButton(getString(R.string.alertcheckgps2), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		               startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		           }
		       })
		       .setNegativeButton(getString(R.string.alertcheckgps3), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}

	//---------Thread STARTS HERE -------------------------------------
	class GPSChecker extends AsyncTask<Void, Integer, Void> {
		/**
		 * Flags that make each message image be set once per state change rather than on every 50
		 * ms update; they are cleared whenever the state changes.
		 */
		private boolean oneTimeMessageShowing1;
		private boolean oneTimeMessageShowing2;
		private boolean oneTimeMessageShowing3;

		protected void onPreExecute() {
			oneTimeMessageShowing1 = false;
			oneTimeMessageShowing2 = false;
			oneTimeMessageShowing3 = false;
			
		}

		/**
		 * Runs on a worker thread and copies the service counts into the activity fields, then
		 * asks the UI thread to repaint about every 50 ms until isExit is set.
		 */
		protected Void doInBackground(Void... params) {
				// poll the bound service until the activity pauses
				while(!isExit){
					// Without a binding nothing is copied and the repaint below uses the last
					// known values.
					if(mBound){
						showMessageControlOfGUI = mService.getShowMessageControlOfGUI();
						resultTripmeter=mService.getResultTripmeter();
						resultOdometer=mService.getResultOdometer();
						resultDistance=mService.getResultDistance();
					}
					// Progress is published even when unbound, so the message image keeps
					// following showMessageControlOfGUI.
					publishProgress();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {/*this action doesn't matter thats why its empty*/
				    }
				}	
			
			return null;
		}

		/**
		 * Runs on the UI thread for each published update, first updating the message image from
		 * the state, then the counters.
		 */
		protected void onProgressUpdate(Integer... value) {
			// 0-hide 1-wait message 2-gps message 3-hide
			if (showMessageControlOfGUI == 0) {
				message.setVisibility(View.INVISIBLE);
				oneTimeMessageShowing1 = false;
				oneTimeMessageShowing2 = false;
				oneTimeMessageShowing3 = false;
			}
			if (showMessageControlOfGUI == 1) {
				oneTimeMessageShowing2 = false;
				oneTimeMessageShowing3 = false;
				if (!oneTimeMessageShowing1) {
					message.setVisibility(View.VISIBLE);
					message.setImageResource(R.drawable.messagewait);
					oneTimeMessageShowing1 = true;
				}
			} else if (showMessageControlOfGUI == 2) {
				oneTimeMessageShowing1 = false;
				oneTimeMessageShowing3 = false;
				if (!oneTimeMessageShowing2) {
					message.setVisibility(View.VISIBLE);
					message.setImageResource(R.drawable.messagegps);
					oneTimeMessageShowing2 = true;
				}
			} else if (showMessageControlOfGUI == 3) {
				oneTimeMessageShowing1 = false;
				oneTimeMessageShowing2 = false;
				if (!oneTimeMessageShowing3) {
					message.setVisibility(View.INVISIBLE);
					oneTimeMessageShowing3 = true;
				}
			}
			// Counters change only while recording, so a paused screen keeps showing the snapshot
			// drawn by setLastPauseValuePrint.
			if(canICalculateDistance){
				if (distanceUnit == 0) {
						
					odometer.setText(resultOdometer + "m");
					tripmeter.setText(resultTripmeter + "m");
					distancemeter.setText(resultDistance + "m");
				}

				else if (distanceUnit == 1) {
					// Same conversion and two-decimal cut as setFirstPrintValeu, applied to each
					// fresh poll.
					double TransformedUnitValue = resultOdometer * 0.001d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					odometer.setText(TransformedUnitValue + "km");
					TransformedUnitValue = resultTripmeter * 0.001d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					tripmeter.setText(TransformedUnitValue + "km");
					TransformedUnitValue = resultDistance * 0.001d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					distancemeter.setText(TransformedUnitValue +"km");
				} else if (distanceUnit == 2) {
					double TransformedUnitValue = resultOdometer
							* 3.28084d;
					long TransformedUnitValueTemp = (long) TransformedUnitValue;
					odometer.setText(TransformedUnitValueTemp + "ft");
					TransformedUnitValueTemp = (long) (resultTripmeter * 3.28084d);
					tripmeter.setText(TransformedUnitValueTemp + "ft");
					TransformedUnitValueTemp = (long) (resultDistance * 3.28084d);
					distancemeter.setText(TransformedUnitValueTemp + "ft");
				} else if (distanceUnit == 3) {
					double TransformedUnitValue = resultOdometer
							* 1.093613d;
					long TransformedUnitValueTemp = (long) TransformedUnitValue;
					odometer.setText(TransformedUnitValueTemp + "yd");
					TransformedUnitValueTemp = (long) (resultTripmeter * 1.093613d);
					tripmeter.setText(TransformedUnitValueTemp + "yd");
					TransformedUnitValueTemp = (long) (resultDistance * 1.093613d);
					distancemeter.setText(TransformedUnitValueTemp + "yd");
				}else if(distanceUnit==4){
					double TransformedUnitValue = resultOdometer
							* 0.000621d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					odometer.setText(TransformedUnitValue + "mi");
					TransformedUnitValue = resultTripmeter * 0.000621d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					tripmeter.setText(TransformedUnitValue + "mi");
					TransformedUnitValue = resultDistance * 0.000621d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					distancemeter.setText(TransformedUnitValue + "mi");
				}
				else if(distanceUnit==5){
					double TransformedUnitValue = resultOdometer
							* 0.00054d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					odometer.setText(TransformedUnitValue + "nm");
					TransformedUnitValue = resultTripmeter * 0.00054d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					tripmeter.setText(TransformedUnitValue + "nm");
					TransformedUnitValue = resultDistance * 0.00054d;
					TransformedUnitValue = ((long) (100 * TransformedUnitValue)) / 100.0;
					distancemeter.setText(TransformedUnitValue + "nm");
				}
			}
		}
		protected void onPostExecute(String result) {
		
		}
		protected void onCancelled() {
			;
		}

	}
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Binding is local: the binder hands over the service object directly, and all later calls
		// are plain method calls.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// cast the IBinder and get the background service instance
			background.LocalBinder binder = (background.LocalBinder) service;
			// Polling and the setters start using the service from here on, since mBound becomes
			// true right after.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost; the mService reference is kept but no longer
			// used because mBound is false.
			mBound = false;
		}
	};
	/**
	 * Creates a new GPSChecker for each resume, since a task instance can run only once.
	 */
	void startThread() {
		isExit = false;
		GPSChecker thread = new GPSChecker();
		thread.execute();
	}

	/**
	 * Only raises the flag; the loop exits after its current sleep and no wait is done here.
	 */
	void stopThread() {
		isExit = true;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onDestroy() {
		// adView is null when the agreement was never accepted, so the removal and destroy are
		// skipped.
		if (adView != null) {
		    ViewGroup viewGroup = (ViewGroup)adView.getParent();
		    if (null != viewGroup) {
		        viewGroup.removeView(adView);
		    }

		    adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Polling runs only while the activity is in the foreground; onPause stops it.
		startThread();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		// Stops polling and saves the recording state, so onCreate can restore the pause or
		// recording icons.
		stopThread();
		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
 		Editor edit = pref.edit();
 		edit.putBoolean("isplay", isPlay);
 		edit.commit();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Back unbinds from a running service but does not stop it, so the stored running flag stays
	 * true and the next onCreate rebinds.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (isRunningService) {
							if(mBound){
								unbindService(mConnection);
								mBound = false;
							}
				}
			// Finishes on back even when the service stays running, and the key event is then
			// handed to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        // Menu ids 1 and 2 are matched in onOptionsItemSelected below.
	        menu.add(0, 1, 0, R.string.rate);
	        menu.add(0, 2, 0, R.string.moreapps);
	        return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        // Both entries open a market: URI; when no app handles it, startActivity throws and a
	        // nolink toast is shown instead.
	        switch (item.getItemId()) {
	        case 1:
	                try {  
	                	Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	                    marketLaunch.setData(Uri.parse("market://details?id="+"oops.gpsdistancemeter"));
	               
	                    startActivity(marketLaunch);

	                } catch (Exception e) {
	                	// Any exception from building or launching the intent ends here, so the
	                	// menu never crashes the activity.
	                	Context context = getApplicationContext();
			               CharSequence text = MainActivity.this.getString(R.string.nolink);
			                int duration = Toast.LENGTH_LONG;
			                Toast toast = Toast.makeText(context, text, duration);
			                toast.show();
	                }
	               break;
	        case 2:
	        	try {             
	                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	                marketLaunch.setData(Uri.parse("market://search?q=pub:" + "ExamplePublisher"));
	                startActivity(marketLaunch);

	            	} 
	       
	        	catch (Exception e) {
	                	Context context = getApplicationContext();
			               CharSequence text = MainActivity.this.getString(R.string.nolink);
			                int duration = Toast.LENGTH_LONG;
			                Toast toast = Toast.makeText(context, text, duration);
			                toast.show();
	                }
	        	break;
	        // Any other id is left to the system by returning false.
	        default:
	               result = false;
	        }
	        return result;
	}
	/**
	 * Assigned only by comeOnAdmob, so every lifecycle method null-checks it before use.
	 */
	private AdView adView;
}
