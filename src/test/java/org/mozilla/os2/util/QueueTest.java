/*
 * Tests Queue: FIFO order, null from an empty queue, enqueueing a whole Queue to append its items,
 * and flush. Also tests that SQueue.dequeue blocks until another thread adds an item.
 */
package org.mozilla.os2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class QueueTest {
    @Test
    void queueKeepsOrderTakesWholeQueuesAndFlushes() {
        Queue queue = new Queue();
        queue.enqueue("a");
        assertEquals("a", queue.dequeue());
        // Queue does not wait: an empty queue gives null.
        assertNull(queue.dequeue());
        queue.enqueue("b");
        Queue more = new Queue();
        more.enqueue("c");
        more.enqueue("d");
        queue.enqueue(more);
        queue.enqueue("e");
        // Enqueueing more appends its two items, so the count is b, c, d, e = 4.
        assertEquals(4, queue.size());
        assertEquals("b", queue.dequeue());
        assertEquals("c", queue.dequeue());
        assertEquals("d", queue.dequeue());
        assertEquals("e", queue.dequeue());

        Queue empty = new Queue();
        empty.enqueue(queue);
        // Enqueueing an empty queue adds nothing.
        assertEquals(0, empty.size());
        queue.enqueue("f");
        empty.enqueue(queue);
        assertEquals("f", empty.dequeue());
        empty.enqueue("g");
        empty.flush();
        assertEquals(0, empty.size());
        assertNull(empty.dequeue());
    }

    @Test
    void squeueDequeueWaitsForAnItem() throws Exception {
        SQueue queue = new SQueue();
        Thread producer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            queue.enqueue("late");
        });
        producer.start();
        // Returns only once the producer enqueues, after about 200 ms; a dequeue that did not wait
        // would not see "late".
        assertEquals("late", queue.dequeue());
    }
}
