// Stand-in host service: calls the @EventListener methods of the registered listeners that take the event.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostEventPublisher implements EventPublisher {
    private static final Logger LOG = Logger.getLogger(HostEventPublisher.class.getName());

    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners run in this thread, in order of registration. A listener's failure is logged and does not
     * stop the others.
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        LOG.log(Level.WARNING, "Listener " + method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        LOG.log(Level.WARNING, "Listener " + method + " not callable", e);
                    }
                }
            }
        }
    }
}
