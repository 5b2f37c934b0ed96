/*
 * Runs an external program as an operating system process and collects its exit code and output.
 * The static execute overloads each build a new instance and call run, which only starts the
 * process with Runtime.exec; text commands are handed to sh -c. The caller must then call waitFor.
 * It drains stdout and stderr on two reader threads, waits for the process to exit (optionally
 * bounded by a timeout), and stores exitValue, stdout and stderr in fields that the getters
 * return. Before waitFor those getters return 256 and null.
 */
package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;

public class ISCSystem extends Base {

    /**
     * No timeout is the default
     */
    public static final int NO_TIMEOUT = 0;

    private final static int POLL_DELAY = 50;

    private static Logger log = new Logger(ISCSystem.class.getName());

    public static ISCSystem execute(IExecutable executable)
        throws Exception {
        // The IExecutable overloads only unwrap getCommand() and forward it, with the remaining
        // arguments, to the matching command overload.
        return execute(executable.getCommand(), ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(IExecutable executable, String[] envp)
        throws Exception {
        return execute(executable.getCommand(), envp, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(IExecutable executable, String[] envp,
        File dir)
        throws Exception {
        return execute(executable.getCommand(), envp, dir, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(IExecutable executable, int timeout)
        throws Exception {
        return execute(executable.getCommand(), timeout);
    }

    public static ISCSystem execute(IExecutable executable, String[] envp,
        int timeout)
        throws Exception {
        return execute(executable.getCommand(), envp, timeout);
    }

    public static ISCSystem execute(IExecutable executable, String[] envp,
        File dir, int timeout)
        throws Exception {
        return execute(executable.getCommand(), envp, dir, timeout);
    }

    public static ISCSystem execute(String command)
        throws Exception {
        return execute(command, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String command, String[] envp)
        throws Exception {
        return execute(command, envp, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String command, String[] envp, File dir)
        throws Exception {
        return execute(command, envp, dir, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String command, int timeout)
        throws Exception {
        // Returns as soon as the process has started; the exit code and output exist only after
        // the caller calls waitFor on the result.
        return new ISCSystem().run(command, timeout);
    }

    public static ISCSystem execute(String command, String[] envp, int timeout)
        throws Exception {
        return new ISCSystem().run(command, envp, timeout);
    }

    public static ISCSystem execute(String command, String[] envp, File dir,
        int timeout)
        throws Exception {
        return new ISCSystem().run(command, envp, dir, timeout);
    }

    public static ISCSystem execute(String[] command)
        throws Exception {
        return execute(command, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String[] command, String[] envp)
        throws Exception {
        return execute(command, envp, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String[] command, String[] envp, File dir)
        throws Exception {
        return execute(command, envp, dir, ISCSystem.NO_TIMEOUT);
    }

    public static ISCSystem execute(String[] command, int timeout)
        throws Exception {
        return new ISCSystem().run(command, timeout);
    }

    public static ISCSystem execute(String[] command, String[] envp,
        int timeout)
        throws Exception {
        return new ISCSystem().run(command, envp, timeout);
    }

    public static ISCSystem execute(String[] command, String[] envp, File dir,
        int timeout)
        throws Exception {
        return new ISCSystem().run(command, envp, dir, timeout);
    }

    /**
     * Stays 256 until p.waitFor() returns, so after a timeout or before waitFor, exitValue() still
     * reports 256.
     */
    int exitValue = 256;
    Process p;
    String command, stdout, stderr;
    int timeout;

    public ISCSystem() {

    }

    public ISCSystem run(String command, int timeout)
        throws Exception {
        // A null envp and a null dir make Runtime.exec use the current process's environment and
        // working directory.
        return run(command, null, timeout);
    }

    public ISCSystem run(String command, String[] envp, int timeout)
        throws Exception {
        return run(command, envp, null, timeout);
    }

    public ISCSystem run(String command, String[] envp, File dir, int timeout)
        throws Exception {
        // Wrapping the text in sh -c lets the shell handle pipes, quoting and redirects; for
        // example "ls | wc -l" becomes ["sh", "-c", "ls | wc -l"].
        return run(new String[]{"sh", "-c", command}, envp, dir, timeout);
    }

    public ISCSystem run(String[] command, int timeout)
        throws Exception {
        return run(command, null, timeout);
    }

    public ISCSystem run(String[] command, String[] envp, int timeout)
        throws Exception {
        return run(command, envp, null, timeout);
    }

    public ISCSystem run(String[] command, String[] envp, File dir,
        int timeout)
        throws Exception {
        // The timeout is only remembered here; it takes effect in waitFor.
        this.timeout = timeout;
        log.debug(
            "executing command (" + (timeout == ISCSystem.NO_TIMEOUT ? "no" : (timeout + "ms")) + " timeout): " + Arrays
                .asList(command).toString());
        // Kept in Arrays.toString form, such as "[sh, -c, ls]", for the log and error messages.
        this.command = Arrays.toString(command);
        // If the program cannot be started, exec throws an IOException, which propagates to the
        // caller and leaves p unset.
        p = Runtime.getRuntime().exec(command, envp, dir);
        return this;
    }

    public ISCSystem waitFor()
        throws Exception {

        p.getInputStream();
        p.getErrorStream();
        ThreadTimer tt = null;
        ProcessStreamReader stdoutThread = null, stderrThread = null;
        try {
            // NO_TIMEOUT (0) means the wait below is unbounded.
            if (timeout != ISCSystem.NO_TIMEOUT) {
                // interrupts this thread when the timeout expires
                tt = new ThreadTimer(Thread.currentThread(), timeout);
                tt.start();
            }

            // Both streams are read concurrently so the child cannot block on a full pipe buffer
            // while this thread waits for it to exit.
            stdoutThread = new ProcessStreamReader(p.getInputStream(), "STDOUT");
            stderrThread = new ProcessStreamReader(p.getErrorStream(), "STDERR");

            stdoutThread.start();
            stderrThread.start();

            // An interrupt from the timer ends this wait with an InterruptedException.
            exitValue = p.waitFor();

            if (tt != null) {
                // Clearing tt marks the timeout as passed, so an interrupt caught below can only
                // come from outputTimer.
                tt.cancelInterrupt();
                tt = null;
            }

            // give the reader threads a short time to finish; the timer interrupts the joins otherwise
            ThreadTimer outputTimer = new ThreadTimer(Thread.currentThread(), 250);
            outputTimer.start();

            stdoutThread.join();
            stderrThread.join();
            outputTimer.cancelInterrupt();
        } catch (InterruptedException e) {

            // A non-null tt means the interrupt arrived while waiting for the process itself,
            // which is the timeout case.
            if (tt != null) {
                // The finally block still stores any partial output before this exception reaches
                // the caller.
                p.destroy();
                throw new Exception(
                    "Timed out (" + timeout + "ms) and killed process while executing command: " + command);
            } else {
                // the process has exited but its output streams were not closed in time
                p.destroy();
                log.warn("Process failed to properly close one of its output streams after exiting.  This can happen if "
                    + "it spawned a background process that writes to the parent process output stream(s).  In order to not leak memory, the parent process"
                    + " will be terminated which will cause the child to have at least one of its output streams closed which may or may not adversely affect its execution."
                    + " Command that caused this error: " + command);
            }

        } finally {
            //make sure to cancel the ThreadTimer
            if (tt != null) {
                // This repeats the cancel for paths that leave the try with tt still set, so a
                // stale timer cannot interrupt the caller later.
                tt.cancelInterrupt();
            }

            // Takes whatever the readers have gathered so far, which is partial if they were cut
            // off by the 250 ms timer.
            stdout = stdoutThread.getString();
            stderr = stderrThread.getString();

        }
        return this;
    }

    public int exitValue() {
        return exitValue;
    }

    public Process getProcess() {
        return p;
    }

    private PrintStream processStdin;

    public PrintStream getProcessStdin() {
        // Created lazily on first use, with autoflush on, so each println reaches the child at
        // once; call it only after run has set p.
        if (processStdin == null) {
            processStdin = new PrintStream(p.getOutputStream(), true);
        }

        return processStdin;
    }

    public String getStdout()
        throws Exception {
        // Null until waitFor has run.
        return stdout;
    }

    public String getStderr()
        throws Exception {
        return stderr;
    }

    public String getFormattedErrorString()
        throws Exception {
        // Combines the command, exit code and both outputs into one text for error reports.
        return "\ncommand: " + command
            + "\nexited with error code: " + exitValue()
            + "\nSTDOUT:\n-------------" + getStdout()
            + "\nSTDERR:\n-------------" + getStderr();
    }

    // Thread that collects the contents of a process output stream
    private static class ProcessStreamReader extends Thread {
        /**
         * Accumulates everything read from the stream; getString reads this buffer.
         */
        StringWriter sw = new StringWriter();
        String name;
        InputStream is;

        public ProcessStreamReader(InputStream is, String name) {
            this.is = is;
            this.name = name;
        }

        @Override
        public void run() {
            try {
                // Copies until end of stream with the platform default charset, so the thread ends
                // only when every writer has closed the pipe.
                IOUtil.copyCharacterStreams(new InputStreamReader(is), sw);
            } catch (IOException ioe) {
                // Read failures are only logged, and the text read before the failure is kept.
                log.debug("Failure to read stream: " + name, ioe);
            }
            log.debug("Thread reader done for stream: " + name);
        }

        public String getString() {
            return sw.toString();
        }
    }
}
