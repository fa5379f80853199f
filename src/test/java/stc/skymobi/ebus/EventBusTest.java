/*
 * Checks that fireEvent calls only the observers registered under the fired name, using a fresh
 * EventBus per test. It also checks that neither an observer that throws nor a name with no
 * observers makes fireEvent throw.
 */
package stc.skymobi.ebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventBusTest {

	public static class Recorder {
		public List<String> got = new ArrayList<String>();

		public void record(String value) {
			got.add(value);
		}

		public void fail(String value) {
			throw new IllegalStateException(value);
		}
	}

	private EventBus eventBus = new EventBus();

	private Recorder first = new Recorder();

	private Recorder second = new Recorder();

	@Test
	public void eventReachesOnlyItsObservers() {
		eventBus.registerObserver("a", first, "record");
		eventBus.registerObserver("b", second, "record");
		eventBus.fireEvent("a", "x");

		assertEquals(Arrays.asList("x"), first.got);
		assertTrue(second.got.isEmpty());
	}

	@Test
	public void failingOrMissingObserverIsNotThrownOn() {
		// fail throws, yet the second observer of "a" still receives "x", because fireEvent
		// catches the exception for each observer separately.
		eventBus.registerObserver("a", first, "fail");
		eventBus.registerObserver("a", second, "record");
		eventBus.fireEvent("a", "x");
		eventBus.fireEvent("nobody", "y");

		assertEquals(Arrays.asList("x"), second.got);
	}
}
