/*
 * Tests DbVOAppender two ways: behind a DbVOBatchSplitter wired by Example, and on its own through
 * recordVO. Each test checks rows in an H2 database created under its own name. The tests wait
 * with awaitRows and not on the return of recordVO, since rows may appear after recordVO returns.
 */
package stc.skymobi.db;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

import stc.skymobi.db.Example.Visit;

public class DbVOAppenderTest {

	private DbVOAppender appender = new DbVOAppender();

	@After
	public void destroy() {
		// Runs after every test, including destroyWritesQueuedBatches, which has already called
		// destroy once.
		appender.destroy();
	}

	@Test
	public void beansBecomeRowsThroughEventBus() throws Exception {
		SimpleJdbcTemplate template = Example.createDatabase("chain");
		appender.setSimpleJdbcTemplate(template);
		DbVOBatchSplitter splitter = Example.createSplitter(appender);
		splitter.start();
		splitter.execute(new Visit("alice", 1));
		splitter.execute(new Visit("a name longer than eight", 2));
		// createSplitter sets batchThreshold to 3, so these two beans are written only after the
		// 500 ms batchMaxDelay passes.
		Example.awaitRows(template, 2);
		splitter.stop();

		// IDs 1 and 2 come from VISIT_SEQ in execute order. The long name arrives cut to the eight
		// characters that NAME:8 allows.
		assertEquals("[{ID=1, NAME=alice, HITS=1}, {ID=2, NAME=a name l, HITS=2}]",
				template.queryForList("select ID, NAME, HITS from VISIT order by ID").toString());
	}

	@Test
	public void failedBatchIsLoggedAndNextBatchRuns() throws Exception {
		SimpleJdbcTemplate template = Example.createDatabase("appender");
		appender.setSimpleJdbcTemplate(template);
		List<Object[]> args = Collections.singletonList(new Object[] { "bob", 2 });
		// This batch fails on the missing table, and the test passes only if the next batch is
		// still written.
		appender.recordVO("insert into NO_SUCH_TABLE (NAME, HITS) values (?, ?)", args);
		appender.recordVO("insert into VISIT (ID, NAME, HITS) values (VISIT_SEQ.nextval, ?, ?)", args);

		assertEquals(1, Example.awaitRows(template, 1));
	}

	@Test
	public void destroyWritesQueuedBatches() throws Exception {
		SimpleJdbcTemplate template = Example.createDatabase("destroy");
		appender.setSimpleJdbcTemplate(template);
		List<Object[]> args = Collections.singletonList(new Object[] { "bob", 2 });
		for (int i = 0; i < 3; i++) {
			appender.recordVO("insert into VISIT (ID, NAME, HITS) values (VISIT_SEQ.nextval, ?, ?)", args);
		}
		appender.destroy();

		// All three queued batches must reach the table.
		assertEquals(3, Example.awaitRows(template, 3));
	}
}
