package com.mivavan.jIproxy;

import java.io.IOException;

/**
 * <p>Opens a URL in the system browser for the Setup, Browse and Help buttons. The launching
 * itself is IproxyUtil.displayURL's.</p>
 */
final class BrowserLauncher {

	/**
	 * No instances are made; only the static method is used.
	 */
	private BrowserLauncher() {
	}

	public static void openURL(String url) throws IOException {
		IproxyUtil.displayURL(url, true);
	}
}
