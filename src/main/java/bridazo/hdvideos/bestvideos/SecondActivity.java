/*
 * Builds its screen by inflating the layout itself, wiring the button, and only then setting the
 * inflated view as content. Each tap bounces the button and opens MainActivity. Back goes through
 * the ad SDK's handler before the usual back behavior.
 */
package bridazo.hdvideos.bestvideos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class SecondActivity extends Activity implements Animation.AnimationListener{

	private RelativeLayout layout;
	private Button button;
	private Animation  bounceAnimation;
	
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initViews has to run first because it assigns button, which setupButton uses.
		initViews();
		setupButton();
		setContentView(layout);
	
	}




	private void initViews() {
		
		// Inflated with no parent and not attached, so the view only appears when onCreate passes
		// it to setContentView.
		layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.secondactivity, null, false);
		button = layout.findViewById(R.id.button1);
		bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
		bounceAnimation.setAnimationListener(this);

      StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_SECOND_APP_ID",false);
	}


	private void setupButton() {
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button.startAnimation(bounceAnimation);
				
				
				// MainActivity starts on top in the same click, and this activity is not finished.
				Intent intent = new Intent(SecondActivity.this, MainActivity.class);
				
				startActivity(intent);
		}
	});
		}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}
	
	
	@Override
    public void onBackPressed() {
        // The ad SDK sees the back press before the activity handles it.
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

}
