/*
 * Gives the tests their shared helpers and shows the full chain on five beans in main.
 * createDatabase builds an H2 database with VISIT and VISIT_SEQ. createSplitter connects a
 * splitter to an appender through the bus. awaitRows polls for rows that are written on another
 * thread.
 */
package stc.skymobi.db;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import stc.skymobi.ebus.EventBus;

/**
 * 示例：像调用方那样装配三个类，把几个bean批量写入表中。H2的Oracle模式代替Oracle数据库。
 *
 */
public class Example {

	/**
	 * getName and getHits match the property keys name and hits used in createSplitter.
	 */
	public static class Visit {
		private String name;
		private int hits;

		public Visit(String name, int hits) {
			this.name = name;
			this.hits = hits;
		}

		public String getName() {
			return name;
		}

		public int getHits() {
			return hits;
		}
	}

	static SimpleJdbcTemplate createDatabase(String name) {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(new DriverManagerDataSource(
				"jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1"));
		template.update("create sequence VISIT_SEQ");
		// NAME holds at most eight characters, which matches the length given in NAME:8.
		template.update("create table VISIT (ID number primary key, NAME varchar2(8), HITS number)");
		return template;
	}

	/**
	 * The splitter's "recordVO" event goes through the EventBus to the appender's recordVO.
	 */
	static DbVOBatchSplitter createSplitter(DbVOAppender appender) {
		EventBus eventBus = new EventBus();
		eventBus.registerObserver("recordVO", appender, "recordVO");

		Map<String, String> properties = new HashMap<String, String>();
		// Each key is a bean property and each value a column, with an optional length after the
		// colon; here "a name longer than eight" becomes "a name l".
		properties.put("name", "NAME:8");
		properties.put("hits", "HITS");

		DbVOBatchSplitter splitter = new DbVOBatchSplitter();
		splitter.setTable("VISIT");
		splitter.setPkId("ID");
		splitter.setPkIdSeq("VISIT_SEQ");
		splitter.setEventBus(eventBus);
		splitter.setEventRecordVO("recordVO");
		splitter.setProperties(properties);
		splitter.setBatchThreshold(3);
		splitter.setBatchMaxDelay(500);
		return splitter;
	}

	/**
	 * Polls for at most 10 seconds until VISIT holds expected rows, and returns how many it holds.
	 */
	static int awaitRows(SimpleJdbcTemplate template, int expected) throws InterruptedException {
		int count = 0;
		// The assignment inside the condition keeps the last count, so a caller gets fewer than
		// expected if the 10 s run out first.
		for (int i = 0; i < 100 && (count = template.queryForInt("select count(*) from VISIT")) < expected; i++) {
			Thread.sleep(100);
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
		SimpleJdbcTemplate template = createDatabase("example");
		DbVOAppender appender = new DbVOAppender();
		appender.setSimpleJdbcTemplate(template);
		DbVOBatchSplitter splitter = createSplitter(appender);
		splitter.start();

		// The first three rows go at the batchThreshold, the last two when batchMaxDelay has passed.
		String[] names = { "alice", "bob", "a name longer than eight", "carol", "dave" };
		for (int i = 0; i < names.length; i++) {
			splitter.execute(new Visit(names[i], i + 1));
		}
		awaitRows(template, names.length);
		splitter.stop();
		// stop comes before destroy so that rows handed on by stop still reach the appender.
		appender.destroy();

		for (Map<String, Object> row : template.queryForList("select * from VISIT order by ID")) {
			System.out.println(row);
		}
	}
}
