/*
 * Delivers each intent recorded by the application's shadow to a service instance, building a
 * ServiceController when none is running and reusing it otherwise. run and bind share a static map
 * keyed by class name, so a service bound first also receives the intents started for it later.
 * The map outlives each test, so reset must be called between tests. runUntil alternates run with
 * idling the main looper, so main-thread work that starts further services is also handled.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: Robolectric records the services the app starts but runs none. This hands each
 * started intent to a running instance of its service, or to a new one, as the system would.
 */
final class StartedServices
{
	/**
	 * Entries stay until reset, even after their service stops.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Shared by all services and never reset, so every startCommand gets a new id: 1, 2, 3 and so
	 * on across tests.
	 */
	private static int startId;

	private StartedServices()
	{
	}

	static void run()
	{
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			// A service that called stopSelf is replaced by a new instance for the next intent.
			if (service == null || shadowOf(service.get()).isStoppedBySelf())
			{
				try
				{
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				}
				catch (ClassNotFoundException e)
				{
					// Turns the checked exception into a test failure.
					throw new AssertionError(e);
				}
				running.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Creates the service as the one that clients bind to and that receives the intents started
	 * for it, as the system would.
	 */
	static <T extends Service> T bind(Class<T> cls)
	{
		ServiceController<T> service = Robolectric.buildService(cls).create();
		running.put(cls.getName(), service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), cls), service.get().onBind(null));
		return (service.get());
	}

	/**
	 * Runs started services and the main looper until done holds; fails after 10 s.
	 */
	static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		// done is checked before each round, so nothing runs if it already holds; rounds are 5 ms
		// apart.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Forgets the instances of the last test. */
	static void reset()
	{
		running.clear();
	}
}
