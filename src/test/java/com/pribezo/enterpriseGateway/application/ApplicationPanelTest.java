/*
 * Checks ApplicationPanel's worker thread, which calls runApplication over and over while the
 * application runs. One test stops the application from inside runApplication and expects a single
 * daemon thread that then ends. The other starts the application twice without a stop and expects
 * only one thread left calling runApplication.
 */
package com.pribezo.enterpriseGateway.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The application thread: runApplication() over and over while the application runs. */
public class ApplicationPanelTest {

	@Test
	void testThreadRunsTheApplicationUntilItStopsItselfFromInside() throws Exception {
		AtomicInteger turns = new AtomicInteger();
		CountDownLatch stopped = new CountDownLatch(1);
		Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		ApplicationPanel application = new ApplicationPanel() {
			public void runApplication() {
				threads.add(Thread.currentThread());
				// The fifth turn stops the application from its own thread, and the latch lets the
				// test wait for that.
				if (turns.incrementAndGet() == 5) {
					stopApplication();
					stopped.countDown();
				}
			}
		};
		application.setSleepTime(5);

		application.startApplication();
		assertTrue(application.isRunning());
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		assertFalse(application.isRunning());
		// The pause gives any extra turn time to show up; the count must stay at five.
		Thread.sleep(100);
		assertEquals(5, turns.get());
		assertEquals(1, threads.size());
		Thread thread = threads.iterator().next();
		assertTrue(thread.isDaemon());
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	void testStartingAgainLeavesOneThreadRunning() throws Exception {
		Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		ApplicationPanel application = new ApplicationPanel() {
			public void runApplication() {
				threads.add(Thread.currentThread());
			}
		};
		application.setSleepTime(5);

		// as the applications do: setRunning(true) then super.startApplication(), twice without a stop between
		application.setRunning(true);
		application.startApplication();
		Thread.sleep(50);
		application.startApplication();
		Thread.sleep(50);
		// Clearing after both starts have settled means that only threads still looping are
		// recorded in the next 100 ms.
		threads.clear();
		Thread.sleep(100);
		application.stopApplication();
		assertEquals(1, threads.size());
	}
}
