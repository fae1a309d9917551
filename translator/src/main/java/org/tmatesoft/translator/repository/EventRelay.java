/*
 * Turns conversion lifecycle, change and status callbacks into event objects posted to one
 * EventSink. start or startWithChanges records the direction, and addEntry collects entries.
 * finish, fail or finishWithChanges then posts the collected entries and resets both the list and
 * the direction for the next run. Items passed to ignore are dropped from change groups whenever
 * groups are posted, and setPendingChanges stores groups that flushPending posts later.
 */
package org.tmatesoft.translator.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.convert.ChangeGroup;
import org.tmatesoft.translator.convert.ChangeListener;
import org.tmatesoft.translator.convert.ConversionDirection;
import org.tmatesoft.translator.convert.ConversionListener;
import org.tmatesoft.translator.convert.ConversionStatus;
import org.tmatesoft.translator.convert.IgnoredItem;
import org.tmatesoft.translator.convert.Message;
import org.tmatesoft.translator.convert.StatusListener;
import org.tmatesoft.translator.event.EventSink;
import org.tmatesoft.translator.event.FinishEvent;
import org.tmatesoft.translator.event.FinishWithChangesEvent;
import org.tmatesoft.translator.event.MessageEvent;
import org.tmatesoft.translator.event.PendingChangesEvent;
import org.tmatesoft.translator.event.RangeEvent;
import org.tmatesoft.translator.event.StartEvent;
import org.tmatesoft.translator.event.StartWithChangesEvent;
import org.tmatesoft.translator.event.StatusEvent;
import org.tmatesoft.translator.model.ChangeEntry;

public class EventRelay implements ConversionListener, ChangeListener, StatusListener {
  private final EventSink sink;

  /**
   * Null outside a run; reportRange then reports SVN_TO_GIT instead.
   */
  private ConversionDirection direction = null;
  /**
   * A fresh list is assigned after each post instead of clearing this one, so entries added later
   * never reach the list already handed to a posted event.
   */
  private List pending = new ArrayList();
  /**
   * Starts empty, so flushPending called before any setPendingChanges posts an empty change list.
   */
  private List changes = Collections.emptyList();
  /**
   * Only ever grows; membership uses the items' equals and hashCode.
   */
  private Set ignored = new HashSet();

  public EventRelay(EventSink sink) {
    this.sink = sink;
  }

  public void start(ConversionDirection direction) {
    this.direction = direction;
    sink.post(new StartEvent(direction));
  }

  public void finish(ConversionDirection direction) {
    sink.post(new FinishEvent(direction, pending));

    pending = new ArrayList();
    this.direction = null;
  }

  public void fail(ConversionDirection direction, Throwable exception) {
    // Posts the same event as finish, with the exception passed alongside it, so the pending
    // entries are still delivered on failure.
    sink.post(new FinishEvent(direction, pending), exception);

    pending = new ArrayList();
    this.direction = null;
  }

  public void startWithChanges(ConversionDirection direction, List changeGroups) {
    this.direction = direction;
    sink.post(new StartWithChangesEvent(direction, changeGroups));
  }

  public void finishWithChanges(ConversionDirection direction, List changeGroups) {
    sink.post(new FinishWithChangesEvent(direction,
        pending, withoutIgnored(changeGroups)));

    pending = new ArrayList();
    this.direction = null;
  }

  public void flushPending() {
    List filtered = withoutIgnored(this.changes);

    sink.post(new PendingChangesEvent(filtered));

    // Only the direction is reset; the stored change groups and the pending entries stay as they
    // are.
    direction = null;
  }

  /**
   * Flattens the groups into one list of their items, leaving out any ignored one: groups {a, b}
   * and {c} with b ignored give [a, c]. Each group item is cast to IgnoredItem, so any other
   * element type throws ClassCastException.
   */
  private List withoutIgnored(List changeGroups) {
    if (changeGroups.isEmpty()) return Collections.emptyList();

    List items = new ArrayList();

    for (Iterator it = changeGroups.iterator(); it.hasNext(); ) {
      ChangeGroup group = (ChangeGroup) it.next();

      for (Iterator kt = group.getItems().iterator(); kt.hasNext(); ) {
        IgnoredItem item = (IgnoredItem) kt.next();

        if (!ignored.contains(item)) {
          items.add(item);
        }
      }
    }

    return items;
  }

  private List filterIgnored(List changeItems) {
    if (changeItems.isEmpty()) return Collections.emptyList();

    List items = new ArrayList();

    for (Iterator it = changeItems.iterator(); it.hasNext(); ) {
      IgnoredItem item = (IgnoredItem) it.next();

      if (!ignored.contains(item)) {
        items.add(item);
      }
    }

    return items;
  }

  @Override
  public void setPendingChanges(List changeGroups) {
    this.changes = changeGroups;
  }

  @Override
  public void ignore(IgnoredItem item) {
    ignored.add(item);
  }

  @Override
  public void addEntry(ChangeEntry entry) {
    pending.add(entry);
  }

  @Override
  public void reportRange(long start, long end) {
    ConversionDirection currentDirection =
        this.direction == null ? ConversionDirection.SVN_TO_GIT : this.direction;

    sink.post(new RangeEvent(currentDirection, start, end));
  }

  @Override
  public void reportMessage(Message message) {
    sink.post(MessageEvent.of(message));
  }

  @Override
  public void reportStatus(ConversionStatus status) {
    sink.post(StatusEvent.of(status));
  }
}
