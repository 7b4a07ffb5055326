/*
 * Builds the More screen: it shows the app version and whether a user is signed in, and routes
 * taps to the feedback or account screens. Signed-in state is read from the userEmail and userId
 * fields inherited from CommonActivity, which MoreLoginActivity and MoreRegistActivity set and
 * clear. Back exits the app instead of returning to a previous screen.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 更多界面
 */  
public class MoreActivity extends CommonActivity { 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// loadLayout calls setContentView, so it has to run after requestWindowFeature, because
		// window features cannot be requested once content is set.
		loadLayout();
		
	}
	
	/**
	 * 更多界面布局
	 */
	public void loadLayout(){
		setContentView(R.layout.more_page);
		
		try {
			// Appends the installed versionName to the label's existing layout text after a space.
			// If the package lookup fails, the label keeps its layout text.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);  
			String versionName = pinfo.versionName;
			TextView versions1 = (TextView)this.findViewById(R.id.versions1);
			versions1.setText(versions1.getText()+" "+versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		// The title uses entry 4 of typeArr, the same index passed as tagIndx when other screens
		// return here through MainActivity.
		t1.setText(this.getResources().getStringArray(R.array.typeArr)[4]);
		TextView islogin = (TextView)this.findViewById(R.id.feedback1);
		// An empty email or a userId of "0" counts as signed out. After logout both values become
		// "", so the empty email alone decides.
		if("".equals(userEmail)||"0".equals(userId)){
			islogin.setText(this.getResources().getString(R.string.more_isLoginFalse));
		}else{
			islogin.setText(this.getResources().getString(R.string.more_isLoginTrue));
		}
		
		LinearLayout feedback = (LinearLayout)this.findViewById(R.id.feedback); 
		feedback.setOnClickListener(new OnClickListener(){  
			@Override
			public void onClick(View v) {
				// Feedback needs a signed-in user. Otherwise only a short login toast is shown and
				// nothing is started.
				if(!"0".equals(userId)&&!"".equals(userEmail)){
					Intent intent = new Intent(MoreActivity.this, MoreFeedBackActivity.class);  
					startActivity(intent, MoreActivity.this);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}else{
					Toast.makeText(MoreActivity.this.getApplicationContext(), MoreActivity.this.getResources().getString(R.string.login), Toast.LENGTH_SHORT).show();
				}
			}  
        });
		LinearLayout regist = (LinearLayout)this.findViewById(R.id.account); 
		regist.setOnClickListener(new OnClickListener(){  
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				// tagIndx is put as a String here, while the other account screens put it with
				// putInt.
				bundle.putString("obj", "MoreActivity");
				bundle.putString("tagIndx", "4");
				Intent intents = new Intent(MoreActivity.this, MoreRegistActivity.class);
				intents.putExtras(bundle);
				// This screen is finished only when startActivity reports success, so a failed
				// launch leaves it on screen.
				if(startActivity(intents, MoreActivity.this)){
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}  
        });
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean flag = false;
	    // The first Back press calls exitApp and is consumed. All other keys return false without
	    // reaching the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0 ) {  
	    	this.exitApp();
	    	flag=true;
	    }
	    return flag;
	} 

}
