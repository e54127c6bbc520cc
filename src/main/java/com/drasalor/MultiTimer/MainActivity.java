/*
 * Runs the screen that lists countdown timers loaded from DataBaseHelper in a grid through
 * MyAdapter, and lets the user add, edit, start, stop, reset and delete them. Two fields carry the
 * shared state: list holds the rows in display order, followed by one blank CustomData, and map
 * turns a timer's database id into its list position, so every insert or removal has to update
 * both. Starting a timer saves its target time, sets an exact alarm and starts TimerService.
 * Progress comes back as broadcasts that reload the row from the database. Timers also arrive from
 * AlarmClock set-timer intents, view links, templates and edit-screen results.
 */
package com.drasalor.MultiTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
	static final String TAG = "multitimer";
	RecyclerView rv;
	MyAdapter adapter;
	private AdView adview;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	Locale locale;
	private DataBaseHelper db;
	/**
	 * Rows in display order. onCreate, addTimerItem and the clear action each end the list with a
	 * blank CustomData after the real timers.
	 */
	List<CustomData> list = new ArrayList<>();
	/**
	 * Database id to index in list. Lookups by id from the receivers and edit results depend on
	 * these positions staying current after every add or remove.
	 */
	SparseIntArray map = new SparseIntArray();
	private TimeUpdate_receiver timerReceiver;
	private StopNotify_receiver stopReceiver;
	AlarmManager alarmManager;
	/**
	 * Set once the TTS data check passes or the install screen returns OK. It is not persisted, so
	 * each new activity instance may check again.
	 */
	private boolean checkedTts;
	/**
	 * True only while bindService has reported success and onDestroy has not unbound yet.
	 */
	private boolean mBinded = false;
	private TimerService timerService;
	private Toolbar toolbar;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private NavigationView mNavigationView;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);
	}

	@Override
	protected void onDestroy() {
		adview.destroy();
		super.onDestroy();
		// The bind was made on the application context, so the unbind is too. The exception is
		// swallowed for a connection the system no longer holds.
		if (null != serviceConnection && mBinded) {
			try {
				getApplicationContext().unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
			}
			mBinded = false;
		}
		if (null != timerReceiver) {
			unregisterReceiver(timerReceiver);
		}
		if (null != stopReceiver) {
			unregisterReceiver(stopReceiver);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = pref.edit();

		Intent serviceIntent = new Intent(getApplicationContext(), TimerService.class);
		// The connection arrives later through serviceConnection, so timerService is still null
		// while the rest of onCreate runs.
		mBinded = getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		timerReceiver = new TimeUpdate_receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TimerService.ACT_TIMER_UPDATE);
		// Passing TimerService.PERMISSION means only senders holding that permission can deliver
		// updates to this receiver.
		registerReceiver(timerReceiver, filter, TimerService.PERMISSION, null);
		stopReceiver = new StopNotify_receiver();
		IntentFilter stopFilter = new IntentFilter();
		stopFilter.addAction("com.drasalor.multitimer.action_stop_notify");
		registerReceiver(stopReceiver, stopFilter, TimerService.PERMISSION, null);

		toolbar = findViewById(R.id.mainToolbar);
		setSupportActionBar(toolbar);
		mDrawer = findViewById(R.id.mainDrawerLayout);
		mNavigationView = findViewById(R.id.main_drawer);
		mNavigationView.setNavigationItemSelectedListener(
				menuItem -> {
					switch (menuItem.getItemId()) {
						case R.id.menu_clear_timer:
							mDrawer.closeDrawer(mNavigationView);
							// Countdowns stop first: their rows leave the database they read.
							for (CustomData data : list) {
								if (null != timerService) timerService.stopTimer(data.getId());
							}
							db.clearTimerTable();
							list.clear();
							map.clear();
							list.add(new CustomData());
							adapter.notifyDataSetChanged();
							break;
						case R.id.menu_edit_template:
							mDrawer.closeDrawer(mNavigationView);
							startActivity(new Intent(getApplicationContext(),EditTemplateActivity.class));
							break;
						case R.id.menu_exit:
							finish();
							break;
						case R.id.menu_setting:
							mDrawer.closeDrawer(mNavigationView);
							mLauncherPreference.launch(new Intent(getApplicationContext(), SettingActivity.class));
							break;
						case R.id.menu_privacypolicy:
							mDrawer.closeDrawer(mNavigationView);
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://multitimer.example/privacy_policy")));
							break;
					}
					// Returning false leaves the tapped drawer item unhighlighted.
					return false;
				}
		);

		mDrawerToggle = new ActionBarDrawerToggle( this, mDrawer, toolbar,R.string.drawer_open, R.string.drawer_close){
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		mDrawer.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		locale = Locale.getDefault();
		LinearLayout layout = findViewById(R.id.MainFootAdSpace);
		MobileAds.initialize(this);
		adview = new AdView(this);
		adview.setAdUnitId(getString(R.string.admob_id));
		adview.setAdSize(AdSize.BANNER);
		AdRequest adRequest = new AdRequest.Builder().build();
		layout.addView(adview);
		adview.loadAd(adRequest);
		adview.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(TAG, "Ad Loaded");
			}
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
				Log.d(TAG, "Ad failed");
			}
			@Override
			public void onAdOpened() {
				Log.d(TAG, "Ad opened");
			}
			@Override
			public void onAdClicked() { }
			@Override
			public void onAdClosed() { }
		});

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// Converts the screen width in pixels to dp so the column count does not depend on pixel
		// density.
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		int dpWidth = (int)((point.x)/density + 0.5f);
		// One column per 250 dp, with at least one. For example, 1080 px at density 2.625 gives
		// 411 dp and 1 column, and 1600 px at density 2 gives 800 dp and 3 columns.
		int column = dpWidth/250;
		if(column < 1) {column = 1;}

		adapter = new MyAdapter(getApplicationContext(), list);
		rv = findViewById(R.id.MainList);
		rv.setAdapter(adapter);
		rv.setHasFixedSize(true);
		rv.setLayoutManager(new GridLayoutManager(this, column));

		db = new DataBaseHelper(this);
		// A count of 0 means no earlier launch stored one, so the starter templates are written
		// exactly once. commit writes synchronously before the timers load.
		int bootcount = pref.getInt("bootcount", 0);
		if (bootcount == 0) {
			init_template();
		}
		bootcount++;
		edit.putInt("bootcount", bootcount);
		edit.commit();

		CustomData[] timerArray = db.getTimerDataAll();
		boolean speech = false;
		if (null != timerArray) {
			Log.v(TAG, "data read");
			for (int i = 0; i < timerArray.length; i++) {
				CustomData data = timerArray[i];
				list.add(data);
				map.put(data.getId(), i);
				// Normally skipped here because the service is not bound yet. onServiceConnected
				// restarts every measuring row once the list is filled.
				if (null != timerService && data.getMeasuring()) {
					startTimer(data.getId(), data.getTargetTime());
				}
				if (data.getSpeechWhenFinish()) {
					speech = true;
				}
			}
			if (speech && !checkedTts) {    //TTSが必要そうなら準備しておく
				Intent ttsCheckIntent = new Intent();
				ttsCheckIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				mLauncherTTSCheck.launch(ttsCheckIntent);
			}
		}
		// Adds the trailing blank entry after the loaded timers, and also when the database
		// returned nothing.
		list.add(new CustomData());
		adapter.notifyDataSetChanged();

		// The launch intent is handled only after the list and map are built, because checkIntent
		// inserts through addTimerItem.
		checkIntent(getIntent());

		FloatingActionButton button = findViewById(R.id.mainAddButton);
		button.setOnClickListener(view -> {
					PopupMenu popupMenu = new PopupMenu(MainActivity.this, button);
					// Menu ids encode the choice: -1 is a blank new timer, -2 is the submenu
					// header, and each template uses its own database id, which the click handler
					// treats as any id of 0 or more.
					popupMenu.getMenu().add(1, -1, 1, getString(R.string.menu_addnew));
					SubMenu subMenu = popupMenu.getMenu().addSubMenu(2, -2, 1, R.string.menu_addfromtemplate);
					CustomData[] templates = db.getTemplateDataAll();
					if (null != templates && templates.length > 0) {
						for (int i = 0, len = templates.length; i < len; i++) {
							CustomData template = templates[i];
							// The cast binds to getInitTime before the division, so this converts
							// milliseconds to whole seconds. For example, 720000 becomes 720 s,
							// which splits into 0 h, 12 min and 0 s and is labelled "00:12:00 "
							// before the title.
							int time = (int) template.getInitTime() / 1000;
							int hour = time / 3600;
							int minute = (time - hour * 3600) / 60;
							int second = time - hour * 3600 - minute * 60;
							subMenu.add(2, template.getId(), i,
									String.format(Locale.US, "%02d:%02d:%02d ", hour, minute, second)
											+ template.getTitle());
						}
					}
					popupMenu.show();
					popupMenu.setOnMenuItemClickListener(
							item -> {
								int id = item.getItemId();
								if (id >= 0) {
									addTimerItem(db.getTemplateData(id));
								} else if (id == -1) {
									addTimerItem(null);
								}
								return true;
							}
					);
				}
		);

		adapter.setOnItemClickListener(
				(view, position, type) -> {
					CustomData data = list.get(position);
					int id = data.getId();
					long restTime, targetTime;
					switch (type) {
						case 0:    //delete
							if (null != timerService) {
								// The countdown stops before the row is deleted, so the service no
								// longer tracks a removed id.
								timerService.stopTimer(id);
							}
							db.deleteTimer(id);
							list.remove(position);
							adapter.notifyItemRemoved(position);
							int size = list.size();
							// Removing a row shifts every later index down by one, so all entries
							// are rebuilt; the deleted id leaves the map.
							map.delete(id);
							// This loop also visits the trailing blank entry and stores whatever
							// id it carries.
							for (int i = 0; i < size; i++) {    //mapのpositionを全部更新し直し
								map.put(list.get(i).getId(), i);
							}
							break;
						case 1:    //edit
							Intent editIntent = new Intent(getApplicationContext(), EditActivity.class);
							editIntent.putExtra("data", data);
							editIntent.putExtra("edit_kind", 1);
							// The edited copy comes back through mLauncherEdit, which finds the
							// row again through map by id.
							mLauncherEdit.launch(editIntent);
							break;
						case 2:    //start/restart
							if (data.getNotifying()) {    //通知中なら通知の停止
								data.setNotifying(false);
								list.set(position, data);
								adapter.notifyItemChanged(position);
								Intent stopNotifyIntent = new Intent();
								stopNotifyIntent.setAction("com.drasalor.multitimer.action_stop_notify");
								stopNotifyIntent.putExtra("id", id);
								// Other receivers of this action learn which timer to silence, and
								// this activity's StopNotify_receiver clears its own row.
								sendBroadcast(stopNotifyIntent);
								break;
							}
							if (!data.getMeasuring()) {    //測定してなければ開始
								restTime = data.getRestTime();
								// The remaining time is counted from now. For example, 180000 ms
								// left at time T gives a target of T + 180000, and startTimer sets
								// its alarm 15 s before that.
								targetTime = System.currentTimeMillis() + restTime;
								data.setTargetTime(targetTime);
								data.setMeasuring(true);
								list.set(position, data);
								adapter.notifyItemChanged(position);
								db.updateTimerData(id, data);
								startTimer(id, targetTime);
							} else {        //測定中なら停止
								data.setMeasuring(false);
								list.set(position, data);
								if (null != timerService) {
									timerService.stopTimer(id);
								}
								adapter.notifyItemChanged(position);
								db.updateTimerData(id, data);
							}
							break;
						case 3:    //reset
							// Reset restores only the rest time. The measuring flag and target
							// time are left as they are.
							long initTime = data.getInitTime();
							data.setRestTime(initTime);
							list.set(position, data);
							db.updateTimerData(id, data);
							adapter.notifyItemChanged(position);
							break;
						default:
					}
				}
		);
	}


	private void checkIntent(@NonNull Intent intent) {
		// A relaunch from the recent-apps list re-delivers the old intent, and this check keeps it
		// from adding the same timer again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			return;
		}
		String action = intent.getAction();
		// getAction can be null for a plain launch; such an intent adds no timer.
		if (AlarmClock.ACTION_SET_TIMER.equalsIgnoreCase(action)) {    //タイマーのintent受信
			// AlarmClock gives the length in seconds, and 0 is used when the extra is missing. For
			// example, 90 s gives the title "Timer of 1minute 30seconds" in non-Japanese locales
			// and 90000 ms below.
			int time = intent.getIntExtra(AlarmClock.EXTRA_LENGTH, 0);
			String message = intent.getStringExtra(AlarmClock.EXTRA_MESSAGE);
			String title = createTitle(time);
			if (null == message) {
				if (locale.equals(Locale.JAPAN)) {
					message = title + "が終了しました。";
				} else {
					message = title + " is done.";
				}
			}
			CustomData data = new CustomData();
			// Multiplying by a long literal keeps large second counts from overflowing int.
			long timeMillis = time * 1000L;

			data.setTitle(title);
			data.setRestTime(timeMillis);
			data.setInitTime(timeMillis);
			data.setMeasuring(false);
			data.setNotifyWhenFinish(pref.getBoolean("initial_notification", true));
			data.setFinishString(message);
			data.setVibeWhenFinish(pref.getBoolean("initial_vibration", true));
			data.setPopupWhenFinish(pref.getBoolean("initial_popup", true));
			data.setSpeechWhenFinish(pref.getBoolean("initial_speech", true));
			String sound = pref.getString("initial_sound", null);
			if (sound != null) {
				data.setSound(sound);
				data.setRepeatCount(pref.getInt("initial_repeat", 0));
			} else {
				data.setSound(null);
			}
			// Inserted while not measuring, then marked running here. addTimerItem only opens the
			// editor for a null argument, so this timer starts at once without user input.
			int id = addTimerItem(data);
			int position = map.get(id);
			// Counting starts from the moment the intent is handled, not from when it was sent.
			long targetTime = System.currentTimeMillis() + timeMillis;
			data.setTargetTime(targetTime);
			data.setMeasuring(true);
			list.set(position, data);
			adapter.notifyItemChanged(position);
			db.updateTimerData(id, data);
			startTimer(id, targetTime);
		} else if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {        //URLから特定のタイマーの起動
			// Paths other than the boiled-egg one fall back to a one-minute timer titled by its
			// length, since an untitled entry is drawn as the footer row.
			String path = intent.getData().getPath();
			CustomData timer = new CustomData();
			timer.setNotifyWhenFinish(pref.getBoolean("initial_notification", true));
			timer.setVibeWhenFinish(pref.getBoolean("initial_vibration", true));
			timer.setPopupWhenFinish(pref.getBoolean("initial_popup", true));
			timer.setSpeechWhenFinish(pref.getBoolean("initial_speech", true));
			String sound = pref.getString("initial_sound", null);
			if (sound != null) {
				timer.setSound(sound);
				timer.setRepeatCount(pref.getInt("initial_repeat", 0));
			} else {
				timer.setSound(null);
			}

			if (path.equalsIgnoreCase("/timer_maker/multitimer/boiled-egg")) {
				timer.setTitle(getString(R.string.temp1title));
				timer.setFinishString(getString(R.string.temp1message));
				// 720000 ms is 12 minutes, the same length as the first template written by
				// init_template.
				timer.setInitTime(720000L);
				timer.setRestTime(720000L);
			} else {
				timer.setTitle(createTitle(60));
				timer.setInitTime(60000L);
				timer.setRestTime(60000L);
			}
			// Unlike the set-timer intent, a timer created from a link is added but not started.
			int id = addTimerItem(timer);
			int pos = map.get(id);
			list.set(pos, timer);
			adapter.notifyItemChanged(pos);
			db.updateTimerData(id, timer);
		}
	}


	/**
	 * Reloads one row from the database whenever TimerService broadcasts an update for its id, so
	 * the database is what the screen shows.
	 */
	public class TimeUpdate_receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			// Late updates of a cleared or deleted timer have no row left to show them.
			int position = map.get(id, -1);
			if (position < 0) return;
			CustomData timer = db.getTimerData(id);
			list.set(position, timer);
			adapter.notifyItemChanged(position);
		}
	}


	/**
	 * Clears the notifying flag on the reloaded row so its button stops showing the alert state.
	 * The change stays on screen only and is not written back to the database.
	 */
	public class StopNotify_receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			int position = map.get(id, -1);
			if (position < 0) return;
			// map.get with -1 in the line above filters out unknown ids, so a row exists for this
			// id when the reload runs.
			CustomData timer = db.getTimerData(id);
			timer.setNotifying(false);
			list.set(position, timer);
			adapter.notifyItemChanged(position);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionmenu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the toolbar home button first and consumes it.
		if(mDrawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		boolean judge = true;
		if (item.getItemId() == R.id.menuitem_preference) {
			Intent intent = new Intent(this, SettingActivity.class);
			mLauncherPreference.launch(intent);
		} else {
			judge = super.onOptionsItemSelected(item);
		}
		return judge;
	}


	/**
	 * Receives an edited existing timer. The returned copy replaces the row in the database and in
	 * list, and the TTS check starts if the new settings want speech.
	 */
	ActivityResultLauncher<Intent> mLauncherEdit = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK) {
						Intent intent = result.getData();
						if (null != intent) {
							CustomData data = (CustomData) intent.getSerializableExtra("data");
							int id = data.getId();
							// The position is looked up by id because the row may have moved since
							// the editor opened.
							int position = map.get(id);
							db.updateTimerData(id, data);
							list.set(position, data);
							adapter.notifyItemChanged(position);
							if (data.getSpeechWhenFinish() && !checkedTts) {    //ttsにチェックしてなければチェックのintent送信
								Intent ttsCheckIntent = new Intent();
								ttsCheckIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
								mLauncherTTSCheck.launch(ttsCheckIntent);
							}
						}
					}
				}
			}
	);


	/**
	 * Receives the result for a blank timer created by addTimerItem. OK keeps the edits, and
	 * cancel removes the row that was inserted before the editor opened.
	 */
	ActivityResultLauncher<Intent> mLauncherEditNew = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK) {
						Intent intent = result.getData();
						if (null != intent) {
							CustomData data = (CustomData) intent.getSerializableExtra("data");
							int id = data.getId();
							int position = map.get(id);
							db.updateTimerData(id, data);
							list.set(position, data);
							adapter.notifyItemChanged(position);
							if (data.getSpeechWhenFinish() && !checkedTts) {    //ttsにチェックしてなければチェックのintent送信
								Intent ttsCheckIntent = new Intent();
								ttsCheckIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
								mLauncherTTSCheck.launch(ttsCheckIntent);
							}
						}
					}
					if (result.getResultCode() == RESULT_CANCELED) {
						Intent intent = result.getData();
						if (null != intent) {
							CustomData data = (CustomData) intent.getSerializableExtra("data");
							int id = data.getId();
							int position = map.get(id);
							// The new row was added just before the blank entry, which has no
							// tracked key, so removing it moves no other timer that existed when
							// it was created.
							db.deleteTimer(id);
							list.remove(position);
							map.delete(id);
							adapter.notifyItemRemoved(position);
						}
					}
				}
			}
	);


	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.v(TAG, "service connected");
			// The binder is cast to TimerBinder, so the service must hand out that type.
			timerService = ((TimerBinder) binder).getService();
			for (int i = 0, size = list.size(); i < size; i++) {
				CustomData data = list.get(i);
				// Measuring rows loaded before the bind finished are rescheduled here using their
				// stored target times.
				if (data.getMeasuring()) {
					int id = data.getId();
					long targetTime = data.getTargetTime();
					startTimer(id, targetTime);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			timerService = null;
		}
	};


	/**
	 * Inserts a timer before the trailing blank entry and returns its database id. With null it
	 * builds a default timer from the preferences and opens the editor. Otherwise it shows the row
	 * at once.
	 */
	int addTimerItem(CustomData data) {
		boolean created = false;
		int size = list.size();
		if (size > 0) {
			int pos = size - 1;
			list.remove(pos);
			// Scrolls only when there are more than four rows. For example, 5 timers plus the
			// blank entry give pos 5, the view scrolls to 4, the new timer goes in at 5 and the
			// blank entry moves to 6.
			if (pos > 3) {
				RecyclerView.LayoutManager manager = rv.getLayoutManager();
				Objects.requireNonNull(manager);
				manager.scrollToPosition(pos - 1);
			}
			size = pos;
		}
		if (null == data) {
			created = true;
			data = new CustomData();
			data.setTitle("new");
			// Builds the default length from hour, minute and second preferences. For example, 0
			// h, 3 min and 30 s give 210 s, and the next line turns that into 210000 ms.
			long restTime = (pref.getInt("initial_hour", 0) * 60 + pref.getInt("initial_min", 0)) * 60 + pref.getInt("initial_sec", 0);
			restTime = restTime * 1000;
			data.setRestTime(restTime);
			data.setInitTime(restTime);
			data.setMeasuring(false);
			data.setNotifyWhenFinish(pref.getBoolean("initial_notification", true));
			data.setFinishString("new");
			data.setVibeWhenFinish(pref.getBoolean("initial_vibration", true));
			data.setPopupWhenFinish(pref.getBoolean("initial_popup", true));
			data.setSpeechWhenFinish(pref.getBoolean("initial_speech", true));
			String sound = pref.getString("initial_sound", null);
			if (sound != null) {
				data.setSound(sound);
				data.setRepeatCount(pref.getInt("initial_repeat", 0));
			} else {
				data.setSound(null);
			}
		}
		// The new row's map key is the id returned by the database insert.
		int id = db.insertTimer(data);
		data.setId(id);
		list.add(data);
		// Here size is the index the new timer takes, because the blank entry was removed above.
		map.put(id, size);
		list.add(new CustomData());
		if (created) {
			Intent intent = new Intent(getApplicationContext(), EditActivity.class);
			intent.putExtra("data", data);
			intent.putExtra("edit_kind", 1);
			// For a new blank timer the row is not announced to the adapter here. It appears once
			// the editor result reaches mLauncherEditNew.
			mLauncherEditNew.launch(intent);
		} else {
			adapter.notifyItemInserted(size);
		}
		return id;
	}


	/**
	 * The TTS steps run in a chain: check voice data, and if the check fails, open the install
	 * screen. Either a pass or a successful install sets checkedTts.
	 */
	ActivityResultLauncher<Intent> mLauncherTTSCheck = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
						checkedTts = true;
					} else {
						Intent intent = new Intent();
						intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						mLauncherTTSInstall.launch(intent);
					}
				}
			}
	);
	ActivityResultLauncher<Intent> mLauncherTTSInstall = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK) {
						checkedTts = true;
					}
				}
			}
	);


	ActivityResultLauncher<Intent> mLauncherPreference = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
				}
			}
	);


	/**
	 * Sets an exact wake-up alarm to AlarmReciever 15 s before the target. For example, a target
	 * of 1000000 ms fires at 985000. It then starts TimerService with the id.
	 */
	private void startTimer(int id, long targetTime) {    //timer設定
		Intent intent = new Intent(getApplicationContext(), AlarmReciever.class);
		// Using the timer id as the request code gives each timer its own PendingIntent, so
		// calling this again for the same id replaces that timer's alarm instead of adding a
		// second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime - 15 * 1000, pendingIntent);
		Intent pushServiceIntent = new Intent(getApplicationContext(), TimerService.class);
		pushServiceIntent.putExtra("id", id);
		getApplicationContext().startService(pushServiceIntent);
	}


	/**
	 * Writes four starter templates of 12, 7, 3 and 30 minutes. One CustomData object is changed
	 * between inserts, so fields not set again carry over: all four notify, pop up and vibrate
	 * without speech, and the last three use the jingle sound.
	 */
	private void init_template() {
		CustomData template = new CustomData();
		template.setTitle(getString(R.string.temp1title));
		template.setFinishString(getString(R.string.temp1message));
		template.setInitTime(720000L);
		template.setRestTime(720000L);
		template.setNotifyWhenFinish(true);
		template.setPopupWhenFinish(true);
		template.setVibeWhenFinish(true);
		template.setSpeechWhenFinish(false);
		template.setSound("android.resource://" + getPackageName() + "/raw/chime");
		db.insertTemplate(template);
		template.setTitle(getString(R.string.temp2title));
		template.setFinishString(getString(R.string.temp2message));
		template.setInitTime(420000L);
		template.setRestTime(420000L);
		template.setSound("android.resource://" + getPackageName() + "/raw/jingle");
		db.insertTemplate(template);
		template.setTitle(getString(R.string.temp3title));
		template.setFinishString(getString(R.string.temp3message));
		template.setInitTime(180000L);
		template.setRestTime(180000L);
		db.insertTemplate(template);
		template.setTitle(getString(R.string.temp4title));
		template.setFinishString(getString(R.string.temp4message));
		template.setInitTime(1800000L);
		template.setRestTime(1800000L);
		db.insertTemplate(template);

		// The default alarm sound for new timers is set to the chime that the first template uses.
		edit.putInt("volume", 50);
		edit.putBoolean("shake", false);
		edit.putString("initial_sound", "android.resource://" + getPackageName() + "/raw/chime");
		edit.commit();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer. Otherwise it finishes the activity, returning false
		// under the Japanese locale and true elsewhere.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!mDrawer.isDrawerOpen(mNavigationView)){
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					finish();
					return false;
				}
				finish();
				return true;
			}else {
				mDrawer.closeDrawer(mNavigationView);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private String createTitle(int time) {
		String title;
		if (locale.equals(Locale.JAPAN)) {
			title = timeString(time) + "のタイマー";
		} else {
			title = "Timer of " + timeString(time);
		}
		return title;
	}


	/**
	 * Splits a second count into hours, minutes and seconds and leaves out zero parts. For
	 * example, 3725 gives 1 h, 2 min and 5 s, so "1hour 2minutes 5seconds" in English. An input of
	 * 0 yields an empty string.
	 */
	private String timeString(int time) {
		String title = "";
		int second, minute, hour;
		int timeTemp = time / 60;
		hour = timeTemp / 60;
		second = time - timeTemp * 60;
		minute = timeTemp - hour * 60;
		if (locale.equals(Locale.JAPAN)) {
			if (hour > 0) {
				title += hour + "時間";
			}
			if (minute > 0) {
				title += minute + "分";
			}
			if (second > 0) {
				title += second + "秒";
			}
		} else {
			if (hour > 0) {
				title += hour + "hour";
				if (hour > 1) {
					title += "s ";
				} else {
					title += " ";
				}
			}
			if (minute > 0) {
				title += minute + "minute";
				if (minute > 1) {
					title += "s ";
				} else {
					title += " ";
				}
			}
			if (second > 0) {
				title += second + "second";
				if (second > 1) {
					title += "s";
				}
			}
		}
		return title;
	}
}
