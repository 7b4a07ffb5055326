/*
 * Shows the detail screen for one business entry and lets the user step through a list of entries
 * passed in the intent. initview reads the ids from the extras and finds the current entry in
 * dataArray. selectDataList then fetches the detail on a worker thread, and a main-thread handler
 * fills the views through setData. setData starts the weather fetch and the user-status lookup,
 * and that lookup in turn starts the comment lookup. The fields idobject, idobjtype, id and
 * dataArray mark the current entry; the arrow listeners change them and rerun selectDataList.
 * addOrCancel decides whether a favorite tap adds or removes, and it is set from the server's
 * favorite flag.
 */
package blsd.unicom.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 description：词条详细信息
 */
public class DetailActivity extends CommonActivity {

	/**
	 * Page number sent with the comment request, together with the page size taken from resources.
	 */
	private int pageno = 1;
	/**
	 * Detail rows of the current entry. setData shows only the first row, and each load replaces
	 * the whole list rather than adding to it.
	 */
	private List<Map<String, Object>> detailDataList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> commentDataList = new ArrayList<Map<String, Object>>();
	/**
	 * True means the next favorite tap adds a favorite, and false means it removes one. It starts
	 * true, is set from favflag when the comment reply arrives, and flips after an add or drop
	 * reply of "1" or "2".
	 */
	private boolean addOrCancel = true;
	private String idobject; // 词条id
	private String idobjtype; // 词条类型
	private Button favoriteButton; // 点击收藏按钮
	private Button commentButton; // 点击点评按钮
	/**
	 * Taken from the extras. When it equals "Y", Back returns to the main screen instead of only
	 * closing this one.
	 */
	private String isfavorite;
	/**
	 * Sent as the User-Agent header on the weather request.
	 */
	private static String USER_AGENT ="Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.11) Gecko/20101031 Gentoo Firefox/3.6.11";
	
	private ImageView leftView; //左箭头
	private ImageView rightView; //右箭头
	private ImageView leftGrayview; //左灰色箭头
	private ImageView rightGrayview; //右灰色箭头
	
	/**
	 * Index into dataArray of the entry on screen. The arrow listeners move it by one, and the
	 * arrow images are chosen from it.
	 */
	private int id = 0;
	/**
	 * Each element has the form "idobject,idobjtype", for example "9,2". Every screen opened from
	 * here is handed this same array.
	 */
	private String[] dataArray = null; //上一条 下一条
	
    // 生成ProgressDialog，收藏 and 取消收藏
	protected ProgressDialog progress_fav;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because Android throws once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail_page);
		// Runs after setContentView because initview looks up views and starts the load that fills
		// them.
		initview();
	}

	/**
	 * 设置天气信息
	 * 
	 * @param stgooglecoordinate
	 */
	public void setWeatherMes(final String stgooglecoordinate) {
		// Looked up before the checks so that both the no-coordinate branch and the handler can
		// hide it.
		final TextView weatherTv = (TextView) findViewById(R.id.weather);
		// The input needs a comma after its first character. Null, text without a comma, or text
		// starting with a comma hides the weather view at once.
		if (stgooglecoordinate != null && stgooglecoordinate.indexOf(",") > 0) {
			// Example: "(31.25,121.5)" loses its brackets and splits into "31.25" and "121.5".
			// These become lat 31250000 and lng 121500000, whole micro-degrees. Non-numeric text
			// throws NumberFormatException here, on the calling thread, before any worker starts.
			String[] latlngArr = stgooglecoordinate.replace("(", "").replace(")", "").split(",");
			final int lat = (int) (Double.parseDouble(latlngArr[0]) * 1E6);
			final int lng = (int) (Double.parseDouble(latlngArr[1]) * 1E6);

			// Created on the calling main thread, so handleMessage runs there and may touch the
			// TextView, while the worker only sends messages. Null or empty text hides the view
			// instead of showing a blank line.
			final Handler msgHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String text = msg.getData().getString("text");
					if (text != null && text.length() != 0) {
						weatherTv.setText(text);
					} else {
						weatherTv.setVisibility(View.GONE);
					}
					super.handleMessage(msg);
				}
			};
			
			// The network call and XML parsing run off the main thread. The result comes back only
			// through msgHandle.
			new Thread() {

				public void run() {
					// The coordinates are appended after three empty comma fields. With the
					// example above, the query ends in "weather=,,,31250000,121500000".
					String strUrl =getResources().getString(R.string.weatherUrl)+"?hl=zh-cn&weather=,,,"+lat+","+lng;
					
					DefaultHttpClient client = new DefaultHttpClient();
			    	HttpUriRequest request = new HttpGet(strUrl);
			    	request.setHeader("User-Agent",USER_AGENT);
			    	request.setHeader("Accept-Encoding", "gzip,deflate");
			    	InputStream inputStream = null;
			    	try {
			    		HttpResponse response= client.execute(request);
			    		inputStream = response.getEntity().getContent();
			    		Header header =response.getFirstHeader("Content-Encoding");
			    		// The body is unwrapped only when Content-Encoding contains "gzip" in any
			    		// letter case. Any other encoding is parsed as it arrives.
			    		if (header !=null && header.getValue().toLowerCase().indexOf("gzip") > -1) { 
			    			inputStream = new GZIPInputStream(inputStream); 
			    		}
			    		
			    		// The factory is set not to expand entity references and to skip external
			    		// general and parameter entities. A parser that rejects those features
			    		// throws, and that is swallowed so parsing still goes ahead with the other
			    		// setting.
			    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    		// 不解析外部实体
			    		factory.setExpandEntityReferences(false);
			    		try {
			    			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    		} catch (Exception ignored) {
			    			// 解析器不支持这些特性
			    		}
			    		DocumentBuilder builder = factory.newDocumentBuilder();
			    		Document doc = builder.parse(new InputSource(inputStream));
			    		
			    		//天气
			    		NodeList elementsCurrent = doc.getElementsByTagName("current_conditions");
			    		// Values are read by position: the first attribute of the first and the
			    		// third child of the first current_conditions element. An index past the
			    		// end makes item return null, and the NullPointerException that follows is
			    		// caught below, which hides the weather view.
			    		String condition = elementsCurrent.item(0).getChildNodes().item(0).getAttributes().item(0).getNodeValue();
			    		String tempC = elementsCurrent.item(0).getChildNodes().item(2).getAttributes().item(0).getNodeValue();
			    		
			    		NodeList elements = doc.getElementsByTagName("forecast_conditions");
			    		// From the first forecast_conditions element, the second, third and fifth
			    		// children supply low, high and today's condition, each through its first
			    		// attribute.
			    		String low = elements.item(0).getChildNodes().item(1).getAttributes().item(0).getNodeValue();
			    		String high = elements.item(0).getChildNodes().item(2).getAttributes().item(0).getNodeValue();
			    		String todaycondition = elements.item(0).getChildNodes().item(4).getAttributes().item(0).getNodeValue();
			    		
			    		// Layout: today label, today's condition, "/", low, a separator, high,
			    		// degree unit, a spacer, the now label, the current condition, "/", the
			    		// current temperature and the degree unit.
			    		String text = getResources().getString(R.string.todayWeather)+todaycondition+
			    				"/"+low+"\uff5e"+high+getResources().getString(R.string.centigrade)+"\u3000"+
			    				getResources().getString(R.string.now)+condition+"/"+tempC+getResources().getString(R.string.centigrade);
			    		Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("text", text);
						msg.setData(b);
						msgHandle.sendMessage(msg);
			    	  } catch(Exception e) {    
			    		  Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("text", null);
								msg.setData(b);
								msgHandle.sendMessage(msg);
			    	  } finally {
		    	    	  // Runs on both the success and failure paths. Closing the gzip wrapper
		    	    	  // also closes the stream beneath it.
		    	    	  try {
		    	    		  if(inputStream != null)
		    	    			  inputStream.close();
		    	    	  } catch (Exception e) {
		    	    		  e.printStackTrace();
		    	    	  }
			    	  }
				}
			}.start();

		}else{
			weatherTv.setVisibility(View.GONE);
		}
	}
	

	private void initview() {
		Bundle bundle = this.getIntent().getExtras();
		// Precondition: the intent carries extras that include dataArray. With no extras or no
		// array, this throws before any view is filled.
		dataArray = bundle.getStringArray("dataArray");
		idobject = bundle.getString("idobject");
		idobjtype = bundle.getString("idobjtype");
		
		// There is no break, so the last match wins. When nothing matches, id keeps its earlier
		// value, which is 0 on a new activity.
		for(int i=0; i<dataArray.length; i++){
			if((idobject+","+idobjtype).equals(dataArray[i]))
				id = i;
		}

		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.title_business_detail));

		favoriteButton = (Button) findViewById(R.id.favorite_btn);

		isfavorite = bundle.getString("isfavorite");

		// The initial load. Later loads come from the arrow listeners after they change idobject
		// and idobjtype.
		selectDataList();
	}

	/**
	 * 查询数据
	 */
	private void selectDataList() {
		// The dialog is shown only if it is not already up, so a second load started by an arrow
		// tap does not show it twice.
		if (!progress.isShowing()) {
			progress.show();
		}
		/* 创建Handler */
		final AtomicReference<List<Map<String, Object>>> cached = new AtomicReference<List<Map<String, Object>>>();
		// Runs on the main thread, which is where all view changes in this class take place.
		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// The worker thread stores the local cache result of this request before it
				// contacts the server. The server reply is used only when the cache gave null, and
				// a non-null cache result is shown as is.
				detailDataList = cached.get();
				if (detailDataList == null) {
					detailDataList = getMinaDataList(msg);
				}
				// Called even when both the cache and the reply produced nothing. In that case
				// setData shows the no-network dialog.
				setData();
				progress.dismiss();
				super.handleMessage(msg);
			}
		};
		new Thread() {
			@Override
			public void run() {
				// Request parameters are the entry ids plus the source, language and city values
				// from the shared helpers.
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("idobject", idobject));
				listparam.add(getParam("idobjtype", idobjtype));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				
				// This must stay ahead of conMinaServer, so the handler's null check sees the
				// cached list. It is this request's own, so an earlier request's reply is not
				// taken for this entry.
				cached.set(getLocalDataList("StoreDetail", "viewStoreDetail", listparam));

				// Receives this call's handler, so the reply is delivered to handleMessage above.
				conMinaServer("StoreDetail", "viewStoreDetail", listparam, msgHandle);
			}
		}.start();
	}
	
	
	/**
	 * 设置影院主页数据
	 */
	public void setData() {		
		// Only the first row is used. A null or empty list shows the no-network dialog and leaves
		// the views as they were.
		if (detailDataList != null && detailDataList.size() > 0) {
			
			final Map<String, Object> data = detailDataList.get(0);
			ImageView detail_img = (ImageView) findViewById(R.id.img);
			TextView detail_name = (TextView) findViewById(R.id.detail_name);
			RatingBar detail_rb = (RatingBar) findViewById(R.id.detail_rb);
			TextView detail_distance = (TextView) findViewById(R.id.detail_distance);
			TextView detail_xiangxun = (TextView) findViewById(R.id.detail_xiangxun);
			TextView detail_content = (TextView) findViewById(R.id.detail_content);
			TextView detail_address = (TextView) findViewById(R.id.detail_address);
			TextView detail_tel = (TextView) findViewById(R.id.detail_tel);
			TextView detail_shoptimes = (TextView) findViewById(R.id.detail_shoptimes);
			LinearLayout link_xiangxun = (LinearLayout) findViewById(R.id.link_xiangxun);
			LinearLayout link_content = (LinearLayout) findViewById(R.id.link_content);
			showImage((String) data.get("strestimage"), detail_img);
			detail_name.setText((String) data.get("strestname"));

			// An empty star value counts as 0. For example, "3.5" gives three and a half stars and
			// "" gives none.
			detail_rb.setRating(Float.parseFloat("".equals(data.get("smgeneralstar")) ? "0": (String) data.get("smgeneralstar")));
			detail_distance.setText(getDistance((String) data.get("stgooglecoordinate")));
			
			//天气
			setWeatherMes((String) data.get("stgooglecoordinate"));
			
			// 详情连接 如果无数据隐藏图标
			if (data.get("stofferdesc") != null && !"".equals(data.get("stofferdesc"))) {
				// The offer and introduction rows are shown only when their text is non-empty, so
				// blank entries leave no empty link.
				detail_xiangxun.setText((String) data.get("stofferdesc"));
				link_xiangxun.setVisibility(View.VISIBLE);
			} else {
				link_xiangxun.setVisibility(View.GONE);
			}
			if (data.get("stdescformobile") != null && !"".equals(data.get("stdescformobile"))) {
				detail_content.setText((String) data.get("stdescformobile"));
				link_content.setVisibility(View.VISIBLE);
			} else {
				link_content.setVisibility(View.GONE);
			}

			detail_address.setText((String) data.get("staddress"));
			detail_tel.setText((String) data.get("sttelephone"));
			detail_shoptimes.setText((String) data.get("servicedate"));

			// Starts the user-status lookup, which then starts the comment lookup. Its handler
			// later runs on this same main thread, after setData returns. By then favoriteButton
			// and commentButton below are already assigned.
			setFavoriteCommentBtn((String) data.get("idobjtype"), (String) data
					.get("idrestaurant"));

			// The listener keeps the ids of the row shown now, not the activity fields that the
			// arrows later change.
			detail_img.setOnClickListener(new DetailImgClickListener((String) data
					.get("idrestaurant"), (String) data.get("idobjtype")));// 点击商家图片
			favoriteButton = (Button) findViewById(R.id.favorite_btn);
			favoriteButton.setOnClickListener(new FavoriteButtonClickListener(
							(String) data.get("idobjtype"), (String) data
									.get("idrestaurant"))); // 点击收藏按钮

			commentButton = (Button) findViewById(R.id.comment_btn);
			commentButton.setOnClickListener(new CommentButtonClickListener(String
							.valueOf(data.get("strestname")), (String) data
							.get("idobjtype"), (String) data.get("idrestaurant"))); // 点击点评按钮

			Button texiButton = (Button) findViewById(R.id.texicard_btn);
			// String.valueOf on a map value turns a missing key into the text "null", not null. So
			// these listeners always receive a string.
			texiButton.setOnClickListener(new TexiButtonClickListener(String
					.valueOf(data.get("strestnametaxi")), String.valueOf(data
					.get("staddresstaxi"))));// 点击出租车卡片按钮

			LinearLayout concessionsLink = (LinearLayout) findViewById(R.id.link_xiangxun);
			concessionsLink.setOnClickListener(new ConcessionsLinkClickListener(
					String.valueOf(data.get("strestname")), String.valueOf(data
							.get("stofferdesc"))));// 点击优惠LinearLayout

			LinearLayout contentLink = (LinearLayout) findViewById(R.id.link_content);
			contentLink.setOnClickListener(new ContentLinkClickListener(
					String.valueOf(data.get("strestname")), String.valueOf(data
							.get("stdescformobile"))));// 点击影院介绍LinearLayout

			LinearLayout addressLink = (LinearLayout) findViewById(R.id.link_address);
			addressLink.setBackgroundDrawable(getResources().getDrawable(
					R.layout.style_commonitem_top));
			// The coordinate string is passed as it is. AddressLinkClickListener strips its
			// brackets.
			addressLink
					.setOnClickListener(new AddressLinkClickListener(
							String.valueOf(data.get("staddress")), String
									.valueOf(data.get("stgooglecoordinate")),String
									.valueOf(data.get("strestname"))));// 点击地址
			
			LinearLayout commentLink = (LinearLayout) findViewById(R.id.link_comment);
			commentLink.setOnClickListener(new CommentLinkClickListener((String) data
							.get("idobjtype"), (String) data
							.get("idrestaurant")));// 点击点评LinearLayout
			
			LinearLayout telLink = (LinearLayout) findViewById(R.id.link_tel);
			telLink.setBackgroundDrawable(getResources().getDrawable(R.layout.style_commonitem_center));
			// The shown number comes from sttelephone, but the tap handler is given sttelformible.
			telLink.setOnClickListener(new TelLinkClickListener((String) data
					.get("sttelformible")));// 点击电话

			LinearLayout shoptimeLink = (LinearLayout) findViewById(R.id.link_shoptime);
			shoptimeLink.setBackgroundDrawable(getResources().getDrawable(R.layout.style_commonitem_bottom));
			
			RelativeLayout btmBar = (RelativeLayout)findViewById(R.id.btmBar);
			// Alpha runs from 0 to 255, so 150 leaves the bottom bar a little over half opaque.
			btmBar.getBackground().setAlpha(150);
			
			leftView = (ImageView)findViewById(R.id.left);
			rightView = (ImageView)findViewById(R.id.right);
			leftGrayview = (ImageView)findViewById(R.id.leftGray);
			// Taps on the gray arrows, which stand for "no further entry", are absorbed and do
			// nothing.
			leftGrayview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			rightGrayview = (ImageView)findViewById(R.id.rightGray);
			rightGrayview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			//说明有下一条
			if(dataArray.length > 1) {
				// Example with three entries: at id 0 the right arrow shows; at id 1 both show; at
				// id 2 the last check swaps in the gray right arrow. With a single entry, id 0
				// equals length-1, so the gray right arrow shows.
				rightView.setVisibility(View.VISIBLE);
				rightGrayview.setVisibility(View.GONE);
			}
			//说明有上一条
			if(id > 0) {
				leftGrayview.setVisibility(View.GONE);
				leftView.setVisibility(View.VISIBLE);
			}
			//已经没有下一条了
			if(id == dataArray.length-1) {
				rightView.setVisibility(View.GONE);
				rightGrayview.setVisibility(View.VISIBLE);
			}
			
			// Each setData call installs new listeners, replacing those from the previous load.
			leftView.setOnClickListener(new LRClickListener("left"));
			rightView.setOnClickListener(new LRClickListener("right"));
			leftView.setAlpha(150);
			rightView.setAlpha(150);
		}else{
			// Reached when neither the cache nor the server gave a row.
			showIsNotNetworkDialog(this);
		}
	}

	/**
	 * 查询是否收藏过，是否点评过
	 * 
	 * @param idobjtype
	 *            类型
	 * @param idrestaurant
	 *            商家（电影院）ID
	 */
	private void setFavoriteCommentBtn(final String idobjtype, final String idrestaurant) {
		
		/* 创建Handler */
		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the first row's favflag and comflg matter. An empty reply never starts the
				// comment lookup, so both buttons keep their look and addOrCancel keeps its value.
				List<Map<String, Object>> fcDataList = getMinaDataList(msg);
				if(fcDataList != null && fcDataList.size() > 0) {
				String favflag = (String) fcDataList.get(0).get("favflag");
				String comflg = (String) fcDataList.get(0).get("comflg");
				commentDataList(idobjtype, idrestaurant, favflag, comflg);
				}
				super.handleMessage(msg);
			}
		};
		new Thread() {
			@Override
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				// The request uses the activity's current idobject, together with iduser. The
				// idrestaurant argument is passed on only to the comment lookup.
				listparam.add(getParam("idobject", idobject));
				listparam.add(getParam("idobjtype", idobjtype));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				listparam.add(getParam("iduser", userId));

				conMinaServerNoCache("StoreDetail", "viewStoreUserDetail",
						listparam, msgHandle);
			}
		}.start();
	}

	/** 查询商家点评信息 **/
	private void commentDataList(final String idobjtype, final String idobject,
			final String favflag, final String comflg) {
		/* 创建Handler */
		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Replaces the whole field with this reply. A null reply hides the comment row
				// below.
				commentDataList = getMinaDataList(msg);
				

				TextView detail_comment_count = (TextView) findViewById(R.id.detail_comment_count);
				TextView detail_comment_person = (TextView) findViewById(R.id.detail_comment_person);
				TextView detail_comment_time = (TextView) findViewById(R.id.detail_comment_time);
				RatingBar detail_comment_rb = (RatingBar) findViewById(R.id.detail_comment_rb);
				TextView detail_comment_content = (TextView) findViewById(R.id.detail_comment_content);
				LinearLayout link_comment = (LinearLayout) findViewById(R.id.link_comment);
				
				if (commentDataList != null && commentDataList.size() > 0) {
					Map<String, Object> item = commentDataList.get(0);
					// The count is the number of rows in this reply, which holds one page of the
					// size taken from resources.
					detail_comment_count.setText(String.valueOf(commentDataList.size()));
					detail_comment_person.setText((String) item.get("usernicename"));
					detail_comment_time.setText((String) item.get("dtinsert"));
					// A missing star value counts as 0. A non-numeric one throws
					// NumberFormatException on the main thread.
					detail_comment_rb.setRating(Float.parseFloat((item.get("idstars") == null) ? "0": (String) item.get("idstars")));
					detail_comment_content.setText((String) item.get("stcomment"));
					link_comment.setVisibility(View.VISIBLE);
				} else {
					link_comment.setVisibility(View.GONE);
				}

				// 设置收藏按钮
				if ("0".equals(favflag)) {
					// A favflag of "0" means not yet a favorite, so the next tap adds. Any other
					// value, null included, puts the button in remove mode.
					favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_btn));
					addOrCancel = true;
				} else {
					favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_off));
					addOrCancel = false;
				}

				if ("0".equals(comflg)) {
					// A comflg of "0" shows the add-comment image. Any other value shows the alter
					// image.
					commentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.comment_add));
				} else {
					commentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.comment_alter));
				}
				super.handleMessage(msg);
			}
		};

		new Thread() {
			@Override
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("idobjtype", idobjtype));
				listparam.add(getParam("idobject", idobject));
				listparam.add(getParam("pagesize", getResources().getString(
						R.string.pagesize)));
				listparam.add(getParam("pageno", String.valueOf(pageno)));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				conMinaServerNoCache("Comments", "viewComments", listparam,
						msgHandle);
			}
		}.start();
	}

	/**
	 * 重写OnKeyDown事件，实现按返回按钮关闭当前Activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeated Back presses are ignored. Back is consumed here, and every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// With "Y", Back opens MainActivity with obj "FavoriteActivity" and tagIndx 3 before
			// closing this screen.
			if ("Y".equals(isfavorite)) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("obj", "FavoriteActivity");
				bundle.putInt("tagIndx", 3);
				intent.putExtras(bundle);
				intent.setClass(this, MainActivity.class);
				startActivity(intent, this);
				finish();
			}
			finish();
		}
		// The || short-circuits, so super.onKeyDown runs only for keys other than Back.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 description：上一条 下一条 箭头 点击事件
	 */
	private class LRClickListener implements View.OnClickListener{
		/**
		 * "left" steps back; any other value steps forward.
		 */
		String param = "";
		
		public LRClickListener(String param) {
			this.param = param;
		}
		public void onClick(View v) {
			if(param.equals("left")){
				// The guard keeps id inside 0..length-1, so a tap at either end does nothing.
				if(id > 0){
					id -= 1;
					// Splits an element such as "7,2" into id "7" and type "2". An element without
					// a comma throws ArrayIndexOutOfBoundsException.
					String[] idArray = dataArray[id].split(",");
		    		idobject = idArray[0];
		    		idobjtype = idArray[1];
		    		// Reloads right away. The arrow changes below are made now, and setData checks
		    		// the arrows again when the reply arrives.
		    		selectDataList();
		    		if (id == 0) {
						leftGrayview.setVisibility(View.VISIBLE);
						leftView.setVisibility(View.GONE);
		    		} 
		    		// Reaching length-2 means the user just left the last entry, so the right
		    		// arrow comes back. Example with three entries: id moves from 2 to 1.
		    		if(id == dataArray.length-2){
		    			rightView.setVisibility(View.VISIBLE);
		    			rightGrayview.setVisibility(View.GONE);
		    		}
		    	}
			}else{
				if (id < dataArray.length-1) {
					id += 1;
					String[] idArray = dataArray[id].split(",");
		    		idobject = idArray[0];
		    		idobjtype = idArray[1];
		    		selectDataList();
		    		// Reaching 1 means the user just left the first entry, so the left arrow comes
		    		// back.
		    		if (id == 1) {
						leftGrayview.setVisibility(View.GONE);
						leftView.setVisibility(View.VISIBLE);
		    		}
		    		if(id == dataArray.length-1) {
		    			rightView.setVisibility(View.GONE);
		    			rightGrayview.setVisibility(View.VISIBLE);
		    		}
				}
			}
		}
	}

	/**
	 * 
	 * description：电影院图片 点击事件
	 */
	private class DetailImgClickListener implements View.OnClickListener {
		/**
		 * These fields hide the outer ones, so the tap uses the ids captured when setData built
		 * the listener.
		 */
		private String idobject;
		private String idobjtype;

		DetailImgClickListener(String idobject, String idobjtype) {
			this.idobject = idobject;
			this.idobjtype = idobjtype;
		}

		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("idobject", idobject);
			bundle.putString("idobjtype", idobjtype);
			bundle.putStringArray("dataArray", dataArray);
			intent.putExtras(bundle);
			intent.setClass(DetailActivity.this, MayfairTypeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	/**
	 * 
	 * description：点击收藏 / 取消收藏按钮事件
	 */
	private class FavoriteButtonClickListener implements View.OnClickListener {
		private String idobjtype;
		private String idobject;

		FavoriteButtonClickListener(String idobjtype, String idobject) {
			this.idobjtype = idobjtype;
			this.idobject = idobject;
		}

		public void onClick(View v) {
			// An empty userId means no one is signed in. The login screen is opened with this
			// entry's ids and the array.
			if (userId.equals("")) {
				if(isNetworkAvailable(DetailActivity.this)){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("obj", "DetailActivity");
					bundle.putString("idobject", idobject);
					bundle.putString("idobjtype", idobjtype);
					bundle.putStringArray("dataArray", dataArray);
					intent.putExtras(bundle);
					intent.setClass(DetailActivity.this, MoreLoginActivity.class);
					startActivity(intent);
					// This detail screen closes after the login screen starts.
					finish();
				}else{
					showIsNotNetworkDialog(DetailActivity.this);
				}
			} else {
				favoriteButton = (Button) findViewById(R.id.favorite_btn);
				// A new dialog is made on each tap and kept in progress_fav so the reply handler
				// can dismiss it.
				progress_fav = new ProgressDialog(DetailActivity.this);
				
				if (addOrCancel) {
					// Message "正在添加收藏..."
					progress_fav.setMessage(getResources().getString(R.string.loading_add_fav));
					progress_fav.show(); // Show ProgressDialog

					/* 创建Handler */
					final Handler msgHandle = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// "1" and "2" both mean the entry is now a favorite: the mode flips
							// and the remove image shows. "3" only shows a toast. Any other value,
							// null included, just dismisses the dialog.
							String dataStr = getMinaDataStr(msg, "addfavouritesflag");
							progress_fav.dismiss();
							if ("1".equals(dataStr)) {
								addOrCancel = false;
								Toast.makeText(DetailActivity.this, R.string.addFavourites_01, Toast.LENGTH_SHORT).show();
								favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_off));
							} else if ("2".equals(dataStr)) {
								addOrCancel = false;
								Toast.makeText(DetailActivity.this, R.string.addFavourites_02, Toast.LENGTH_SHORT).show();
								favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_off));
							} else if ("3".equals(dataStr)) {
								Toast.makeText(DetailActivity.this, R.string.addFavourites_03, Toast.LENGTH_SHORT).show();
							}
							super.handleMessage(msg);
						}
					};

					new Thread() {
						@Override
						public void run() {
							List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
							listparam.add(getParam("idobjtype", idobjtype));
							listparam.add(getParam("idobject", idobject));
							listparam.add(getParam("iduser", userId));
							listparam.add(getIdSource());
							listparam.add(getIdlangid());
							listparam.add(getIdcity());
							
							// Sent with the ids captured by this listener and the current userId.
							conMinaServerNoCache("Favourites", "addFavourites",listparam, msgHandle);
						}
					}.start();
				} else {
					// Message "正在取消收藏..."
					progress_fav.setMessage(getResources().getString(R.string.loading_cancel_fav));
					progress_fav.show(); // Show ProgressDialog

					/* 创建Handler */
					final Handler msgHandle = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							progress_fav.dismiss();
							// Mirrors the add case: "1" and "2" return to add mode with the add
							// image, and "3" only shows a toast.
							String dataStr = getMinaDataStr(msg, "dropfavouritesflag");
							if ("1".equals(dataStr)) {
								addOrCancel = true;
								Toast.makeText(DetailActivity.this, R.string.dropFavourites_01, Toast.LENGTH_SHORT).show();
								favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_btn));
							} else if ("2".equals(dataStr)) {
								addOrCancel = true;
								Toast.makeText(DetailActivity.this, R.string.dropFavourites_02, Toast.LENGTH_SHORT).show();
								favoriteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_btn));
							} else if ("3".equals(dataStr)) {
								Toast.makeText(DetailActivity.this, R.string.dropFavourites_03, Toast.LENGTH_SHORT).show();
							}
							super.handleMessage(msg);
						}
					};

					new Thread() {
						@Override
						public void run() {
							List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
							listparam.add(getParam("idobjtype", idobjtype));
							listparam.add(getParam("idobject", idobject));
							listparam.add(getParam("iduser", userId));
							listparam.add(getIdSource());
							listparam.add(getIdlangid());
							listparam.add(getIdcity());
							// Sent with the same parameters as the add request; only the action
							// name differs.
							conMinaServerNoCache("Favourites", "dropFavourites",listparam, msgHandle);
						}
					}.start();
				}
			}
		}
	}

	/**
	 * 
	 * description：出租车卡片 点击事件
	 */
	private class TexiButtonClickListener implements View.OnClickListener {
		private String name;
		private String address;

		TexiButtonClickListener(String name, String address) {
			this.name = name;
			this.address = address;
		}

		/**
		 * Hands the taxi-form name and address to the taxi card screen.
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);

			bundle.putString("address", address);
			bundle.putStringArray("dataArray", dataArray);
			intent.putExtras(bundle);
			intent.setClass(DetailActivity.this, DetailTexiCardActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	/**
	 * 
	 * description：电影院详细优惠 点击事件
	 */
	private class ConcessionsLinkClickListener implements View.OnClickListener {
		private String name;
		private String concessions;

		ConcessionsLinkClickListener(String name, String concessions) {
			this.name = name;
			this.concessions = concessions;
		}

		/**
		 * Opens the offer text screen with the entry name. A missing offer arrives as the text
		 * "null".
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putString("concessions", concessions);
			bundle.putStringArray("dataArray", dataArray);
			intent.putExtras(bundle);
			intent.setClass(DetailActivity.this,
					DetailConcessionsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	/**
	 * 
	 * description：电影院详细介绍 点击事件
	 */
	private class ContentLinkClickListener implements View.OnClickListener {
		private String name;
		private String content;

		ContentLinkClickListener(String name, String content) {
			this.name = name;
			this.content = content;
		}

		/**
		 * Opens the introduction screen with the name and the mobile description text.
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putString("content", content);
			bundle.putStringArray("dataArray", dataArray);
			intent.putExtras(bundle);
			intent.setClass(DetailActivity.this, DetailContentActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	/**
	 * 
	 * description：电影院点评 点击事件
	 */
	private class CommentLinkClickListener implements View.OnClickListener {
		private String idobjtype;
		private String idobject;

		CommentLinkClickListener(String idobjtype, String idobject) {
			this.idobjtype = idobjtype;
			this.idobject = idobject;
		}

		/**
		 * Opens the full comment list for the ids captured when setData ran.
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("idobjtype", idobjtype);
			bundle.putString("idobject", idobject);
			bundle.putStringArray("dataArray", dataArray);
			intent.putExtras(bundle);
			intent.setClass(DetailActivity.this, CommentListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	/**
	 * 
	 * description：电影院打电话 链接点击事件
	 */
	private class TelLinkClickListener implements View.OnClickListener {
		private String tel;

		TelLinkClickListener(String tel) {
			this.tel = tel;
		}

		public void onClick(View v) {
			String numberStr = tel;

			// Numbers shorter than three characters, or null, show an error toast. For example,
			// "12" is rejected and "110" goes to the dialog.
			if ((numberStr != null) && (numberStr.length() >= 3)) {
				// idobjtype and idobject here are the activity fields, so they name the current
				// entry, which the arrows may have changed since this listener was built.
				showTelDialog(numberStr, idobjtype, idobject);
			} else {
				Toast.makeText(DetailActivity.this, getResources().getString(R.string.error_tel), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 
	 * description：电影院地址 链接点击事件
	 */
	private class AddressLinkClickListener implements View.OnClickListener {
		private String address;
		private String stgooglecoordinate;
		private String strestname;

		AddressLinkClickListener(String address, String stgooglecoordinate,String strestname) {
			this.address = address;
			// Example: "(31.25,121.5)" becomes "31.25,121.5". The text "null" stays "null".
			this.stgooglecoordinate = stgooglecoordinate.replace("(", "").replace(")", "");
			this.strestname = strestname;
		}
	

		/**
		 * A three-step fallback. It tries the maps app first, then the in-app map screen if the
		 * maps library class loads, and finally a web map page.
		 */
		public void onClick(View v) {
			try{
				String uri = "http://maps.google.com/maps?hl=zh-cn&mrt=loc&q="+stgooglecoordinate;
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
				// If that component is not installed, startActivity throws
				// ActivityNotFoundException, which moves on to the next step.
				i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(i);
				
			}catch(Exception e){
				try{
					// Only probes whether the class exists. ClassNotFoundException sends the user
					// to the web map screen instead.
					Class.forName("com.google.android.maps.MapActivity");
					Intent i = new Intent();
				    i.setClass(DetailActivity.this, GoogleMapActivity.class);
				    Bundle bundle = new Bundle();
					bundle.putString("addr",address);
					bundle.putString("latlng",stgooglecoordinate);
					// The user's own position is passed as text alongside the entry's coordinate.
					bundle.putString("lat", String.valueOf(myLat));
					bundle.putString("lng", String.valueOf(myLng));
					bundle.putString("strestname", strestname);
					bundle.putStringArray("dataArray", dataArray);
					i.putExtras(bundle);
					startActivity(i);
				}catch(Exception ex){
					Intent intent = new Intent();
					intent.setClass(DetailActivity.this, GooglemapPathActivity.class);
					Bundle bundle = new Bundle();
					// The web map screen gets a URL with the coordinate as its query.
					String url = "http://maps.google.com/maps?mrt=loc&q="+stgooglecoordinate + "&sensor=true&hl=zh-cn";
					bundle.putString("mapurl", url);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 
	 * description：评论打开链接点击事件
	 */
	private class CommentButtonClickListener implements View.OnClickListener {
		private String name;
		private String idobjtype;
		private String idobject;

		CommentButtonClickListener(String name, String idobjtype, String idobject) {
			this.name = name;
			this.idobjtype = idobjtype;
			this.idobject = idobject;
		}

		public void onClick(View v) {
			// Same sign-in check as the favorite button: the login screen opens only when a
			// network is available.
			if (userId.equals("")) {
				if(isNetworkAvailable(DetailActivity.this)){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("obj", "DetailActivity");
				bundle.putString("idobject", idobject);
				bundle.putString("idobjtype", idobjtype);
				bundle.putStringArray("dataArray", dataArray);
				intent.putExtras(bundle);
				intent.setClass(DetailActivity.this, MoreLoginActivity.class);
				startActivity(intent);
				finish();
				}else{
					showIsNotNetworkDialog(DetailActivity.this);
				}
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("name", name);
				bundle.putString("idobjtype", idobjtype);
				bundle.putString("idobject", idobject);
				bundle.putStringArray("dataArray", dataArray);
				intent.putExtras(bundle);
				intent.setClass(DetailActivity.this, DetailCommentActivity.class);
				// This startActivity variant returns a boolean. The transition and the finish run
				// only when it returns true.
				if(startActivity(intent, DetailActivity.this)) {
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}
		}
	}

}
