/*
 * Handles one MINA client session. When the session opens, it writes the request string. On each
 * reply, it strips any enclosing asterisks, derives a tag from the request, optionally saves the
 * reply as a private XML file, and sends reply and tag to an Android Handler. Close and sent
 * events only show toasts. setPam swaps the request, handler, file name and context, so later
 * replies on the same session are tagged and routed for the new request.
 */
package blsd.unicom.mina;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ClientHandler extends IoHandlerAdapter {
	private String sendMessage;
	private Handler msgHandle;
	private String fileName;
	private Context context;

	public ClientHandler(String msg, Handler msgHd, String fileNm, Context cont) {
		this.sendMessage = msg;
		this.msgHandle = msgHd;
		this.fileName = fileNm;
		this.context = cont;
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		showToast("sessionClosed");
	}

	// 处理消息
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		String recData = (String) message;
		
		if (recData != null){
			// "*<xml/>*" becomes "<xml/>". Text without asterisks at both ends is kept as it is.
			if(recData.startsWith("*") && recData.endsWith("*")){
				recData = recData.substring(1, recData.length()-1);
			}
		}
		
		bundle.putString("recData", recData);
		// The tag is the text before the first "&", for example "Store&list" gives "Store". A
		// request starting with "Tripline" uses the second field instead.
		String tagName = sendMessage.split("&")[0];
		
		if (sendMessage.startsWith("StoreDetail&viewStoreUserDetail")) {
			tagName = "storeuserdetail";
		} else if(sendMessage.startsWith("Tripline")) {
			tagName = sendMessage.split("&")[1];
		}
		
		bundle.putString("tag", tagName);

		msg.setData(bundle);

		// The file is written before the Message is sent, so a handler that reads the file on
		// receipt sees this reply.
		if (fileName != null)
			writeXmlFile(recData, fileName);
		
		if (msgHandle != null)
			msgHandle.sendMessage(msg);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		showToast("messageSent");
	}

	// MINA calls back on its I/O thread, which has no Looper, so the toast is made on the main one.
	private void showToast(final String text) {
		final Context cont = context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(cont, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {

		// Replies to this request arrive later in messageReceived.
		session.write(sendMessage);
	}

	public void setPam(String msg, Handler msgHd, String fileNm, Context cont) {
		this.sendMessage = msg;
		this.msgHandle = msgHd;
		this.fileName = fileNm;
		this.context = cont;
	}

	// 写xml文件方法
	private void writeXmlFile(String xmlcontent, String filename) {

		OutputStream outStream = null;

		try {

			// MODE_PRIVATE replaces any earlier file with the same name, so the file holds only
			// the latest reply.
			outStream = context.openFileOutput(filename + ".xml",
					Context.MODE_PRIVATE);

			outStream.write(xmlcontent.getBytes());

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {

			}
		}

	}

}
