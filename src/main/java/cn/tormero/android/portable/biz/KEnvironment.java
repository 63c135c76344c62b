/*
 * Holds the chosen server environment and an API prefix built from its host. init must run first,
 * since ENV is null until then and getDebugMode would throw.
 */
package cn.tormero.android.portable.biz;

public class KEnvironment {

	public enum Env {
		DEVELOPMENT("http://api.m.school-portal.example"), PRODUCTION(
				"http://api.m.school-portal.example");

		private String mHost;

		private Env(String aHost) {
			mHost = aHost;
		}

		public String getHost() {
			return mHost;
		}
	}

	private static String API_PREFIX = "{HOST}/api";
	private static Env ENV = null;

	public static String identify = "";

	public static void init(Env aEnv) {
		ENV = aEnv;
		// Substitutes the host only once: after the first init the placeholder is gone, so a later
		// init changes ENV but not the prefix.
		KEnvironment.API_PREFIX = KEnvironment.API_PREFIX.replace("{HOST}",
				ENV.getHost());
	}

	public static Env getEnv() {
		return ENV;
	}

	public static String getAPIPrefix() {
		return API_PREFIX;
	}

	public static boolean getDebugMode() {
		if (ENV.equals(Env.DEVELOPMENT)) {
			return true;
		}
		return false;
	}
}
