/*
 * Shows one offer page with no title bar, putting the "name" extra in the heading t1 and the
 * "concessions" extra in the body text view.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 特惠活动类
 */
public class DetailConcessionsActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_concessions_page);
        initview();
    }

    public void initview() {

        Bundle bundle = this.getIntent().getExtras();
        TextView t1 = (TextView) findViewById(R.id.t1);
        t1.setText(bundle.getString("name"));

        TextView concessions = (TextView) findViewById(R.id.concessions_page_id);
        concessions.setText(bundle.getString("concessions"));
    }
}
