/*
 * Writes batches of SQL rows to the database on one background worker, so callers of recordVO
 * return without waiting for JDBC. Each accepted call queues one batchUpdate task, and a shared
 * counter tracks unfinished batches for debug logging.
 */
package stc.skymobi.db;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 批量提交VO对象
 *
 */
public class DbVOAppender {
	private static final Logger logger = LoggerFactory.getLogger(DbVOAppender.class);

	private ExecutorService exec = Executors.newSingleThreadExecutor();
	
	private SimpleJdbcTemplate simpleJdbcTemplate;
	
	/**
	 * Incremented before each submit and decremented after each task, so its value is the number
	 * of batches queued or running.
	 */
	private AtomicInteger appendTaskCount = new AtomicInteger(0);
	
	public void setSimpleJdbcTemplate(SimpleJdbcTemplate simpleJdbcTemplate) {
		this.simpleJdbcTemplate = simpleJdbcTemplate;
	}

	public void recordVO(final String updateSql, final List<Object[]> args){
		if(args.size() <= 0 || updateSql == null){
			logger.error("updateSql : " + updateSql + ", args size : " + args.size());
			return;
		}
		
		appendTaskCount.incrementAndGet();
		
		exec.submit(new Runnable() {
			@Override
			public void run() {
				try {
					simpleJdbcTemplate.batchUpdate(updateSql, args);
				} catch (Exception e) {
					logger.error("batchUpdate JDBC Error:", e);
				}	
				
				int count = appendTaskCount.decrementAndGet();
				if(logger.isDebugEnabled())
					logger.debug("Pending Append Task Count : " + count);
			}
		});
	}
	
	/**
	 * Batches still queued are written before the worker thread ends.
	 */
	public void destroy(){
		exec.shutdown();
	}
}
