/*
 * Feeds a CommandSet a series of (cmd, version) pairs and checks which pairs it keeps as host
 * commands, printed as "cmd@version" in order. It also checks how many pairs it keeps as global
 * commands.
 */
package app.httpdns.gslb;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CommandSetTest {
    private static List<String> run(CommandSet set, int[][] commands) {
        for (int[] c : commands) {
            set.addCommand(new CommandInfo(c[0], c[1], Collections.emptyList()));
        }
        return set.getHostCommands().stream().map(c -> c.getCmd() + "@" + c.getVersion()).collect(Collectors.toList());
    }

    @Test
    public void onlyNewerVersionsAreTakenAndHostAndGlobalCountApart() {
        CommandSet set = new CommandSet(5, 7, "h", true);
        // Built with 5 and 7, the set keeps only 3@6 and 4@8 out of these six pairs as host
        // commands, and it keeps a single global command with version 8. The pair at version 5,
        // which equals the first constructor argument, is not taken.
        assertEquals(List.of("3@6", "4@8"), run(set, new int[][]{{1, 5}, {3, 6}, {5, 7}, {4, 8}, {3, 8}, {5, 8}}));
        assertEquals(1, set.getGlobalCommands().size());
        assertEquals(8, set.getGlobalCommands().get(0).getVersion());
    }

    @Test
    public void forceLocalDropsEarlierAndLaterHostCommandsUntilResume() {
        assertEquals(List.of("2@2", "6@4", "3@5"),
                run(new CommandSet(0, 0, "h", true), new int[][]{{1, 1}, {2, 2}, {3, 3}, {6, 4}, {3, 5}}));
        // With the fourth constructor argument false, 4@1 is dropped and 6@2 is kept.
        assertEquals(List.of("6@2"), run(new CommandSet(0, 0, "h", false), new int[][]{{4, 1}, {6, 2}}));
    }
}
