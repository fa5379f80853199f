/*
 * Tests how DbVOBatchSplitter turns beans into batches, with no database involved. A Recorder is
 * registered on a fresh EventBus under the event "batch", so each batch the splitter fires arrives
 * as its SQL and its argument rows. start wires the splitter with a given batchThreshold and
 * batchMaxDelay, and awaitBatch waits for the first event. The three tests cover the three ways a
 * batch is handed on: the threshold is reached, the delay passes, or stop is called.
 */
package stc.skymobi.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import stc.skymobi.db.Example.Visit;
import stc.skymobi.ebus.EventBus;

public class DbVOBatchSplitterTest {

	public static class Recorder {
		/**
		 * Appended to by whichever thread fires the event, while awaitBatch polls it from the test
		 * thread.
		 */
		public List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

		public void record(String updateSql, List<Object[]> args) {
			events.add(new Object[] { updateSql, args });
		}
	}

	private Recorder recorder = new Recorder();

	private DbVOBatchSplitter splitter = new DbVOBatchSplitter();

	private void start(int batchThreshold, long batchMaxDelay) {
		EventBus eventBus = new EventBus();
		eventBus.registerObserver("batch", recorder, "record");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("name", "NAME:x");
		properties.put("hits", null);
		splitter.setTable("VISIT");
		splitter.setPkId("ID");
		splitter.setPkIdSeq("VISIT_SEQ");
		splitter.setEventBus(eventBus);
		splitter.setEventRecordVO("batch");
		splitter.setProperties(properties);
		splitter.setBatchThreshold(batchThreshold);
		splitter.setBatchMaxDelay(batchMaxDelay);
		splitter.start();
	}

	@SuppressWarnings("unchecked")
	private List<Object[]> awaitBatch() throws InterruptedException {
		// Waits at most 100 × 100 ms for the first event, then requires exactly one and returns
		// its argument rows.
		for (int i = 0; i < 100 && recorder.events.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, recorder.events.size());
		return (List<Object[]>) recorder.events.get(0)[1];
	}

	@After
	public void stop() {
		splitter.stop();
	}

	@Test
	public void fullBatchIsHandedOnAtOnceWithStartSql() throws Exception {
		// The 60 s delay cannot pass during the wait, so only reaching two rows can hand on the
		// first batch. The third row stays queued until stop.
		start(2, 60000);
		splitter.execute(new Visit("a name longer than eight", 1));
		splitter.execute(new Visit("bob", 2));
		splitter.execute(new Visit("carol", 3));

		List<Object[]> args = awaitBatch();
		// "NAME:x" has no length, so nothing is cut; "hits" maps to no column and is left out.
		assertEquals("insert into VISIT (ID,NAME)  values (VISIT_SEQ.nextval,?)", recorder.events.get(0)[0]);
		assertEquals(2, args.size());
		assertArrayEquals(new Object[] { "a name longer than eight" }, args.get(0));
		assertArrayEquals(new Object[] { "bob" }, args.get(1));
	}

	@Test
	public void fewerRowsAreHandedOnAfterMaxDelay() throws Exception {
		long started = System.currentTimeMillis();
		// With a threshold of 100, only the 300 ms delay can hand on the single row. started is
		// taken before start so that the check below is a lower bound.
		start(100, 300);
		splitter.execute(new Visit("alice", 1));

		assertEquals(1, awaitBatch().size());
		assertTrue(System.currentTimeMillis() - started >= 300);
	}

	@Test
	public void stopHandsOnWaitingRows() throws Exception {
		// Neither the threshold of 100 nor the 60 s delay is reached, so only stop can hand on
		// both rows as one batch.
		start(100, 60000);
		splitter.execute(new Visit("alice", 1));
		splitter.execute(new Visit("bob", 2));
		splitter.stop();

		assertEquals(2, awaitBatch().size());
	}
}
