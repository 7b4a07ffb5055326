/*
 * Collects free-text feedback and sends it to the server off the UI thread. A TextWatcher keeps a
 * remaining-characters prompt current. The commit button either rejects empty input or shows a
 * progress dialog and calls feedbackCommit, whose Handler turns the server reply into a success
 * dialog. Back with unsent text asks for confirmation before discarding it.
 */
package blsd.unicom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

public class MoreFeedBackActivity extends CommonActivity { 
	/**
	 * Prompt label that mTextWatcher reuses for the remaining-character count.
	 */
	private TextView more_feedback_prompt;
	private EditText et ;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.more_feedback);  
		TextView t1= (TextView)findViewById(R.id.t1);
		t1.setText(R.string.feedback);
		
		more_feedback_prompt = (TextView)findViewById(R.id.more_feedback_prompt);
		more_feedback_prompt.setText(this.getResources().getString(R.string.prompt));
		
		et = (EditText)findViewById(R.id.more_feedbackvalues);
		// With the watcher registered here, the count updates from the first keystroke. Until then
		// the label shows the plain prompt string.
		et.addTextChangedListener(mTextWatcher);
		
		Button feedbackcommit = (Button)findViewById(R.id.more_feedbackcommit);
		feedbackcommit.setOnClickListener(new OnClickListener(){  
			@Override
			public void onClick(View v) {
				// Only an exactly empty field is rejected, so whitespace-only text is sent. The
				// dialog's OK listener does nothing, so pressing it only closes the dialog.
				if("".equals(et.getText().toString())){
					AlertDialog.Builder dlg = new AlertDialog.Builder(MoreFeedBackActivity.this);  
					dlg.setTitle(MoreFeedBackActivity.this.getResources().getString(R.string.prompt));
					dlg.setMessage(MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_isnull));  
					dlg.setPositiveButton(MoreFeedBackActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
					dlg.show();
				}else{
					// The progress dialog shown here is dismissed by the Handler in feedbackCommit
					// whatever the reply.
					MoreFeedBackActivity.this.showPD(MoreFeedBackActivity.this);
					feedbackCommit();
				}
			}  
        });
	}
	
	/**
	 * 意见反馈提交
	 */
	private void feedbackCommit(){
		// The Handler is created on the UI thread, so handleMessage runs there and may touch
		// views. The worker thread below only passes it on through addSuggest.
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String isCommit = getMinaDataStr(msg,"addAdviceflag");
				// Only a flag of "1" counts as success. Any other reply just closes the progress
				// dialog with no message.
				if("1".equals(isCommit)){
					// Clearing the field fires mTextWatcher, which resets the count, and lets Back
					// skip the discard prompt.
					MoreFeedBackActivity.this.et.setText("");
					AlertDialog.Builder dlg = new AlertDialog.Builder(MoreFeedBackActivity.this);  
					dlg.setTitle(MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_commitiok));
					dlg.setMessage(MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_ok));  
					dlg.setPositiveButton(MoreFeedBackActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The screen closes only after the user acknowledges the success
							// dialog.
							MoreFeedBackActivity.this.finish();
						}
					});
					dlg.show();
				}
				MoreFeedBackActivity.this.progress.dismiss();
				super.handleMessage(msg);
			}
		};
		new Thread() { 
			@Override
			public void run() {
				addSuggest(userId,et.getText().toString(),MoreFeedBackActivity.this.getResources().getString(R.string.systemType),msgHandle);
			}
		}.start(); 
	}
	
	/**
	 * 判断反馈信息最多可以输入多少的字数
	 */
	TextWatcher mTextWatcher = new TextWatcher() { 
	    // Holds the text as it was passed to beforeTextChanged, and afterTextChanged checks it for
	    // the over-limit case.
	    private CharSequence temp;  
	    @Override  
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
	        temp =s;  
	    }  

	    @Override  
	    public void onTextChanged(CharSequence s, int start, int before, int count) {  

	    }  

	    @Override  
	    public void afterTextChanged(Editable s) {  
	    	// Above 500 characters a fixed max-size message replaces the count. Otherwise the
	    	// remainder is shown: 120 typed characters gives 500 - 120 = 380, and exactly 500
	    	// gives 0. The watcher only changes the label and does not shorten the text.
	    	if(temp.length()>500){
	    		more_feedback_prompt.setText(MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_maxsize));
	    	}else{
	    		int edlength = 500-s.length();
		  		more_feedback_prompt.setText(MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_size)+edlength+MoreFeedBackActivity.this.getResources().getString(R.string.more_feedback_size2));
	    	}
	    } 
	}; 
  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean flag = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0 ) { //返回键事件监听  
	    	// With unsent text, Back is consumed and a dialog decides: Cancel keeps editing and OK
	    	// finishes. Empty text falls through to the default handling.
	    	if(et.getText().toString().length()>0){
	    		new AlertDialog.Builder(this) 
				.setTitle(getResources().getString(R.string.prompt)) 
				.setMessage(getResources().getString(R.string.more_feedback_delete)) 
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						finish();
					}
				})
				.show();
	    		flag = true;
	    	}else{
	    		flag = super.onKeyDown(keyCode, event);
	    	}
	    }else{
	    	flag = super.onKeyDown(keyCode, event);
	    }
	    return flag;
	} 
	
	
	/**
	* 往Mina中添加意见
	* ps:iduser 用户Id
	* stcontent 意见内容
	* idsource  来自哪个系统
	*/
	private void addSuggest(String iduser,String stcontent,String idsource,Handler msgHandle){
		// The request carries the user id, the content and the system type, plus the language and
		// city entries from CommonActivity. conMinaServerNoCache calls "Advice"/"addAdvice" and
		// delivers the reply to msgHandle.
		List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
		listparam.add(getParam("iduser",iduser));
		listparam.add(getParam("stcontent",stcontent));
		listparam.add(getParam("idsource",idsource));
		listparam.add(getIdlangid());
		listparam.add(getIdcity());
		conMinaServerNoCache("Advice","addAdvice",listparam,msgHandle);
	}
}
