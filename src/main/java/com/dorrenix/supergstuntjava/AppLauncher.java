/*
 * Runnable that, when run, passes its stored App to App.handleCommandLine.
 */
package com.dorrenix.supergstuntjava;

final class AppLauncher implements Runnable {

	private final App app;

	AppLauncher(App app) {
		this.app = app;
	}

	@Override
	public final void run() {
		App.handleCommandLine(this.app);
	}
}
