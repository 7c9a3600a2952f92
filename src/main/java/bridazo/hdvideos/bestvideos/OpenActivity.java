/*
 * Sets the openstart layout and initializes the ad SDK before wiring the button; the layout has to
 * be set first so findViewById can find the button.
 */
package bridazo.hdvideos.bestvideos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

/**
 * Intro screen whose button bounces and opens SecondActivity; the animation listener callbacks
 * are empty.
 */
public class OpenActivity extends Activity implements Animation.AnimationListener {
	Button button;
	private StartAppAd startAppAd = new StartAppAd(this);

	
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.openstart);
		
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_OPEN_APP_ID",true);
		
		button = findViewById(R.id.button1);
		// Loaded once and restarted on every click. This activity is registered as its listener.
		final Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
		bounce.setAnimationListener(this);

		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		shake.setAnimationListener(this);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button.startAnimation(bounce);
				
				
				// SecondActivity starts in the same click without waiting for the bounce to
				// finish, and this activity is not finished, so it stays on the back stack.
				Intent intent = new Intent(OpenActivity.this, SecondActivity.class);
				
				startActivity(intent);
			}
		});
		
	}

	public void onAnimationEnd(Animation arg0) {

	}

	public void onAnimationRepeat(Animation arg0) {

	}

	public void onAnimationStart(Animation arg0) {

	}

}
