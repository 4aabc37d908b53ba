// Stand-in for RootShell (com.stericson.RootShell.execution.Shell), not served by the registry:
// each added command runs as "<shell> -c <command>" on its own thread.
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

    private final String path;

    public Shell(String path) {
        this.path = path;
    }

    /**
     * Added commands can overlap and finish out of order here, where the library's single shell
     * runs them in turn.
     */
    public Command add(final Command command) throws IOException {
        final Process process = new ProcessBuilder(path, "-c", command.getCommand()).redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    command.commandOutput(command.id, line);
                }
                command.commandCompleted(command.id, process.waitFor());
            } catch (IOException | InterruptedException e) {
                command.commandCompleted(command.id, -1);
            }
        }).start();
        return command;
    }
}
