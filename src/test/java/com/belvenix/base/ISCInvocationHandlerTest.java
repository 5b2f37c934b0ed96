/*
 * Checks that a proxy from ISCInvocationHandler.wrap passes calls through to its target and
 * rethrows the target's own exception objects, both the declared IOException and an unchecked
 * exception, unwrapped.
 */
package com.belvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ISCInvocationHandlerTest {

    public interface Counter {
        int add(int n) throws IOException;
    }

    /**
     * Keeps a running total and records every exception it throws, so the test can compare the
     * caught one by identity.
     */
    static class Target implements Counter {
        int total;
        Exception thrown;

        public int add(int n) throws IOException {
            if (n < 0) throw (IOException) (thrown = new IOException("negative"));
            if (n == 0) throw (IllegalStateException) (thrown = new IllegalStateException("zero"));
            // Answers the new total: adding 2 and then 3 gives 2 and then 5.
            return total += n;
        }
    }

    @Test
    public void proxyPassesCallsToTheTargetAndThrowsItsOwnExceptions() throws Exception {
        Target target = new Target();
        Counter proxy = (Counter) new ISCInvocationHandler().wrap(target);
        assertEquals(2, proxy.add(2));
        assertEquals(5, proxy.add(3));
        assertEquals(5, target.total);
        for (int n : new int[] {-1, 0}) {
            try {
                proxy.add(n);
                fail("no exception");
            } catch (Exception e) {
                // assertSame requires the very instance the target threw, not a wrapper around it.
                assertSame(target.thrown, e);
            }
        }
    }
}
