/*
 * Shows the splash layout and initializes the ad SDK, then starts a thread that waits one second,
 * opens OpenActivity and finishes the splash, so back does not return to it.
 */
package bridazo.hdvideos.bestvideos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainSplashScreen extends Activity{

	private StartAppAd startAppAd = new StartAppAd(this);
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID",true);
        Thread logoTimer = new Thread()   
        {
            public void run() {
                try {
                    // Any exception, including an interrupt during the sleep, is swallowed. In
                    // that case OpenActivity is not started and the splash stays open.
                    sleep(1000L);
 
                   Intent intent = new Intent(MainSplashScreen.this.getBaseContext(), OpenActivity.class);
                    startActivity(intent);
                    MainSplashScreen.this.finish();
                } catch (Exception e) {
                	
                	
                }
            }
        };
        logoTimer.start();
       
        
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
      
       
    }
}
