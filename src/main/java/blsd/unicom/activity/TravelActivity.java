/*
 * Shows three travel entries labelled from the travelArr string array and opens a further screen
 * on a tap, with the intent's "title" extra as the header.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class TravelActivity extends CommonActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.travel_page);
		
		Bundle bundle = getIntent().getExtras();
		TextView t1 = (TextView)findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		
		String[] travelArr = getResources().getStringArray(R.array.travelArr);
		
		// Each view gets a listener that carries its array index, so label and click target use
		// the same position: 0 line, 1 air ticket, 2 visa.
		TextView line = (TextView)findViewById(R.id.line);
		line.setOnClickListener(new ItemClickListener(0));
		line.setText(travelArr[0]);
		
		TextView airTicket = (TextView)findViewById(R.id.airticket);
		airTicket.setOnClickListener(new ItemClickListener(1));
		airTicket.setText(travelArr[1]);
		
		TextView visa = (TextView)findViewById(R.id.visa);
		visa.setOnClickListener(new ItemClickListener(2));
		visa.setText(travelArr[2]);
	}
	
	/**
	 * index is the travelArr index and chooses both the label and the target screen.
	 */
	private class ItemClickListener implements android.view.View.OnClickListener {
		private int index = 0;
		private ItemClickListener(int index) {
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The array is read again on each click, and the tapped label becomes the next
			// screen's title.
			bundle.putString("title", getResources().getStringArray(R.array.travelArr)[index]);
			// For index 0 the extras also carry "obj" set to "LineActivity" before LineActivity is
			// started.
			if(index==0){
				bundle.putString("obj", "LineActivity");
				intent.putExtras(bundle);
				intent.setClass(TravelActivity.this, LineActivity.class);
				startActivity(intent);
			}else if(index==1){
				
			}
		}
	}
}
