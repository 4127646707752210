/*
 * Base for tests that call ApiServer: each test method gets its own server in the protected field,
 * started before the method and stopped after it.
 */
package com.ralterex.etravel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ApiServer;

/** A test of the app against the API stand-in, which runs for each test on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
