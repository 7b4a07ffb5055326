/*
 * Signs a user in by email and password, pre-filling both from locally saved files, then sends the
 * user on to the screen named by the obj extra. onCreate reads the saved email list and the
 * caller's context extras, and wires touch handlers for autofill and the email dropdown. The login
 * button validates input and calls login, which runs requestLogin on a worker thread and handles
 * the reply in a UI-thread Handler. On success it sets userId and userEmail, saves the email and
 * the password or an empty string, and routes back to the caller. Back also routes by obj.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多-登录界面
 */
public class MoreLoginActivity extends CommonActivity { 
	/**
	 * obj names the screen that opened login and picks where success and Back lead. index,
	 * idobject, idobjtype and dataArray are carried so that screen can be restored.
	 */
	private String obj;
	private int index;
	private String idobject;
	private String idobjtype;
	private String[] dataArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_login);

		final AutoCompleteTextView useremail = (AutoCompleteTextView)findViewById(R.id.more_login_email_edit);
		final EditText userpass = (EditText)findViewById(R.id.more_login_passwrod_edit);
		// user.txt holds saved emails separated by commas, and the last entry is pre-filled. Each
		// email's password is read from a file named after the email plus .txt.
		final String res = this.readUsername("user.txt");
		//读取历史邮箱
		if(res!=null&&res.split(",").length>0){
			String[] strings = res.split(",");
			
			String username = strings[strings.length-1];
			useremail.setText(username);
			//密码自动填写
			if(username!=null&&!"".equals(username)){
				String pass = this.readUsername(username+".txt");
				if(pass!=null&&!"".equals(pass)){
					userpass.setText(pass);
				}
			}
		}
		userpass.setOnTouchListener(new OnTouchListener(){  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the password field reloads the stored password for whatever email is
				// typed now. Returning false lets the normal touch handling still run.
				String useremailtxt = useremail.getText().toString();
				if(useremailtxt!=null&&!"".equals(useremailtxt)){
					String pass = MoreLoginActivity.this.readUsername(useremailtxt+".txt");
					if(pass!=null&&!"".equals(pass)){
						userpass.setText(pass);
					}
				}
				return false;
			}  
        });  
		useremail.setOnTouchListener(new OnTouchListener(){  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the email field clears the password, so a password filled for one email
				// is not left beside another. It then attaches all saved emails as suggestions
				// from the first typed character.
				userpass.setText("");
				
				if(res!=null&&res.split(",").length>0){
					String[] strings = res.split(",");
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(MoreLoginActivity.this, R.layout.dropdown_item_1line, strings);
					//用户名的下拉框
					AutoCompleteTextView actv = (AutoCompleteTextView) MoreLoginActivity.this.findViewById(R.id.more_login_email_edit);
					actv.setThreshold(1);//设置输入多少个字母后提示，默认为2
					actv.setAdapter(adapter);
				}
				return false;
			}  
        });  
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		t1.setText(this.getResources().getString(R.string.more_login));
		
		// The activity must be started with extras. tagIndx is read with getInt, so a caller that
		// puts it as a String yields the default 0.
		Bundle bundle2 = this.getIntent().getExtras();
		this.obj= bundle2.getString("obj");
		this.index= bundle2.getInt("tagIndx");
		idobject=bundle2.getString("idobject");
		idobjtype= bundle2.getString("idobjtype");
		dataArray=bundle2.getStringArray("dataArray");
		
		LinearLayout regist = (LinearLayout)this.findViewById(R.id.more_logintoregist); 
		regist.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// All caller context is forwarded so the registration screen can route back the
				// same way. This screen finishes only if the launch succeeded.
				Intent intents = new Intent(MoreLoginActivity.this, MoreRegisterActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("obj", MoreLoginActivity.this.obj);
				bundle.putInt("tagIndx", MoreLoginActivity.this.index);
				bundle.putString("idobject",MoreLoginActivity.this.idobject);
				bundle.putString("idobjtype", MoreLoginActivity.this.idobjtype);
				bundle.putStringArray("dataArray", MoreLoginActivity.this.dataArray);
				intents.putExtras(bundle);
				if(startActivity(intents, MoreLoginActivity.this)){
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}  
        });
		
		Button loginbutton = (Button)this.findViewById(R.id.more_login);
		loginbutton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Checks run in order: empty email, empty password, then network. login starts
				// only when showIsNotNetworkDialog returns false.
				if("".equals(useremail.getText().toString())){
					MoreLoginActivity.this.showOkDialog(MoreLoginActivity.this.getResources().getString(R.string.nullusername));
				}else if("".equals(userpass.getText().toString())){
					MoreLoginActivity.this.showOkDialog(MoreLoginActivity.this.getResources().getString(R.string.nullpassword));
				}else if(!MoreLoginActivity.this.showIsNotNetworkDialog(MoreLoginActivity.this)){
					login();
				}
			}  
        });
	}
	
	/**
	 * 邮箱登陆
	 */
	private void login(){
		// The progress dialog is dismissed in handleMessage for success and failure alike.
		this.showPD(this);
		final AutoCompleteTextView useremail = (AutoCompleteTextView)findViewById(R.id.more_login_email_edit);
		final EditText userpass = (EditText)findViewById(R.id.more_login_passwrod_edit);
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				boolean isLoginOk = false;
				// A non-empty id in the reply means success and becomes the shared userId. An
				// empty id leaves userId unchanged and leads to the failure toast.
				String dataStr = getMinaDataStr(msg,"id");
				if(!"".equals(dataStr)){
					userId=dataStr;
					isLoginOk = true;
				}
				String useremailStr = useremail.getText().toString();
				String userpassStr = userpass.getText().toString();
				if(isLoginOk){
					userEmail=useremailStr;
					MoreLoginActivity.this.writeUserInfo(userEmail);
					CheckBox cb = (CheckBox)findViewById(R.id.savePassWord);
					// With the savePassWord box unchecked, an empty string is written in place of
					// the password.
					if(!cb.isChecked()){
						userpassStr = "";
					}
					MoreLoginActivity.this.writePass(userEmail, userpassStr);
					Intent intent = new Intent(); 
					Bundle bundle = new Bundle();
					// Routing follows obj. FavoriteActivity returns to MainActivity with its own
					// index, and MoreActivity returns to MainActivity with tagIndx 4.
					// DetailActivity reopens the detail screen with the saved ids and data array.
					if("FavoriteActivity".equals(MoreLoginActivity.this.obj)){
						intent.setClass(MoreLoginActivity.this, MainActivity.class);
						bundle.putString("obj", MoreLoginActivity.this.obj);
						bundle.putInt("tagIndx", MoreLoginActivity.this.index);
					}else if("MoreActivity".equals(MoreLoginActivity.this.obj)){
						intent.setClass(MoreLoginActivity.this, MainActivity.class);
						bundle.putString("obj", "MoreActivity");
						bundle.putInt("tagIndx", 4);
					}else if("DetailActivity".equals(MoreLoginActivity.this.obj)){
						bundle.putString("obj", MoreLoginActivity.this.obj);
						intent.setClass(MoreLoginActivity.this, DetailActivity.class);
						bundle.putString("idobject", MoreLoginActivity.this.idobject);
						bundle.putString("idobjtype", MoreLoginActivity.this.idobjtype);
						bundle.putStringArray("dataArray", MoreLoginActivity.this.dataArray);
					}
					intent.putExtras(bundle);
					startActivity(intent, MoreLoginActivity.this);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}else{
					Toast.makeText(MoreLoginActivity.this, R.string.more_isloginlose, Toast.LENGTH_SHORT).show();
				}
				MoreLoginActivity.this.progress.dismiss(); 
				super.handleMessage(msg);
			}
		};
		
		// requestLogin reads the typed text when the thread runs, and its reply reaches msgHandle
		// on the UI thread.
		new Thread() { 
			@Override
			public void run() {
				requestLogin(useremail.getText().toString(),userpass.getText().toString(),msgHandle);
			}
		}.start(); 
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { //返回键事件监听  
			// Back from a detail-screen login reopens DetailActivity with its saved context. From
			// anywhere else it opens MoreRegistActivity without extras. This screen finishes
			// either way.
			if("DetailActivity".equals(obj)){
				Intent intent = new Intent(); 
				Bundle bundle = new Bundle();
				bundle.putString("obj", obj);
				intent.setClass(this, DetailActivity.class);
				bundle.putString("idobject", idobject);
				bundle.putString("idobjtype", idobjtype);
				bundle.putStringArray("dataArray", dataArray);
				intent.putExtras(bundle);
				startActivity(intent,this);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}else{
				Intent intent=new Intent(this, MoreRegistActivity.class);
				startActivity(intent, MoreLoginActivity.this);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	} 
	/**
	 * 登录请求，结果通过msgHandle返回
	 */
	private void requestLogin(String useremail,String userpass,Handler msgHandle){
		List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
		listparam.add(getParam("useremail",useremail));
		listparam.add(getParam("userpass",userpass));
		listparam.add(getIdSource());
		listparam.add(getIdlangid());
		listparam.add(getIdcity());
		// Sends the email, the password and the source, language and city entries to
		// "UserManager"/"storeAndviewUser" without caching. The reply's id field decides success
		// in login.
		conMinaServerNoCache("UserManager","storeAndviewUser",listparam,msgHandle);
	}
}
