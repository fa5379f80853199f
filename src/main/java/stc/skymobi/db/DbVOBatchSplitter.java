/*
 * Collects value objects into rows of one batch insert and hands the batches to an event bus.
 * setProperties maps bean properties to columns, optionally with a maximum string length, and
 * start then builds the insert statement and a single scheduler thread. execute queues each object
 * on that thread, which reads it into a row and fires the batch once batchThreshold rows exist;
 * the same thread fires a partial batch when batchMaxDelay has passed since the last fire. stop
 * drains the thread and fires what remains, and all setters must run before start.
 */
package stc.skymobi.db;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

public class DbVOBatchSplitter implements Closure {

	private static final Logger logger = LoggerFactory
			.getLogger(DbVOBatchSplitter.class);

	/**
	 * Parses a mapping value "name" or "name:length"; "TITLE:20" gives fieldName TITLE and length
	 * 20, while a non-numeric length is logged and leaves -1, meaning no truncation.
	 */
	private static class Tuple {
		public String fieldName;
		public int length = -1;

		public Tuple(String value) {
			int idx = value.indexOf(":");
			if (-1 == idx) {
				fieldName = value;
			} else {
				fieldName = value.substring(0, idx);
				try {
					length = Integer.parseInt(value.substring(idx + 1));
				} catch (Exception e) {
					logger.error("Tuple: ", e);
				}
			}
		}
	}

	/**
	 * Keyed by bean property name; its iteration order sets both the column order in updateSql and
	 * the value order in each row, so changing it after start leaves rows out of step with the
	 * statement.
	 */
	private Map<String, Tuple> properties = new HashMap<String, Tuple>();

	private String tableName;
	private String pkIdName;
	private String pkIdSeqName;
	private String updateSql;
	private ScheduledExecutorService executorService = null;

	/**
	 * Replaced by a new list after each fire rather than cleared, because the fired list itself is
	 * passed to the event bus.
	 */
	private List<Object[]> batchArgs = new LinkedList<Object[]>();

	private EventBus eventBus;

	private String eventRecordVO;
	private long batchMaxDelay = 5000;
	private int batchThreshold = 1000;

	/**
	 * Starting at 0 lets the first timed check fire any rows already pending.
	 */
	private long lastBatchExecutedTime = 0;

	public long getBatchMaxDelay() {
		return batchMaxDelay;
	}

	public void setBatchMaxDelay(long batchMaxDelay) {
		this.batchMaxDelay = batchMaxDelay;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public int getBatchThreshold() {
		return batchThreshold;
	}

	public void setBatchThreshold(int batchThreshold) {
		this.batchThreshold = batchThreshold;
	}

	public String getTable() {
		return tableName;
	}

	public String getPkId() {
		return pkIdName;
	}

	public String getPkIdSeq() {
		return pkIdSeqName;
	}

	public Map<String, String> getProperties() {
		Map<String, String> ret = new HashMap<String, String>();
		for (Entry<String, Tuple> entry : properties.entrySet()) {
			ret.put(entry.getKey(), entry.getValue().fieldName);
		}
		return ret;
	}

	public void setTable(String tableName) {
		this.tableName = tableName;
	}

	public void setPkId(String pkIdName) {
		this.pkIdName = pkIdName;
	}

	public void setPkIdSeq(String pkIdSeqName) {
		this.pkIdSeqName = pkIdSeqName;
	}

	/**
	 * Replaces the whole mapping; entries with a null column name are skipped.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties.clear();
		for (Entry<String, String> entry : properties.entrySet()) {
			if (entry.getValue() != null) {
				this.properties.put(entry.getKey(), new Tuple(entry.getValue()));
			}
		}
	}

	public void start() {
		StringBuilder insertSb = new StringBuilder();
		StringBuilder valuesSb = new StringBuilder();

		insertSb.append("insert into ");
		insertSb.append(tableName);
		insertSb.append(" (");
		insertSb.append(pkIdName);

		// With table T, key ID, sequence S and one column C this yields "insert into T (ID,C)
		// values (S.nextval,?)".
		valuesSb.append(" values (");
		valuesSb.append(pkIdSeqName);
		valuesSb.append(".nextval");

		for (Entry<String, Tuple> entry : properties.entrySet()) {
			insertSb.append(",");
			insertSb.append(entry.getValue().fieldName);

			valuesSb.append(",");
			valuesSb.append("?");
		}
		insertSb.append(") ");
		valuesSb.append(")");

		insertSb.append(valuesSb);
		updateSql = insertSb.toString();

		if (logger.isDebugEnabled()) {
			logger.debug("makeupSql:" + updateSql);
		}

		// 用单线程模式
		executorService = Executors.newScheduledThreadPool(1,
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "DbVOBatchSplitter-thread");
					}
				});

		// 调度任务，每隔一段时间检查更新缓存批次
		executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// Delay and period are both batchMaxDelay, so a threshold fire shortly before a
				// check postpones the timed fire to a later run.
				if (System.currentTimeMillis() - lastBatchExecutedTime > batchMaxDelay) {
					doBatchUpdate();
				}
			}
		}, 0, batchMaxDelay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Rows whose building is still queued are built; once the thread has ended, the rows left are
	 * handed on.
	 */
	public void stop() {
		executorService.shutdown();
		try {
			// Waits without limit so the final fire runs only after no queued row-building task
			// can still touch batchArgs.
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			doBatchUpdate();
		} catch (InterruptedException e) {
			logger.error("stop:", e);
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * 只在单线程的调度器中调用，或在调度器结束后由stop调用，因此不需要加锁
	 */
	private void doBatchUpdate() {
		if (!batchArgs.isEmpty()) {
			try {
				if (logger.isDebugEnabled())
					logger.debug("do batchUpdate" + batchArgs.size());
				eventBus.fireEvent(eventRecordVO, new Object[] { updateSql,
						batchArgs });
			} finally {
				batchArgs = new LinkedList<Object[]>();
				lastBatchExecutedTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * 制作批量更新的SQL
	 */
	private void doMakeupBatchSQL(Object vo) {

		try {
			Object[] values = new Object[properties.size()];

			int idx = 0;
			for (Entry<String, Tuple> entry : properties.entrySet()) {
				// A missing property throws NoSuchMethodException, which is logged below and skips
				// the whole object.
				Object value = PropertyUtils.getProperty(vo, entry.getKey());
				// 只截断超过指定长度的String值
				int len = entry.getValue().length;
				// With limit 3, "abcdef" becomes "abc"; non-strings and limits of 0 or -1 pass
				// unchanged.
				if (value instanceof String && len > 0
						&& ((String) value).length() > len) {
					value = ((String) value).substring(0, len);
				}
				values[idx++] = value;
			}

			batchArgs.add(values);
			// This fire runs on the scheduler thread too, so it never overlaps the timed check.
			if (batchArgs.size() >= batchThreshold) {
				doBatchUpdate();
			}
		} catch (IllegalAccessException e) {
			logger.error("execute:", e);
		} catch (InvocationTargetException e) {
			logger.error("execute:", e);
		} catch (NoSuchMethodException e) {
			logger.error("execute:", e);
		} catch (RuntimeException e) {
			logger.error("execute:", e);
		}
	}

	@Override
	public void execute(final Object vo) {
		// Requires start to have created the executor; building on that one thread keeps batchArgs
		// single-writer.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				doMakeupBatchSQL(vo);
			}
		});
	}

	public String getEventRecordVO() {
		return eventRecordVO;
	}

	public void setEventRecordVO(String eventRecordVO) {
		this.eventRecordVO = eventRecordVO;
	}
}
