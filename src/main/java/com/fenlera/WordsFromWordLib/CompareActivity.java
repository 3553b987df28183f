package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlera.WordsFromWordLib.UI.DevicesActivity;

/**
 * Shows the current single game's source word and accepts Bluetooth requests while started.
 */
public class CompareActivity extends FragmentActivity {

	private static final int REQUEST_ENABLE_BT = 3;

    private BluetoothAdapter mBluetoothAdapter;	
	
	
	/**
	 * Called when the activity is first created.
	 * {@inheritDoc}
	 *
	 * @param savedInstanceState If the activity is being re-initialized after 
	 * previously being shut down then this Bundle contains the data it most 
	 * recently supplied in onSaveInstanceState(Bundle). <b><i>Note: Otherwise 
	 * it is null.</i></b>
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application app = Application.getInstance();
		// The theme must be set before setContentView, or the layout is inflated without it.
		setTheme(app.getCurrentTheme());
		setContentView(R.layout.activity_compare);

		TextView tv = (TextView)findViewById(R.id.SourceWord);
		Typeface font = app.getGameFont();
		if(font!=null) {
			// Applies the font recursively, so text views nested at any depth are covered.
			ViewGroup v = (ViewGroup)findViewById(R.id.compare_activity_root);
			setFont(v, font);
		}
		
		// get game manager
		GamesManager gm = app.getGameManager();
		Game game = gm.getCurrentGame();
		if(game!=null && game.getType()==Game.GameType.SINGLE) {
			mGame = (SingleGame)game;
			
			// set source word
			tv.setText(mGame.getSourceWord());
			
			// Null on devices without Bluetooth, in which case checkForBluetooth does nothing.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
		} else {
			// only a SingleGame can be compared
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// stop all services
		if(mBtService!=null) {
			mBtService.stop();
			mBtService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start. startBluetoothService creates the service only once.
		checkForBluetooth();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public void AddRemotePlayer_onClick(View view) {
		// launch device discovery activity
		Intent serverIntent = new Intent(this, DevicesActivity.class);
		startActivity(serverIntent);
	}
	
	/********************
	 * Activity interface
	 */

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so start waiting for requests
            	startBluetoothService();
            }
        }
	}
	
	
	/***********************************************
	 * Implementation
	 ***********************************************/

	private void setFont(ViewGroup v, Typeface font) {
		for(int childIdx = 0; childIdx<v.getChildCount(); childIdx += 1) {
			View tv = v.getChildAt(childIdx);
			if(tv instanceof TextView) {
				((TextView)tv).setTypeface(font);
			} else if(tv instanceof Button) {
				((Button)tv).setTypeface(font);
			} else if(tv instanceof EditText) {
				((EditText)tv).setTypeface(font);
			} else if(tv instanceof ViewGroup) {
				setFont((ViewGroup)tv, font);
			}
		}
	}
	
	private void checkForBluetooth() {
		if (mBluetoothAdapter == null) {
			// no such functionality on this device
            return;
        }
		
		if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives in onActivityResult under REQUEST_ENABLE_BT, and the service
            // starts only if the user agreed.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
    		startBluetoothService();
        }
	}
	
	private void startBluetoothService() {
		// Guard against a second service from repeated onStart calls or an enable result.
		if (mBtService == null) {
        	mBtService = new BluetoothAcceptService(mHandler);
			Toast.makeText(this, "DEBUG: Waiting for requests via Buletooth", Toast.LENGTH_SHORT).show();
		}
	}
	
	// The Handler that gets information back from the BluetoothAcceptService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    // Service waiting for Bluetooth requests
    private BluetoothAcceptService mBtService = null;
    
    // Loaded or created game
	private SingleGame mGame;
}
