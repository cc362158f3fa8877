/*
 * A blocking queue: dequeue waits while the queue is empty, and each enqueue wakes one waiter.
 * Interrupts are swallowed and the wait resumes.
 */
package org.mozilla.os2.util;

public class SQueue extends Queue {
  public synchronized void enqueue(Object value) {
    super.enqueue(value);
    notify();
  }

  public synchronized Object dequeue() {
    while (0 == size()) {
      try {
        wait();
      }
      catch (InterruptedException e) {
      }
    }
    return super.dequeue();
  }
}
