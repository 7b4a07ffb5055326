/*
 * Serves as the shared base for the app's screens, giving them request building, server calls with
 * a file cache, local file storage, image caching and common dialogs. Requests are lists of
 * KeyValueBean pairs joined into an "&"-separated string and sent through MinaClient, whose reply
 * comes back as a Message to the caller's Handler. getMinaDataList, getMinaDataStr and
 * getLocalDataList then turn that reply, or the cached XML file of the same name, into a list of
 * maps through PullXmlUtil. Images are looked up under the imgPath resource, downloaded into it
 * when absent, and then decoded into an ImageView. The static user fields and activity list are
 * shared by every subclass.
 */
package blsd.unicom.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import blsd.unicom.async.ImageDownloadTask;
import blsd.unicom.mina.MinaClient;
import blsd.unicom.util.KeyValueBean;
import blsd.unicom.util.PullXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class CommonActivity extends LocationActivity {

    //存放activity或fragment，为了用户退出所有界面
    protected static List<Activity> activityList = new ArrayList<Activity>();

    /**
     * Static, so one value serves every screen; conMinaServer and conMinaServerNoCache append it
     * to each request as "iduser".
     */
    protected static String userId = "";//用户Id
    protected static String userEmail = "";//用户邮箱
    protected ProgressDialog progress;//等待条
    private String idlangid;//语言编号
    private String idcity;//城市编号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes java.net prefer IPv4 addresses for the network calls that follow; it is set before
        // the superclass setup runs.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        idlangid = getResources().getString(R.string.idlangid);
        idcity = getResources().getString(R.string.idcity);
        super.onCreate(savedInstanceState);
    }

    //显示进度条
    protected void showPD(Context context) {
        // Each call replaces the field with a new dialog, so the caller must dismiss it; an
        // earlier dialog is no longer reachable through this field.
        progress = new ProgressDialog(context);
        progress.setMessage(getResources().getString(R.string.progressStr));
        progress.show();
    }

    //获取系统类型参数
    protected KeyValueBean getIdSource() {
        // The key "idsource" and the systemType resource form the pair that identifies the client
        // platform in a request.
        KeyValueBean idsource = new KeyValueBean();
        idsource.setKey("idsource");
        idsource.setValue(getResources().getString(R.string.systemType));
        return idsource;
    }

    //获取语言编号
    protected KeyValueBean getIdlangid() {
        KeyValueBean kb = new KeyValueBean();
        kb.setKey("idlangid");
        kb.setValue(idlangid);
        return kb;
    }

    //获取城市编号
    protected KeyValueBean getIdcity() {
        KeyValueBean kb = new KeyValueBean();
        kb.setKey("idcity");
        kb.setValue(idcity);
        return kb;
    }

    //获取参数
    protected KeyValueBean getParam(String key, String value) {
        KeyValueBean kb = new KeyValueBean();
        kb.setKey(key);
        kb.setValue(value);
        return kb;
    }

    /**
     * The int and double forms convert the number with String.valueOf; for example, 3 becomes "3"
     * and 2.5 becomes "2.5".
     */
    protected KeyValueBean getParam(String key, int value) {
        KeyValueBean kb = new KeyValueBean();
        kb.setKey(key);
        kb.setValue(String.valueOf(value));
        return kb;
    }

    protected KeyValueBean getParam(String key, double value) {
        KeyValueBean kb = new KeyValueBean();
        kb.setKey(key);
        kb.setValue(String.valueOf(value));
        return kb;
    }

    //dip转px
    protected int dipTopx(Context context, double dipValue) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel; for example, 10
        // dip at density 1.5 gives 15.5, which becomes 15.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    //px转dip
    protected int pxTodip(Context context, double pxValue) {
        // Uses the same rounding in reverse; for example, 16 px at density 1.5 gives 10.67 + 0.5,
        // which becomes 11.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    //计算与我的位置的距离
    protected String getDistance(String stgooglecoordinate) {
        String sdistance = "";
        //判断是否有位置参数
        if (stgooglecoordinate != null && stgooglecoordinate.indexOf(",") > 0) {
            // Coordinates may arrive as "(lat,lng)"; removing the parentheses leaves "lat,lng" for
            // the split, so "(39.9,116.4)" gives 39.9 and 116.4.
            stgooglecoordinate = stgooglecoordinate.replace("(", "");
            stgooglecoordinate = stgooglecoordinate.replace(")", "");
            String[] latlng = stgooglecoordinate.split(",");
            double latitude1 = Double.parseDouble(latlng[0]);
            double longitude1 = Double.parseDouble(latlng[1]);

            // 计算距离（半正矢公式）
            double EARTH_RADIUS = 6371.0;//km 地球平均半径
            // myLat and myLng come from the inherited location state, so the distance is measured
            // from the device's last known position.
            double dLat = (myLat - latitude1) * Math.PI / 180.0;
            double dLon = (myLng - longitude1) * Math.PI / 180.0;
            double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                    + Math.cos(myLat * Math.PI / 180.0)
                    * Math.cos(latitude1 * Math.PI / 180.0)
                    * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
            // The haversine central angle is multiplied by 6371 km; the result is in kilometres.
            double dist = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
                    * EARTH_RADIUS;
            // For example, 12.345 km is shown as "12.3KM", while 0.4567 km becomes 456.7 m and is
            // shown as "457M".
            if (dist >= 1) {
                sdistance = getFormatNum(dist, 1) + "KM";
            } else {
                sdistance = getFormatNum((dist * 1000), 0) + "M";
            }
        } else {
        	sdistance = "0";
        }

        return sdistance;
    }

    //double类型数字精度处理
    private BigDecimal getFormatNum(double dnum, int iscale) {
        BigDecimal bNum;

        try {
            // new BigDecimal throws for NaN or infinite input; the catch turns those cases into 0.
            bNum = new BigDecimal(dnum);
            // HALF_UP rounds a trailing 5 away from zero; for example, 2.25 exactly at scale 1
            // becomes 2.3.
            bNum = bNum.setScale(iscale, BigDecimal.ROUND_HALF_UP);
        } catch (Exception exception) {
            bNum = new BigDecimal(0);
        }
        return bNum;

    }

    //是否有网络，有的话跳转到所输入的界面
    public boolean startActivity(Intent intent, Context context) {
        boolean oper = false;
        // Returns true only when the intent was launched; with no connection it shows an alert
        // whose OK button just closes it, and returns false.
        if (isNetworkAvailable(context)) {
            startActivity(intent);
            oper = true;
        } else {
            AlertDialog.Builder my_ADialog = new AlertDialog.Builder(context);
            my_ADialog.setTitle(getResources().getString(
                    R.string.alertTitle));
            my_ADialog.setMessage(getResources().getString(
                    R.string.alertStr));
            my_ADialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    }).create();
            my_ADialog.show();
        }
        return oper;
    }

    //可用网络条件
    protected boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline here.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        } else {
            return info.isConnected();
        }
    }

    /**
     * The return value is the reverse of startActivity's: true means there was no network and the
     * alert was shown.
     */
    protected boolean showIsNotNetworkDialog(Context context) {
        boolean oper = false;
        if (!isNetworkAvailable(context)) {
            AlertDialog.Builder my_ADialog = new AlertDialog.Builder(context);
            my_ADialog.setTitle(getResources().getString(R.string.alertTitle));
            my_ADialog
                    .setMessage(getResources().getString(R.string.alertStr));
            my_ADialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
                    }).create();
            my_ADialog.show();
            oper = true;
        }
        return oper;
    }

    //list中按字段值去重
    protected List<String> getKeyList(List<Map<String, Object>> list, String field) {
        List<String> listkey = new ArrayList<String>();
        if (list != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (Map<String, Object> item : list) {
                // Keeps only the first occurrence of each value, in list order; for example,
                // values a, b, a, c give [a, b, c]. HashMap accepts a null key, so a missing field
                // is added once as null.
                if (map.get(item.get(field)) == null) {
                    map.put((String) item.get(field), "");
                    listkey.add((String) item.get(field));
                }
            }
        }
        return listkey;
    }

    //mina后的数据转换
    protected List<Map<String, Object>> getMinaDataList(Message msg) {
        // The Message must carry the reply under "recData" and its element name under "tag"; the
        // element name is lower-cased before parsing.
        Bundle data = msg.getData();
        //结果集数据
        String recData = data.getString("recData");
        if (recData == null) {
            // A Message with no "recData" is how the offline and cached paths of conMinaServer
            // signal, since they send an empty Message; callers then get null.
            return null;
        }else {
            String tag = data.getString("tag");
            // The imgFieldName fields and the imgUrl prefix are passed to the parser; judging by
            // the names, they mark which columns hold image paths and the base to join with them.
            String xmlTag[] = getResources().getStringArray(
                    R.array.imgFieldName);
            return PullXmlUtil.getXmlForList(recData, tag.toLowerCase(), xmlTag,getResources().getString(R.string.imgUrl));
        }
    }

    //mina后的数据转换
    protected String getMinaDataStr(Message msg, String colName) {
        Bundle data = msg.getData();
        //结果集数据
        String recData = data.getString("recData");
        String tag = data.getString("tag");
        // Parses without image fields and returns the named column of the first row only; null is
        // returned when the parser gives no list.
        List<Map<String, Object>> listDataTmp = PullXmlUtil.getXmlForList(
                recData, tag.toLowerCase(), null,"");
        String valData = null;
        if (listDataTmp != null) {
            valData = (String) listDataTmp.get(0).get(colName);
        }
        return valData;

    }

    protected List<Map<String, Object>> getLocalDataList(String opprefix,
            String opname, List<KeyValueBean> listparam) {
        // Builds the same name that conMinaServer gives MinaClient, so both refer to one cache
        // file; for example, opname "getList" with values 2 and 10 gives "getList_2_10", read as
        // "getList_2_10.xml".
        String fileName = opname;
        for (KeyValueBean strKey : listparam) {
            fileName += "_" + strKey.getValue();
        }
        String recData =
                readXmlFile(fileName);

        List<Map<String, Object>> listData = null;
        if (recData != null) {
            String xmlTag[] = getResources().getStringArray(
                    R.array.imgFieldName);
            String tag = opprefix.toLowerCase();
            // Replies for "Tripline" requests are parsed under the operation name rather than the
            // prefix.
            if (opprefix.equals("Tripline"))
                tag = opname.toLowerCase();
            listData = PullXmlUtil.getXmlForList(recData, tag, xmlTag,getResources().getString(R.string.imgUrl));
        }
        return listData;
    }

    //通过Mina获取业务数据
    protected void conMinaServer(String opprefix, String opname,
                                 List<KeyValueBean> listparam, Handler msgHandle) {

        // The cache file name uses only the parameter values, in list order, so two requests
        // differ in cache only if their values or order differ.
        String fileName = opname;
        for (KeyValueBean strKey : listparam) {
            fileName += "_" + strKey.getValue();
        }
        // With no connection the handler gets an empty Message at once, and nothing is sent.
        if (!isNetworkAvailable(this)) {
            // 如果没有网络
            msgHandle.sendMessage(new Message());
        } else {
            String recData =
                    readXmlFile(fileName);
            // When a cached reply exists, the handler is told at once so the screen can load it
            // through getLocalDataList; the handler is then dropped, so the request that still
            // goes out carries none.
            if (recData != null && recData.length() > 0) {
                msgHandle.sendMessage(new Message());
                msgHandle = null;
            }
            //连接参数
            String strconn = opprefix + "&" + opname;
            if (listparam != null && listparam.size() > 0) {
                for (KeyValueBean strKey : listparam) {
                    strconn += "&" + strKey.getKey() + "!" + strKey.getValue();
                }
            }
            strconn += "&iduser" + "!" + userId;
            // An open connection is reused through SendReq; otherwise a new MinaClient is built
            // with the same request.
            if (MinaClient.isConnected()) {
                MinaClient.SendReq(this, strconn, msgHandle, fileName);
            } else {
                new MinaClient(this, strconn, msgHandle, fileName);
            }

        }
    }

    /**
     * Same request format and offline handling as conMinaServer, but no cache file is read, and
     * null is passed where the file name would go.
     */
    protected void conMinaServerNoCache(String opprefix, String opname,
            	List<KeyValueBean> listparam, Handler msgHandle) {
        if (!isNetworkAvailable(this)) {
            // 如果没有网络
            msgHandle.sendMessage(new Message());
        } else {

            //连接参数
            String strconn = opprefix + "&" + opname;
            if (listparam != null && listparam.size() > 0) {
                for (KeyValueBean strKey : listparam) {
                    strconn += "&" + strKey.getKey() + "!" + strKey.getValue();
                }
            }
            strconn += "&iduser" + "!" + userId;
            if (MinaClient.isConnected()) {
                MinaClient.SendReq(this, strconn, msgHandle, null);
            } else {
                new MinaClient(this, strconn, msgHandle, null);
            }

        }
    }

    //打电话提示窗口
    protected void showTelDialog(final String telNum,final String idobjtype,final String idobject) {

        AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
        builder.setMessage(getResources().getString(
                R.string.detail_tel)
                + telNum);

        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getResources().getString(R.string.callphone),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Only numbers that pass isGlobalPhoneNumber are dialled; otherwise
                        // pressing the button only closes the dialog.
                        if (PhoneNumberUtils.isGlobalPhoneNumber(telNum)) {
                            // ACTION_CALL places the call directly rather than opening the
                            // dialler, which needs the CALL_PHONE permission.
                            Intent myIntentDial = new Intent(
                                    "android.intent.action.CALL", Uri
                                    .parse("tel:" + telNum));
                            // A call is logged to the server only when an object type is given;
                            // logging runs on its own thread, and dialling does not wait for it.
                            if (idobjtype.length()>0) {
                    			// The handler is built here on the UI thread, because a Handler
                    			// needs a Looper and the logging thread below has none.
                    			final Handler msgHandle = new Handler() {
                            		@Override
                            		public void handleMessage(Message msg) {
                            			super.handleMessage(msg);
                            		}
                            	};
                            	new Thread() {
                            		public void run() {
                            			List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
                            			listparam.add(getIdSource());
                            			listparam.add(getIdlangid());
                            			listparam.add(getIdcity());
                            			listparam.add(getParam("idobjtype",idobjtype));
                            			listparam.add(getParam("idobject",idobject));
                            			listparam.add(getParam("telNum",telNum));
                            			// conMinaServerNoCache is used so the logging reply is
                            			// never stored or taken from a cache file.
                            			conMinaServerNoCache("PhoneCall","addPhoneCallHistory",listparam,msgHandle);
                            		}
                            	}.start();
                            }
                            startActivity(myIntentDial);
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        builder.create().show();

    }

    //OK界面
    protected void showOkDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
        builder.setMessage(message);

        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    //退出时的警告
    protected void exitApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                CommonActivity.this);
        builder.setMessage(getResources().getString(R.string.isexit));
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // 关闭所有Activity
                        for (int i = 0; i < activityList.size(); i++) {
                            if (null != activityList.get(i)) {
                                activityList.get(i).finish();
                            }
                        }
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // restartPackage and then System.exit end the process itself, not only its
                        // screens.
                        am.restartPackage(getPackageName());
                        System.exit(0);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        builder.create().show();

    }

    //读取用户信息
    protected String readUsername(String filename) {
        FileInputStream fin = null;
        // The file is read from the app's private files directory; a missing file or a read error
        // leaves the result null.
        String filepath = new File(getFilesDir(), filename).getPath();
        String res = null;
        try {
            fin = new FileInputStream(filepath);
            // For a local file, available() gives the remaining size, so the whole file is read
            // into one buffer in a single call.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            if (fin != null) {
                try {
                    fin.close();

                } catch (IOException e1) {
                }

            }

        }
        finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {

            }
        }

        return res;

    }

    //文件写入数据
    protected void writeUserInfo(String username) {
        // user.txt holds comma-separated user names, with the most recent one last.
        String filename = "user.txt";
        // 读取该文件中内容
        String res = readUsername(filename);
        // For example, "a,b,c" with "b" becomes "a,c" and then "a,c,b"; with "a" it becomes
        // "b,c,a"; a new name "d" gives "a,b,c,d".
        if (res != null) {
            String[] usernameArray = res.split(",");
            int i = 0;
            for (; i < usernameArray.length; i++) {

                if (username.equals(usernameArray[i])) {
                    // Only this name and its comma go, not the same letters within another name.
                    if (i == 0) {
                        // The first name is cut by its length and its following comma is removed,
                        // so "ab,a" with "ab" leaves "a" and does not touch the other name.
                        res = res.substring(username.length()).replaceFirst("^,", "");
                    } else {
                        // Padding a comma at the end lets the last name match ",name," like the
                        // others; the added comma is removed afterwards.
                        res = (res + ",").replace("," + username + ",", ",").replaceFirst(",$", "");
                    }
                    break;
                }
            }
            // 如果重复，则先删除，再追加到末尾
            if (i != 0 || usernameArray.length != 1) {
                res += "," + username;
            } else {
                res = username;
            }

        } else {
            res = username;
        }
        OutputStream os = null;
        try {
            // MODE_PRIVATE overwrites the whole file, so the rebuilt list replaces the old one.
            os = openFileOutput(filename, Context.MODE_PRIVATE);
            os.write(res.getBytes());
        } catch (FileNotFoundException e) {
            try {
                os.close();

            } catch (IOException e1) {

            }
        } catch (IOException e) {
            try {
                os.close();

            } catch (IOException e1) {

            }
        }
        finally {
            try {
                os.close();
            } catch (IOException e) {

            }
        }
    }

    //文件写入密码
    protected void writePass(String username, String pass) {
        OutputStream os = null;
        try {
            // Each user's value is kept in its own private file named after the user, and it is
            // replaced on every write.
            os = openFileOutput(username + ".txt", Context.MODE_PRIVATE);
            os.write(pass.getBytes());
        } catch (FileNotFoundException e) {
            try {
                os.close();

            } catch (IOException e1) {

            }
        } catch (IOException e) {
            try {
                os.close();

            } catch (IOException e1) {

            }
        }
        finally {
            try {
                os.close();
            } catch (IOException e) {

            }
        }
    }

    //读取XML文件数据

    private String readXmlFile(String fileName) {
        FileInputStream fin = null;
        String res = null;
        try {
            // Cache files are named after the request with ".xml" added; a missing file is printed
            // and gives null, which callers treat as no cached data.
            fin = new FileInputStream(new File(getFilesDir(), fileName + ".xml"));
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                // A failed close discards the content, even if it was read in full.
                res = null;
            }
        }
        return res;
    }

	//加载图片
    protected void showImage(final String url, final ImageView v) {
        // 如果图文件不存在，则从网络下载: on a thread of its own, since network access on the UI
        // thread throws. The image is shown once it is saved.
        if (filePathName(url) == null) {
            new Thread() {
                @Override
                public void run() {
                    // After the download, the check runs again on the UI thread and redraws only
                    // if the file now exists, so a failed download does not loop.
                    downLoadImg(url);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (filePathName(url) != null) {
                                showImage(url, v);
                            }
                        }
                    });
                }
            }.start();
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A file that exists but does not decode is downloaded again in the background, but this
        // call does not redraw the view.
        Bitmap bmp = BitmapFactory.decodeFile(filePathName(url), options);
        if (bmp == null) {
            new Thread() {
                @Override
                public void run() {
                    downLoadImg(url);
                }
            }.start();
        } else {
            v.setImageBitmap(bmp);
        }


    }

	//加载图片（带进度条）
    protected void showImage(final String url, final ImageView v, final ProgressBar pbar) {
        // 如果图文件不存在，则从网络下载
        if (filePathName(url) == null) {

            // The async task gets the view and the progress bar, while a separate thread also
            // downloads the same URL into the cache.
            ImageDownloadTask  imgtask=new ImageDownloadTask();
            imgtask.execute(url,v, pbar);
            // The handler only passes the Message to the base class; its role here is to receive
            // the message sent once the thread's download finishes.
            final Handler msgHandle = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            new Thread(){
                @Override
                public void run() {

                    downLoadImg(url);

                    msgHandle.sendMessage(new Message());
                }
            }.start();

        } else {
            // A cached file is shown at once, with the progress bar hidden.
            v.setVisibility(View.VISIBLE);
            pbar.setVisibility(View.GONE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(filePathName(url), options);
            v.setImageBitmap(bm);

        }


    }



    public void downLoadImg(String urlStr) {
        InputStream instream = null;
        FileOutputStream strOutputStream = null;
        File filenm = null;
        try {
            // The local path mirrors the URL under imgPath; for example, imgUrl + "a/b/c.jpg"
            // gives filename "c.jpg" and directory "a/b/", stored at imgPath + "a/b//c.jpg", which
            // File reduces to one slash.
            String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
            String filedir = urlStr.replace(getResources().getString(
                    R.string.imgUrl), "");
            filedir = filedir.replace(filename, "");
            URL url = new URL(urlStr);

            HttpURLConnection urlConn;
            urlConn = (HttpURLConnection) url.openConnection();

            // 得到应答的内容
            instream = urlConn.getInputStream();

            urlConn.connect();
            // getContentLength is -1 when the server gives no length; anything not above 0 writes
            // no file.
            int length = urlConn.getContentLength();
            if (length > 0 && instream != null) {
                // 文件路径
                File dirfile = new File(getResources().getString(
                        R.string.imgPath)
                        + filedir);
                filenm = new File(getResources().getString(
                        R.string.imgPath)
                        + filedir + "/" + filename);
                // Canonical paths resolve ".." parts, so a URL whose path leads outside imgPath
                // writes nothing.
                if (!isInImgPath(dirfile) || !isInImgPath(filenm)) {
                    return;
                }
                // mkdirs creates any missing parent folders, so deep URL paths can be stored.
                if (!dirfile.exists()) {
                    dirfile.mkdirs();
                }
                if (!filenm.exists()) {
                    dirfile.createNewFile();
                }
                strOutputStream = new FileOutputStream(filenm);

                // At least one byte, so a reply shorter than ten bytes is read to its end too.
                byte[] buffer = new byte[length / 10 + 1];
                int readCount = 0;
                while ((readCount = instream.read(buffer, 0, buffer.length))
                        != -1) {
                    strOutputStream.write(buffer, 0, readCount);
                }
                strOutputStream.flush();

            }
        } catch (IOException e) {
            // A download cut short leaves no partial file to be taken for the cached image.
            if (filenm != null) {
                filenm.delete();
            }
        }
        finally {
            try {
                if (instream != null) {
                    instream.close();
                }
                if (strOutputStream != null) {
                    strOutputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }


    //判断文件是否存在，存在则返回文件路径，反之返回null
    protected String filePathName(String url) {
        // Derives the same path as downLoadImg, so a file written there is found here.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        String filedir = url.replace(getResources().getString(
                R.string.imgUrl), "");
        filedir = filedir.replace(filename, "");
        File filenm = new File(getResources().getString(
                R.string.imgPath)
                + filedir + "/" + filename);
        String str = null;
        // A path outside imgPath counts as absent, like a missing file.
        if (isInImgPath(filenm) && filenm.exists()) {
            // The returned string has no separator between the directory and the file name, which
            // is fine because filedir ends with "/" for nested URLs.
            str = getResources().getString(R.string.imgPath) + filedir + filename;
        }
        return str;
    }

    //判断文件是否位于图片目录下
    private boolean isInImgPath(File file) {
        try {
            // Both sides are made canonical, so links and ".." are resolved before the comparison.
            String base = new File(getResources().getString(R.string.imgPath))
                    .getCanonicalPath();
            String target = file.getCanonicalPath();
            // The base path counts, and so does anything under it followed by a separator; "/img2"
            // is therefore not taken as inside "/img".
            return target.equals(base)
                    || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //获取产品编号的列表

    protected String[] getIdobjectArr(List<Map<String, Object>> listData) {
        // Each entry is "idobject,idobjtype"; when idobject is missing or empty, idrestaurant is
        // used instead, and a missing idobjtype appears as "null".
        String[] lname = new String[listData.size()];
        String tmpidobject;
        String idobjtype;
        for (int i = 0; i < listData.size(); i++) {
            tmpidobject = (String) listData.get(i).get("idobject");
            idobjtype = (String) listData.get(i).get("idobjtype");
            if (tmpidobject==null||tmpidobject.length()==0) tmpidobject = (String) listData.get(i).get("idrestaurant");
            lname[i] = tmpidobject + "," + idobjtype;
        }
        return lname;
    }
}
