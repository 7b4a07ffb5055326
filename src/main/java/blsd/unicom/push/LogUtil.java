package blsd.unicom.push;

/**
 * Utility class for logging.
 */
public class LogUtil {

	/**
	 * Tag is "Androidpn_" plus the simple class name, e.g. "Androidpn_Notifier".
	 */
	public static String makeLogTag(Class cls) {
		return "Androidpn_" + cls.getSimpleName();
	}

}
