package com.sydanix.stlbaseball;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start outside the tests: runs {@link ShowLauncher#show} under Robolectric (which only runs
 * inside its JUnit runner), so that EngineStLBaseball starts as on a device and its window is shown.
 */
public final class Launch {
	private Launch() {}

	public static void main(String[] args) {
		// The first argument is the PNG path, default target/launcher.png; it goes through a
		// system property because the JUnit run passes no arguments.
		System.setProperty("launch.png", args.length > 0 ? args[0] : "target/launcher.png");
		Result result = new JUnitCore().run(Request.method(ShowLauncher.class, "show"));
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Exit code 0 only when show passed; each failure's trace is printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
