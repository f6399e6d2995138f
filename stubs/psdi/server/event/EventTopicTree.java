/* Stand-in for the host platform: registers listeners by event topic. */
package psdi.server.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Keeps each topic's listeners in registration order under ids from one counter shared by all
 * topics, starting at 1.
 */
public class EventTopicTree
{
  private final Map<String, Map<Integer, EventListener>> topics = new HashMap<String, Map<Integer, EventListener>>();
  private int lastId = 0;

  public synchronized int register(String topic, EventListener listener)
  {
    topics.computeIfAbsent(topic, t -> new LinkedHashMap<Integer, EventListener>()).put(++lastId, listener);
    return lastId;
  }

  public synchronized void unregister(String topic, int id) throws MXException
  {
    Map<Integer, EventListener> listeners = topics.get(topic);
    if (listeners == null || listeners.remove(id) == null)
      throw new MXSystemException("system", "nolistener", new Object[] {topic});
  }

  public synchronized List<EventListener> getListeners(String topic)
  {
    Map<Integer, EventListener> listeners = topics.get(topic);
    return listeners == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(listeners.values());
  }
}
