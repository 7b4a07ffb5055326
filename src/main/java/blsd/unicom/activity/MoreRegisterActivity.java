/*
 * Registration form. onCreate keeps the caller's extras (obj, tagIndx, idobject, idobjtype,
 * dataArray) only so that back can choose where to go. A click checks email, nickname and password
 * in that order, shows the first error in content, and sends UserManager.addUser on a worker
 * thread only when the network check passes. The reply is handled on the main thread: success sets
 * the shared userId and userEmail, stores the email and calls back(false), while other flags show
 * an error. The Back key calls back(true).
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 更多-注册界面：注册成功后即登录，并像登录界面一样返回
 */
public class MoreRegisterActivity extends CommonActivity {
	/**
	 * Name of the screen that opened this one; back tests it against "DetailActivity" and
	 * "FavoriteActivity".
	 */
	private String obj;
	/**
	 * From the "tagIndx" extra; sent back only when obj is "FavoriteActivity".
	 */
	private int index;
	private String idobject;
	private String idobjtype;
	private String[] dataArray;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_register);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.more_regist));

		Bundle bundle = getIntent().getExtras();
		obj = bundle.getString("obj");
		index = bundle.getInt("tagIndx");
		idobject = bundle.getString("idobject");
		idobjtype = bundle.getString("idobjtype");
		dataArray = bundle.getStringArray("dataArray");

		content = (TextView) findViewById(R.id.more_regist_content);
		final EditText email = (EditText) findViewById(R.id.more_regist_email_edit);
		final EditText nick = (EditText) findViewById(R.id.more_regist_nick_edit);
		final EditText pass = (EditText) findViewById(R.id.more_regist_passwrod_edit);
		Button register = (Button) findViewById(R.id.more_regist_register);
		register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailStr = email.getText().toString().trim();
				int error = 0;
				if ("".equals(emailStr)) {
					error = R.string.nullusername;
				} else if (!emailStr.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					error = R.string.more_userMailError;
				} else if ("".equals(nick.getText().toString().trim())) {
					error = R.string.nullnickname;
				} else if ("".equals(pass.getText().toString())) {
					// The password is not trimmed, unlike the email and nickname, so spaces alone
					// count as a password.
					error = R.string.nullpassword;
				}
				// error stays 0 only when every check passed, because resource ids are never 0.
				if (error != 0) {
					content.setText(error);
				} else if (!showIsNotNetworkDialog(MoreRegisterActivity.this)) {
					// Reached only when showIsNotNetworkDialog returns false.
					register(emailStr, nick.getText().toString().trim(), pass.getText().toString());
				}
			}
		});
	}

	/**
	 * 注册请求：adduserflag 1 成功（id为新用户），2 邮箱已存在，3 昵称已存在，其它为失败
	 */
	private void register(final String email, final String nick, final String pass) {
		showPD(this);
		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				List<Map<String, Object>> data = getMinaDataList(msg);
				// The first row's adduserflag decides the outcome; a null reply gives a null flag
				// and falls through to the generic failure text.
				String flag = data == null ? null : (String) data.get(0).get("adduserflag");
				if ("1".equals(flag)) {
					// userId and userEmail are shared CommonActivity fields, so other screens see
					// the new login at once.
					userId = (String) data.get(0).get("id");
					userEmail = email;
					writeUserInfo(userEmail);
					back(false);
				} else if ("2".equals(flag)) {
					content.setText(R.string.more_emailexist);
				} else if ("3".equals(flag)) {
					content.setText(R.string.more_nickexist);
				} else {
					content.setText(R.string.more_userisfail);
				}
				// Runs for every outcome and closes the dialog opened by showPD at the start of
				// register.
				progress.dismiss();
				super.handleMessage(msg);
			}
		};
		new Thread() {
			@Override
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("useremail", email));
				listparam.add(getParam("usernick", nick));
				listparam.add(getParam("userpass", pass));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				// Uses conMinaServerNoCache, not the conMinaServer used by the list screens.
				conMinaServerNoCache("UserManager", "addUser", listparam, msgHandle);
			}
		}.start();
	}

	/**
	 * 返回：注册成功时像登录成功一样返回，按返回键时像登录界面的返回键一样
	 */
	private void back(boolean backKey) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Checked first, so it applies both after registration and on the Back key: detail is
		// reopened with its ids and data array.
		if ("DetailActivity".equals(obj)) {
			intent.setClass(this, DetailActivity.class);
			bundle.putString("obj", obj);
			bundle.putString("idobject", idobject);
			bundle.putString("idobjtype", idobjtype);
			bundle.putStringArray("dataArray", dataArray);
		} else if (backKey) {
			intent.setClass(this, MoreRegistActivity.class);
		} else if ("FavoriteActivity".equals(obj)) {
			intent.setClass(this, MainActivity.class);
			bundle.putString("obj", obj);
			bundle.putInt("tagIndx", index);
		} else {
			// Default after success: MainActivity on tab 4, marked as coming from MoreActivity.
			intent.setClass(this, MainActivity.class);
			bundle.putString("obj", "MoreActivity");
			bundle.putInt("tagIndx", 4);
		}
		intent.putExtras(bundle);
		startActivity(intent, this);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		// finish removes the form from the stack, so Back from the next screen does not reach it
		// again.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(true);
		}
		// Unlike the home screens, the key is also passed on to super, even after back(true).
		return super.onKeyDown(keyCode, event);
	}
}
