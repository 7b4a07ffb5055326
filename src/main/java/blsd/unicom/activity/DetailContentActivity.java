/*
 * Shows a named content page with no title bar, putting the "name" extra in the heading and the
 * "content" extra in the body text view.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 详情内容展示类
 */

public class DetailContentActivity extends CommonActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_content_page);
        initview();
    }

    public void initview() {
        // Both texts come only from the launching intent's extras, and nothing is fetched.
        Bundle bundle = this.getIntent().getExtras();

        TextView t1 = (TextView) findViewById(R.id.t1);
        t1.setText(bundle.getString("name"));

        TextView content = (TextView) findViewById(R.id.content_page_id);
        content.setText(bundle.getString("content"));
    }

}
