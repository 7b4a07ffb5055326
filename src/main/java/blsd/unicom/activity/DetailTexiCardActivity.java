/*
 * Shows a card with the "name" and "address" extras from the launching intent, plus a button that
 * closes it. A progress dialog opens in onCreate and is dismissed right after the local data is
 * filled in, because nothing is fetched over the network.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 显示名称和地址的卡片页面
 *
 */
public class DetailTexiCardActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showPD(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_texi_card);
        initview();
    }

    private void initview() {
        setData();
        progress.dismiss();
    }

    public void setData() {
        Bundle bundle = this.getIntent().getExtras();
        TextView t1 = (TextView) findViewById(R.id.texi_card_show1);
        TextView t2 = (TextView) findViewById(R.id.texi_card_show2);
        t1.setText(bundle.getString("name"));
        t2.setText(bundle.getString("address"));
        Button btn = (Button) findViewById(R.id.texi_card_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this card.
                DetailTexiCardActivity.this.finish();
            }
        });
    }
}
