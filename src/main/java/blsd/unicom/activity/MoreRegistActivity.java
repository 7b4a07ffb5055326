/*
 * Shows the account screen in one of two layouts, chosen by whether the inherited userEmail is
 * empty. The signed-out layout offers register and login, and the signed-in layout shows the email
 * and a logout action. Every exit passes obj "MoreActivity" and tagIndx 4, so the flow ends on
 * MainActivity with tab index 4.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 更多-登录，注册界面
 */
public class MoreRegistActivity extends CommonActivity { 
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the email decides the layout. The title is set afterwards, so both layouts must
		// contain R.id.t1.
		if("".equals(userEmail)){
			this.setContentView(R.layout.more_regist);  
			isLoginFalse();
		}else{
			this.setContentView(R.layout.more_logining);
			isLoginTrue();
		}
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		t1.setText(this.getResources().getString(R.string.account));
	}
	
	//用户已登陆
	private void isLoginTrue(){
		TextView useremail = (TextView)this.findViewById(R.id.more_useremail);
		StringBuffer useraccount = new StringBuffer();
		useraccount.append(this.getResources().getString(R.string.more_regist_username));
		useraccount.append(userEmail);
		useremail.setText(useraccount.toString());
		
		//注销
		TextView logout = (TextView)this.findViewById(R.id.more_exit);
		// An alpha of 100 out of 255 makes the button background partly transparent.
		logout.getBackground().setAlpha(100);//0~255透明度值 
		logout.setMovementMethod(ScrollingMovementMethod.getInstance());
		logout.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Intent intent = new Intent(); 
				Bundle bundle = new Bundle();
				bundle.putString("obj", "MoreActivity");
				bundle.putInt("tagIndx", 4);
				intent.putExtras(bundle);
				// Logout clears both shared values to empty strings, which MoreActivity and this
				// screen read as signed out. It then returns to MainActivity on tab index 4.
				userEmail = "";
				userId = "";
				intent.setClass(MoreRegistActivity.this, MainActivity.class);
				startActivity(intent, MoreRegistActivity.this);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}  
        });
	}
	
	//用户未登陆
	private void isLoginFalse(){
		//注册
		TextView regist = (TextView)this.findViewById(R.id.more_regist);
		regist.getBackground().setAlpha(100);//0~255透明度值 
		regist.setMovementMethod(ScrollingMovementMethod.getInstance());
		regist.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				// Both buttons pass obj "MoreActivity" so the next screen routes back through
				// MainActivity. This screen finishes only after a successful launch.
				bundle.putString("obj", "MoreActivity");
				bundle.putInt("tagIndx", 4);
				Intent intent = new Intent(MoreRegistActivity.this, MoreRegisterActivity.class);
				intent.putExtras(bundle);
				if(startActivity(intent, MoreRegistActivity.this)){
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}  
        });
		
		//登陆
		TextView login = (TextView)this.findViewById(R.id.more_login);
		login.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Intent intent = new Intent(); 
				Bundle bundle = new Bundle();
				bundle.putString("obj", "MoreActivity");
				bundle.putInt("tagIndx", 4);
				intent.setClass(MoreRegistActivity.this, MoreLoginActivity.class);
				intent.putExtras(bundle);
				if(startActivity(intent, MoreRegistActivity.this)){
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}  
        });
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back always goes to MainActivity with tagIndx 4 rather than to the previous activity,
		// then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { //返回键事件监听  
			Intent intent=new Intent();
		    Bundle bundle=new Bundle();
		    intent.setClass(this, MainActivity.class);
			bundle.putString("obj", "MoreActivity");
			bundle.putInt("tagIndx", 4);
			intent.putExtras(bundle);
			startActivity(intent,this);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
}
