/*
 * Pins down when SyTaskQueue lets a pushed task replace a queued one, and how clear and reset
 * treat the queue and its running flag.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyTaskQueueTest {

    /**
     * Builds a task with a fixed name; only id, value and cover vary across the tests.
     */
    private static SyTask task(String id, String value, boolean cover) {
        SyTask t = new SyTask();
        t.setId(id);
        t.setName("t");
        t.setValue(value);
        t.setCover(cover);
        return t;
    }

    @Test
    public void coversOnlyAnEqualNonEmptyIdWithTheCoverFlag() {
        SyTaskQueue queue = new SyTaskQueue();
        // Only cover together with an equal, non-empty id replaces: "covered" takes the place of
        // "first", "appended" lacks cover and queues behind it, and cover on the empty id still
        // appends. So rpop yields four values in push order with "first" gone, then null.
        queue.push(task(null, "no id", false));
        queue.push(task("7", "first", false));
        queue.push(task("7", "covered", true));
        queue.push(task("7", "appended", false));
        queue.push(task("", "empty id", true));
        assertEquals("no id", queue.rpop());
        assertEquals("covered", queue.rpop());
        assertEquals("appended", queue.rpop());
        assertEquals("empty id", queue.rpop());
        assertNull(queue.rpop());
    }

    @Test
    public void clearPausesAndResetRuns() {
        SyTaskQueue queue = new SyTaskQueue();
        queue.startRunning();
        queue.push(task(null, "a", false));
        // clear empties the queue and stops running; reset starts running again but keeps the
        // queue empty, so "b", pushed before it, is gone too.
        queue.clear();
        assertFalse(queue.isRunning());
        assertNull(queue.rpop());
        queue.push(task(null, "b", false));
        queue.reset();
        assertTrue(queue.isRunning());
        assertNull(queue.rpop());
    }
}
