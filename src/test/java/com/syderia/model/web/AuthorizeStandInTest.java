package com.syderia.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.Environment;
import com.syderia.enforcement.model.AuthorizeManager;
import com.syderia.enforcement.model.AuthorizeManagerListener;
import com.syderia.stubs.StandInDataServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeStandInTest
{
	private StandInDataServer _server;

	@Before
	public void startServer() throws Exception
	{
		_server = new StandInDataServer();
		_server.start();
		Config.Current_Environment = Environment.Dev;
		Config.setRootUrl(_server.getRootUrl());
	}

	@After
	public void stopServer()
	{
		_server.stop();
		Config.setRootUrl(null);
		Config.Current_Environment = Environment.getCurrentEnvironment();
	}

	@Test
	public void wrongPasswordIsRefusedByTheServerWithTheCredentialsMessage() throws Exception
	{
		final AtomicReference<String> message = new AtomicReference<>();
		final AtomicReference<AuthorizeJsonResult> result = new AtomicReference<>();
		AuthorizeManagerListener listener = new AuthorizeManagerListener()
		{
			@Override
			public void onSuccessfulResult(AuthorizeManager sender)
			{
				message.set("logged in");
			}

			@Override
			public void onFailedResult(AuthorizeManager sender)
			{
				result.set(sender.getResult());
				message.set(sender.getErrorMessage());
			}
		};

		AuthorizeManager.getCurrentInstance().addListener(listener);
		try
		{
			AuthorizeManager.getCurrentInstance().authorize("stand-in", "officer@council.example", "not-the-password");
			// The request runs on a background thread; its reply reaches the listener through the
			// main looper.
			long deadline = System.currentTimeMillis() + 10000;
			while (message.get() == null && System.currentTimeMillis() < deadline)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		finally
		{
			AuthorizeManager.getCurrentInstance().removeListener(listener);
		}

		assertEquals("Please check your credentials and try again.", message.get());
		// The server answered with a refusal, not a failed connection.
		assertNotNull(result.get());
		assertFalse(result.get().getSuccess());
		assertFalse(result.get().getErrors().isEmpty());
	}
}
