// Stand-in for RootShell (com.stericson.RootShell.execution.Command), not served by the registry.
package com.stericson.RootShell.execution;

public class Command {

    final int id;
    final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandCompleted(int id, int exitCode) {
    }

    public String getCommand() {
        return String.join("\n", command);
    }
}
