package stc.skymobi.ebus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件总线：按事件名把事件的参数交给注册在该事件下的对象方法
 *
 */
public class EventBus {
	private static final Logger logger = LoggerFactory.getLogger(EventBus.class);

	private static class Observer {
		public Object target;
		public Method method;
	}

	/**
	 * Keyed by event name, guarded by this. Registration may happen on one thread and firing on
	 * another.
	 */
	private Map<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	/**
	 * Registers target's public method methodName under event. fireEvent calls it with the event's
	 * arguments, so its parameters must match them, e.g. DbVOAppender's "recordVO" for the
	 * DbVOBatchSplitter event.
	 */
	public synchronized void registerObserver(String event, Object target, String methodName) {
		Observer observer = new Observer();
		observer.target = target;
		// With overloads, each match overwrites the last, and getMethods returns them in no set
		// order, so which overload is kept is not defined.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName)) {
				observer.method = method;
			}
		}
		if (observer.method == null) {
			throw new IllegalArgumentException("no public method " + methodName + " in "
					+ target.getClass().getName());
		}
		List<Observer> list = observers.get(event);
		if (list == null) {
			// Copy-on-write lets fireEvent iterate without the lock while another thread adds an
			// observer.
			list = new CopyOnWriteArrayList<Observer>();
			observers.put(event, list);
		}
		list.add(observer);
	}

	/**
	 * Calls every observer of event on the caller's thread. An event with no observer, or an
	 * observer that throws, is logged and never thrown on: the caller may be a scheduled task that
	 * an exception would cancel.
	 */
	public void fireEvent(String event, Object... args) {
		List<Observer> list;
		// Only the lookup holds the lock, so a slow observer never blocks registration or other
		// events.
		synchronized (this) {
			list = observers.get(event);
		}
		if (list == null) {
			logger.error("fireEvent: no observer for event " + event);
			return;
		}
		for (Observer observer : list) {
			try {
				// Arguments that do not match the method's parameters fail here and are logged
				// below like an observer's own exception.
				observer.method.invoke(observer.target, args);
			} catch (Exception e) {
				logger.error("fireEvent " + event + ":", e);
			}
		}
	}
}
