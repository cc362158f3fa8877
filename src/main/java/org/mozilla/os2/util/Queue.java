/*
 * A synchronized singly linked FIFO that keeps head, tail and a count in step. Appending a whole
 * queue splices in that queue's links rather than copies, so both queues then share nodes.
 */
package org.mozilla.os2.util;

import java.io.Serializable;

public class Queue implements Serializable {

  private Link head = null;
  private Link tail = null;
  private int cLinks = 0;

  public synchronized int size() {
    return cLinks;
  }

  public synchronized void enqueue(Object value) {

    if (null != head) {
      tail.next = new Link(value);
      tail = tail.next;
    }
    else {
      head = new Link(value);
      tail = head;
    }
    cLinks ++;
  }

  public synchronized void enqueue(Queue queue) {

    if (null != queue.head) {
      if (null == head) {
        head = queue.head;
        tail = queue.tail;
        cLinks = queue.cLinks;
      }
      else {
        tail.next = queue.head;
        tail = queue.tail;
        cLinks += queue.cLinks;
      }
    }
  }

  public synchronized Object dequeue() {

    Object value = null;

    if (null == head) {
      value = null;
    }
    else {
      value = head.data;
      // When the last link leaves, head becomes null while tail keeps the old link; enqueue tests
      // head, so it still starts a new list correctly.
      head = head.next;
      cLinks --;
    }
    return value;
  }

  public synchronized void flush() {
    // Drops all links at once.
    head = tail = null;
    cLinks = 0;
  }

  private static class Link implements Serializable {
    Link next;
    Object data;

    Link(Object value) {
      data = value;
      next = null;
    }
  }

}
