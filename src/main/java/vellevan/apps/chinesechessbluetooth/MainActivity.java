/*
 * Builds the start screen in code and routes the player to GameActivity. An ad banner, an image
 * banner and a vertical column of three buttons go into a RelativeLayout sized from the screen
 * width and density. The face-to-face button starts GameActivity directly. The Bluetooth button
 * first checks that an adapter exists and is enabled, and asks the system to enable it if needed;
 * onActivityResult then completes that path. Both paths pass the play type under PLAY_TYPE_KEY.
 */
package vellevan.apps.chinesechessbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		RelativeLayout mainLayout = makeLayout(this);
		setContentView(mainLayout);
    }
    
    /**
     * Create layout for MainActivity
     * @param context
     * @return reference of created RelativeLayout object.
     */
    private RelativeLayout makeLayout(Context context) {
    	// Get screen width.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// onePT converts density-independent units to pixels as densityDpi / 160; for example, 480
		// dpi gives 3.0, so 60 * onePT is 180 pixels.
		float onePT = dm.densityDpi / 160f;
		
		// Create main layout
		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundResource(R.drawable.main_bg);
		
		// Create advertise view
		AdView adView = new AdView(context);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(getString(R.string.ad_unit_id));
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    // Add advertise view to main layout
	    RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // No child gets placement rules, so every child starts at the top-left of the
	    // RelativeLayout; only their top margins keep the banner and buttons below the ad.
	    mainLayout.addView(adView, adViewParams);
		
		// Create banner image
		ImageView mainBannerImage = new ImageView(context);
		mainBannerImage.setImageResource(R.drawable.main_banner_bak);
		mainBannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Add banner image to main layout
		RelativeLayout.LayoutParams mainBannerImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mainBannerImageParams.topMargin = (int) (60.0f * onePT);
		mainLayout.addView(mainBannerImage, mainBannerImageParams);
		
		// Create button layout
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		/// Add button layout to main layout
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Worked example: on a screen 1080 pixels wide with onePT 3.0, the buttons start 300 + 360
		// = 660 pixels down, and side margins of 180 each leave them 720 pixels wide.
		buttonLayoutParams.topMargin = (int) (100.0f * onePT) + (screenWidth / 3);
		buttonLayoutParams.leftMargin = screenWidth / 6;
		buttonLayoutParams.rightMargin = screenWidth / 6;
		mainLayout.addView(buttonLayout, buttonLayoutParams);
		
		// Create button for playing without bluetooth
		Button noBluetoothButton = new Button(context);
		noBluetoothButton.setText("2 Players");
		noBluetoothButton.setBackgroundResource(R.drawable.game_mode_button);
		noBluetoothButton.setTextColor(Color.WHITE);
		noBluetoothButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		/// Add button to button layout
		LinearLayout.LayoutParams noBluetoothButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayout.addView(noBluetoothButton, noBluetoothButtonParams);
		/// Set button's click listener
		noBluetoothButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, GameActivity.class);
				// Face-to-face play needs no Bluetooth, so GameActivity starts at once.
				intent.putExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_FACE_TO_FACE);
				startActivity(intent);
			}
		});
		
		// Create button for playing with bluetooth
		Button bluetoothButton = new Button(context);
		bluetoothButton.setText("2 Players via Bluetooth");
		bluetoothButton.setBackgroundResource(R.drawable.game_mode_button);
		bluetoothButton.setTextColor(Color.WHITE);
		bluetoothButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		/// Add button to button layout
		LinearLayout.LayoutParams bluetoothButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Buttons after the first get a 25-unit top margin for spacing; the first sits flush with
		// the top of the column.
		bluetoothButtonParams.topMargin = (int) (25.0f * onePT);
		buttonLayout.addView(bluetoothButton, bluetoothButtonParams);
		/// Set button's click listener
		bluetoothButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
				// getDefaultAdapter returns null on a device without Bluetooth, so only a toast is
				// shown and no game starts.
				if (bta == null) {
					Toast.makeText(MainActivity.this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				} else {
					if (!bta.isEnabled()) {
						// The enable request returns at once; the game is started later in
						// onActivityResult, not here.
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, ConstantValue.REQUEST_CODE_ENABLE_BLUETOOTH);
					} else {
						Intent intent = new Intent(MainActivity.this, GameActivity.class);
						intent.putExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_BLUETOOTH);
						startActivity(intent);
					}
				}
			}
		});
		
		// Create button for exiting the application.
		Button exitButton = new Button(context);
		exitButton.setText("Exit");
		exitButton.setBackgroundResource(R.drawable.game_mode_button);
		exitButton.setTextColor(Color.WHITE);
		exitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		/// Add button to button layout
		LinearLayout.LayoutParams exitButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		exitButtonParams.topMargin = (int) (25.0f * onePT);
		buttonLayout.addView(exitButton, exitButtonParams);
		/// Set button's click listener
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish closes only this activity.
				finish();
			}
		});
		return mainLayout;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Bluetooth was just enabled: start the bluetooth game
    	if (resultCode == RESULT_OK && requestCode == ConstantValue.REQUEST_CODE_ENABLE_BLUETOOTH) {
    		// Only a RESULT_OK reply to the enable request starts the game; if the user declines,
    		// nothing happens and the start screen stays.
    		Intent intent = new Intent(this, GameActivity.class);
    		intent.putExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_BLUETOOTH);
    		startActivity(intent);
    	}
    }
}
