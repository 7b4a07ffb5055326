/*
 * Lets the user add or edit a comment and star rating for one object, then returns to
 * DetailActivity. On creation a worker thread asks the server whether the current user already has
 * a comment on the object. The Handler built on the UI thread stores the reply in commentDetail
 * and calls setData, which picks the add or edit click listener and pre-fills the text. Each
 * listener checks the text length against text_max and posts its request on another worker thread.
 * Its Handler then hands the reply to setProgram or setProgramEdit, which navigate on success or
 * show a failure dialog.
 */
package blsd.unicom.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 点评增加类
 */
public class DetailCommentActivity extends CommonActivity implements
        RatingBar.OnRatingBarChangeListener {

    /**
     * Object type, object id and the string array come from the launching intent's extras. They
     * are passed back unchanged to DetailActivity on every exit path: add success, edit success or
     * the back key.
     */
    private String idobjtype;
    private String idobject;
    private String[] dataArray;
    /**
     * Never changed from 1 in this class; it is sent as the page number with the add request,
     * alongside the pagesize resource string.
     */
    private int pageno = 1;
    private RatingBar mIndicatorRatingBar;
    private TextView comment_hint2;
    private EditText editText;
    /**
     * Maximum comment length in characters: 140 characters pass the checks, 141 are rejected.
     */
    private int text_max = 140;
    /**
     * Reply of the add request; it starts as an empty list and is replaced by getMinaDataList, and
     * setProgram treats any non-null value as success.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Stays null until the lookup reply arrives. A null reply selects the add path; otherwise its
     * first entry supplies the text and idcomment for the edit path.
     */
    private List<Map<String, Object>> commentDetail = null;
    /**
     * Dialog for the add and edit requests, separate from the inherited progress shown during the
     * initial lookup.
     */
    protected ProgressDialog progress_cmmt;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The dialog opens before the layout exists and is dismissed by the lookup Handler once
        // the reply has been applied.
        showPD(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_comment_page);
        initview();
    }

    private void initview() {
        TextView t1 = (TextView) findViewById(R.id.t1);
        t1.setText(getResources().getString(R.string.title_add_comment));
        Bundle bundle = this.getIntent().getExtras();

        TextView comment_name = (TextView) findViewById(R.id.comment_name_id);
        comment_name.setText(bundle.getString("name"));
        this.idobjtype = bundle.getString("idobjtype");
        this.idobject = bundle.getString("idobject");
        this.dataArray = bundle.getStringArray("dataArray");
        mIndicatorRatingBar = (RatingBar) findViewById(R.id.comment_rb_id);

        RatingBar mDemoRatingBar = (RatingBar) findViewById(R.id.comment_rb_id);
        mDemoRatingBar.setOnRatingBarChangeListener(this);
        comment_hint2 = (TextView) findViewById(R.id.comment_hint2);

        // Created on the UI thread with no Looper argument, so handleMessage runs on the UI thread
        // and may touch views, unlike the worker thread below.
        Handler msgHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Order matters: commentDetail must be set before setData reads it to choose the
                // add or edit listener.
                commentDetail = getMinaDataList(msg);
                setData();
                progress.dismiss();
                super.handleMessage(msg);
            }
        };

        // The network call runs off the UI thread, and its result comes back only through
        // msgHandle.
        new Thread() {
            public void run() {
                // 查询当前用户对该对象已有的点评
                List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
                listparam
                        .add(getParam("idobjtype", idobjtype));
                listparam
                        .add(getParam("idobject", idobject));
                listparam
                        .add(getParam("iduser", userId));
                // Source, language and city parameters are appended to every request built in this
                // class.
                listparam.add(getIdSource());
                listparam.add(getIdlangid());
                listparam.add(getIdcity());
                conMinaServerNoCache("Comments", "viewCommentDetail",
                        listparam, msgHandle);
            }
        }.start();
    }

    /**
     * 设置详情数据
     */
    public void setData() {
        Button btn = (Button) findViewById(R.id.comment_btn_id);
        editText = (EditText) findViewById(R.id.comment_content_id);
        // The watcher is added before the setText below, so pre-filling an existing comment also
        // refreshes the remaining-character hint.
        editText.addTextChangedListener(new EditTextWatcher());
        if (commentDetail == null) {
            btn.setOnClickListener(new AddClickListener());
        } else {
            btn.setOnClickListener(new EditClickListener());
            // 設置修改文本内容
            editText.setText((CharSequence) commentDetail.get(0).get("stcomment"));
        }
    }

    @SuppressWarnings("unchecked")
    public void setProgram() {
        // The only success test is non-null, so an empty list still counts as success.
        if (dataList != null) {
            Toast.makeText(this, R.string.comment_success,
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("idobject", idobject);
            bundle.putString("idobjtype", idobjtype);
            bundle.putStringArray("dataArray", dataArray);
            intent.putExtras(bundle);
            intent.setClass(this, DetailActivity.class);
            // Reopens DetailActivity with the same identifiers so it can show the object again.
            // Finishing afterwards means back does not return to this form.
            startActivity(intent, this);
            this.finish();
        } else {
            Toast.makeText(this, R.string.comment_fail,
                    Toast.LENGTH_SHORT).show();
            showIsNotNetworkDialog(this);
        }
    }

    public void setProgramEdit(String str) {
        // Only a storeFlag of exactly "0" counts as success; null or any other value, such as "1",
        // shows the failure toast and the network dialog.
        if (str != null
                && str.equals("0")) {
            Toast.makeText(this,
                    R.string.comment_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("idobject", idobject);
            bundle.putString("idobjtype", idobjtype);
            bundle.putStringArray("dataArray", dataArray);
            intent.putExtras(bundle);
            intent.setClass(this, DetailActivity.class);
            startActivity(intent, this);
            this.finish();
        } else {
            Toast.makeText(this, R.string.comment_fail,
                    Toast.LENGTH_SHORT).show();
            showIsNotNetworkDialog(this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 limits this to the first back event of a held key, so DetailActivity
        // is started only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("idobject", idobject);
            bundle.putString("idobjtype", idobjtype);
            bundle.putStringArray("dataArray", dataArray);
            intent.putExtras(bundle);

            intent.setClass(this, DetailActivity.class);
            startActivity(intent);

            this.finish();
        }
        // Back is consumed here, and every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        // Copies star count, rating and step size from the bar that reported the change onto
        // mIndicatorRatingBar, writing each one only when it differs.
        int numStars = ratingBar.getNumStars();
        if (mIndicatorRatingBar.getNumStars() != numStars) {
            mIndicatorRatingBar.setNumStars(numStars);
        }

        if (mIndicatorRatingBar.getRating() != rating) {
            mIndicatorRatingBar.setRating(rating);
        }

        float stepSize = ratingBar.getStepSize();
        if (mIndicatorRatingBar.getStepSize() != stepSize) {
            mIndicatorRatingBar.setStepSize(stepSize);
        }
    }

    /**
     * 添加点评的按钮监听事件
     *
     */
    private class AddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // 默认为不能为空
            if (!"".equals(editText.getText().toString())
                    && editText.getText().toString().length() > text_max) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint5));
                Toast.makeText(DetailCommentActivity.this,
                        R.string.comment_hint7, Toast.LENGTH_SHORT).show();
            } else if ("".equals(editText.getText().toString())) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint6));
            } else {

                // A new dialog is created on each accepted click and is dismissed in the reply
                // Handler after setProgram runs.
                progress_cmmt = new ProgressDialog(
                        DetailCommentActivity.this);
                progress_cmmt.setMessage(getResources().getString(
                        R.string.addcommentprogress));
                progress_cmmt.show();

                Handler msgHandle = new Handler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void handleMessage(Message msg) {
                        // dataList must be assigned before setProgram, which decides success from
                        // it.
                        dataList = getMinaDataList(msg);
                        setProgram();
                        progress_cmmt.dismiss();
                        super.handleMessage(msg);
                    }
                };
                new Thread() {
                    public void run() {
                        // 網絡訪問詳情
                        List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
                        listparam.add(getParam("idobjtype", idobjtype));
                        listparam.add(getParam("idobject", idobject));
                        listparam.add(getParam("stcomment", ((TextView) findViewById(R.id.comment_content_id)).getText().toString()));
                        listparam.add(getParam("iduser", userId));
                        // The float rating is rounded to whole stars, e.g. 3.5 becomes 4 and 2.4
                        // becomes 2.
                        listparam.add(getParam("idstars", Math.round(((RatingBar) findViewById(R.id.comment_rb_id)).getRating())));
                        listparam.add(getParam("pagesize", getResources()
                                .getString(R.string.pagesize)));
                        listparam.add(getParam("pageno", String.valueOf(pageno)));
                        listparam.add(getIdSource());
                        listparam.add(getIdlangid());
                        listparam.add(getIdcity());
                        conMinaServerNoCache("Comments", "addCommentsAndView",
                                listparam, msgHandle);
                    }
                }.start();
            }
        }
    }

    /**
     * 修改点评的按钮监听事件
     *
     */
    private class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 默认為不能為空
            if (!"".equals(editText.getText().toString())
                    && editText.getText().toString().length() > text_max) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint5));
                Toast.makeText(DetailCommentActivity.this,
                        R.string.comment_hint7, Toast.LENGTH_SHORT).show();
            } else if ("".equals(editText.getText().toString())) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint6));
            } else {
                progress_cmmt = new ProgressDialog(
                        DetailCommentActivity.this);
                progress_cmmt.setMessage(getResources().getString(
                        R.string.addcommentprogress));
                progress_cmmt.show();
                Handler msgHandle = new Handler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void handleMessage(Message msg) {
                        // The edit reply is read as the single storeFlag string rather than as a
                        // list.
                        String dataStr = getMinaDataStr(msg, "storeFlag");
                        setProgramEdit(dataStr);
                        progress_cmmt.dismiss();
                        super.handleMessage(msg);
                    }
                };
                new Thread() {
                    public void run() {
                        // 網絡訪問詳情
                        List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
                        // Identifies the existing comment by the idcomment of the first lookup
                        // entry, which is why this listener is installed only when commentDetail
                        // is non-null.
                        listparam
                                .add(getParam("idcomment", (String) commentDetail.get(0).get("idcomment")));
                        // 获取评论的内容
                        listparam
                                .add(getParam(
                                        "stcomment",
                                        ((TextView) findViewById(R.id.comment_content_id)).getText().toString()));
                        listparam.add(getIdSource());
                        listparam.add(getIdlangid());
                        listparam.add(getIdcity());
                        conMinaServerNoCache("Comments", "storeComment",
                                listparam, msgHandle);
                    }
                }.start();
            }
        }
    }

    /**
     * 计算输入字符长度
     */
    private class EditTextWatcher implements TextWatcher {
        /**
         * Holds the sequence passed to beforeTextChanged; afterTextChanged relies on that earlier
         * callback having set it.
         */
        private CharSequence temp;

        @Override
        public void afterTextChanged(Editable s) {
            // The remaining count is text_max minus the length, e.g. 100 characters shows 40
            // between hint2 and hint4. Over 140 characters shows hint5, and zero shows hint3.
            if (temp.length() > 0 && temp.length() <= text_max) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint2)
                        + (text_max - temp.length())
                        + getResources().getString(R.string.comment_hint4));
            }
            if (temp.length() > text_max) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint5));
            }
            if (temp.length() == 0) {
                comment_hint2.setText(getResources().getString(
                        R.string.comment_hint3));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

}
