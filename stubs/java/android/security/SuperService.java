/*
 * Stand-in for the device's privileged process launcher. It starts the named command as a process
 * found on PATH, writes bytes to its standard input and, on wait, closes that input and waits for
 * the exit code. Handles are small integers that name the started processes.
 */
package android.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SuperService {
    private static final int FAIL = 255;

    private static SuperService sInstance;

    private final Map<Integer, Process> mProcesses = new HashMap<Integer, Process>();

    private int mNextHandle = 1;

    public static synchronized SuperService getInstance() {
        if (sInstance == null) {
            sInstance = new SuperService();
        }
        return sInstance;
    }

    /** Returns the handle of the started process, or -1 when it cannot be started. */
    public synchronized int exec(String command) {
        try {
            Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            mProcesses.put(mNextHandle, process);
            return mNextHandle++;
        } catch (IOException e) {
            return -1;
        }
    }

    public void writeInput(int handle, byte[] bytes, int length) throws IOException {
        process(handle).getOutputStream().write(bytes, 0, length);
    }

    /** Waits up to timeout milliseconds; a process still running then is killed and FAIL returned. */
    public int wait(int handle, int timeout) throws IOException, InterruptedException {
        Process process = process(handle);
        synchronized (this) {
            mProcesses.remove(handle);
        }
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // the process ended without reading all of its input; its exit code still tells
        }
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            return FAIL;
        }
        return process.exitValue();
    }

    private synchronized Process process(int handle) throws IOException {
        Process process = mProcesses.get(handle);
        if (process == null) {
            throw new IOException("no process for handle " + handle);
        }
        return process;
    }
}
