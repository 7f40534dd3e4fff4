package de.priritor.yf_androie;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priritor.emsc.EMS;
import de.priritor.emsc.LogBuffer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.config.BaseActivity;
import de.priritor.yf_androie.config.ConfigActivity;

/**
 * The start screen: starts and binds the EMS service, shows the connection state and the log, and
 * has a button that toggles the connection and one that opens the settings.
 */
public class StatusActivity extends BaseActivity implements LogBuffer.Observer, ServiceConnection {

	final Handler handler = new Handler(Looper.getMainLooper());
	public TextView stateView;
	public TextView logView;
	public Button toggleButton;

	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			showState();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		stateView = new TextView(this);
		ll.addView(stateView);

		toggleButton = new Button(this);
		toggleButton.setText(Xlate.get("BUTTON_TOGGLE_CONNECTION"));
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent(VpnControl.ACTION_TOGGLE_CONNECTION).setClass(StatusActivity.this, VpnControl.class));
			}
		});
		ll.addView(toggleButton);

		Button configButton = new Button(this);
		configButton.setText(Xlate.get("BUTTON_SETTINGS"));
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StatusActivity.this, ConfigActivity.class));
			}
		});
		ll.addView(configButton);

		logView = new TextView(this);
		ScrollView sv = new ScrollView(this);
		sv.addView(logView);
		ll.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(ll);

		Intent service = new Intent(this, EMS.class);
		startService(service);
		bindService(service, this, Context.BIND_AUTO_CREATE);
		EMS.logBuffer.registerObserver(this, true);
		handler.post(tick);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		EMS.logBuffer.unregisterObserver(this);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		ems = ((EMS.EMSBinder) binder).getService();
		showState();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		ems = null;
	}

	void showState() {
		int state = ems != null ? ems.figureOutState() : 0;
		stateView.setText(Xlate.get("STATE_" + state));
	}

	@Override
	public void receiveMessage(final LogBuffer.LogMessage msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logView.append(msg.getMessage() + "\n");
				showState();
			}
		});
	}

	@Override
	public void invalidate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logView.setText("");
			}
		});
	}
}
