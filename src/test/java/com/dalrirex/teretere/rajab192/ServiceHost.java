package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for services under Robolectric, where a started service does not run by
 * itself. runAll() takes each intent the code started (getNextStartedService), hands it to the
 * live instance of its service or to a new one (Robolectric.buildService(cls, intent).create()),
 * calls startCommand and, for an IntentService, waits (bounded) until its worker thread has
 * handled the intent; a service that stopped itself is destroyed. The main looper is idled between
 * steps, so local broadcasts and AsyncTask results are delivered, and this repeats until nothing
 * is left. await() repeats runAll() until a condition holds, for work on other threads (AsyncTask).
 * bind() returns a service's binder as a client gets it; serveBinds() makes the app's own
 * bindService() calls get it, and a bound service is not destroyed when it stops itself. Call
 * stopAll() in @After, so that no service or its receivers outlive the test.
 */
public final class ServiceHost {

	private static final long TIMEOUT_MS = 10000;

	private final Map<String, ServiceController<? extends Service>> live = new HashMap<String, ServiceController<? extends Service>>();
	private final Set<String> bound = new HashSet<String>();
	private int startId;

	public void runAll() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			start(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	public void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		for (runAll(); !done.getAsBoolean(); runAll()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public IBinder bind(Class<? extends Service> cls) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		return controller(intent).get().onBind(intent);
	}

	public void serveBinds(Class<? extends Service> cls) {
		bound.add(cls.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), cls), bind(cls));
	}

	public void stopAll() {
		for (ServiceController<? extends Service> controller : live.values()) {
			controller.destroy();
		}
		live.clear();
	}

	private ServiceController<? extends Service> controller(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = live.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			live.put(name, controller);
		}
		return controller;
	}

	private void start(Intent intent) throws InterruptedException {
		ServiceController<? extends Service> controller = controller(intent);
		controller.withIntent(intent).startCommand(0, ++startId);
		Service service = controller.get();
		if (service instanceof IntentService) {
			// The worker handles its messages in order: once this one runs, the intent is done.
			final CountDownLatch handled = new CountDownLatch(1);
			new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).post(handled::countDown);
			assertTrue(service + " did not finish", handled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
		}
		if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass().getName())) {
			controller.destroy();
			live.remove(intent.getComponent().getClassName());
		}
	}
}
