/*
 * Starts the app from its launcher against the servers set up once for the class, then prints the
 * class of the screen it settled on and each text the driver gathers from that screen, so a single
 * run shows where a start ends up.
 */
package com.lanbenor.aireader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): the stub servers, then the app from its launcher; prints the screen reached. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	@Test
	public void start() throws Exception {
		// The flag is the same one the network-less start test passes as false; here it is true,
		// so the splash can sign in before it moves on.
		AppDriver driver = new AppDriver(true);
		driver.launch();
		System.out.println("Screen: " + driver.current.getClass().getName());
		for (String text : driver.texts())
			System.out.println("  " + text);
	}
}
