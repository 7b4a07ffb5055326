/*
 * MINA prefixed-string codec factory that raises the decoder's maximum message length to 4 MiB
 * (4194304 bytes); the encoder keeps its default limit.
 */
package blsd.unicom.mina;

import java.nio.charset.Charset;

import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;

/**
 * 长度前缀字符串编解码器：应答可达数十KB（一页商户列表），远超MINA默认的2048字节。
 */
public class HttpStrPrefixedStringCodecFactory extends PrefixedStringCodecFactory {

	// 应答的最大长度（字节）
	private static final int MAX_REPLY_LENGTH = 4 * 1024 * 1024;

	public HttpStrPrefixedStringCodecFactory(Charset charset) {
		super(charset);
		setDecoderMaxDataLength(MAX_REPLY_LENGTH);
	}
}
