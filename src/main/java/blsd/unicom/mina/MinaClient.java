/*
 * Opens a MINA TCP connection to the host and port held in string resources. It uses a UTF-8 codec
 * with a 4-byte decoder prefix and an 8192-byte encoder limit, and hands events to a
 * ClientHandler. The connector, connect future and handler are static fields, so isConnected and
 * SendReq act on the most recently constructed client. The constructor blocks its thread until the
 * session closes, then disposes the connector.
 */
package blsd.unicom.mina;

import android.content.Context;
import android.os.Handler;

import blsd.unicom.activity.R;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaClient {
	static ConnectFuture cf = null;
	static NioSocketConnector connector = null;
	static ClientHandler clientHandler = null;
	
	public MinaClient(Context context, String sendMessage, Handler msgHandle, String fileName) {
		connector = new NioSocketConnector();
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		HttpStrPrefixedStringCodecFactory pscf = new HttpStrPrefixedStringCodecFactory(Charset.forName("UTF-8"));
		pscf.setDecoderPrefixLength(4);
		pscf.setEncoderMaxDataLength(8192);
		chain.addLast("codec", new ProtocolCodecFilter(pscf));
		clientHandler = new ClientHandler(sendMessage, msgHandle, fileName, context);
		connector.setHandler(clientHandler);
		// MINA reads this timeout in seconds.
		connector.setConnectTimeout(30); //超时时间
		cf = connector.connect(new InetSocketAddress(context.getResources().getString(R.string.inetSocketAddress),
							Integer.parseInt(context.getResources().getString(R.string.inetSocketPort))));
		// Waits until the connect attempt ends, whether it succeeded or failed.
		cf.awaitUninterruptibly(); 
		try {
			// Blocks until the session closes. If the connect failed, getSession throws and the
			// catch disposes the connector instead.
			cf.getSession().getCloseFuture().awaitUninterruptibly(); 
			connector.dispose(); 
		}catch (Exception e) {
			if (connector != null) {
				connector.dispose(); 
			}
		}
	}
	
	/**
	 * Any false result also disposes the connector, so a new MinaClient must be created before
	 * sending again.
	 */
	public static boolean isConnected() { 
	    if (cf == null){
	    	if (connector != null) {
				connector.dispose(); 
			}
	    	return false; 
	    }
	      
	    // A failed connect holds no session: getSession() would throw its exception.
	    IoSession session = cf.isConnected() ? cf.getSession() : null; 
	    if (session == null){
	    	if (connector != null) {
				connector.dispose(); 
			}
	    	return false; 
	    }
	      
	    if (cf.isConnected() && connector.isActive() && session.isConnected() && !session.isClosing()) {
	    	return true;   
	    } else {  
	    	if (connector != null) {
				connector.dispose(); 
			}
	    	return false; 
	    }  
	} 
	
	/**
	 * setPam runs before the write so that the reply is tagged and routed for this request. It
	 * needs a prior constructor call, since cf and clientHandler start as null.
	 */
	public static void SendReq(Context context, String sendMessage, Handler msgHandle, String fileName) {
		clientHandler.setPam(sendMessage, msgHandle, fileName, context);
		cf.getSession().write(sendMessage);
	}
}
