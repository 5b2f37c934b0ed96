/*
 * Runs external processes through ISCSystem and checks the exit value, separately captured
 * standard output and error, and the killing of a process that runs past its timeout.
 */
package com.belvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ISCSystemTest {

    @Test
    public void runsACommandAndGivesItsExitValueAndOutput() throws Exception {
        // The command text uses ; and >&2, which only a shell understands, so the single-string
        // form has to pass through one.
        ISCSystem system = ISCSystem.execute("echo out; echo err >&2; exit 3").waitFor();
        assertEquals(3, system.exitValue());
        assertEquals("out\n", system.getStdout());
        assertEquals("err\n", system.getStderr());
    }

    @Test
    public void endsAProcessThatOutlivesItsTimeout() throws Exception {
        ISCSystem system = ISCSystem.execute(new String[] {"sleep", "30"}, 300);
        try {
            system.waitFor();
            fail("no timeout");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Timed out (300ms) and killed process"));
        }
        assertTrue(system.getProcess().waitFor(5, TimeUnit.SECONDS));
    }
}
