// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);
}
