// Stand-in for the load-testing host's scripting API.
package oracle.oats.scripting.modules.basic.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IteratingVUserScript {

    // Set by the host before the first iteration; the variables are this virtual user's alone.
    public final Map<String, String> variables = new HashMap<>();
    public Path databankFolder;
    private final Map<String, Databank> databanks = new HashMap<>();
    private String step;
    private long stepStart;

    public abstract void initialize() throws Exception;

    public abstract void run() throws Exception;

    public abstract void finish() throws Exception;

    public Databank getDatabank(String alias) throws Exception {
        if (!databanks.containsKey(alias)) {
            databanks.put(alias, new Databank(alias));
        }
        return databanks.get(alias);
    }

    public void beginStep(String name, int thinkTime) throws InterruptedException {
        Thread.sleep(thinkTime);
        System.out.println(name);
        step = name;
        stepStart = System.currentTimeMillis();
    }

    public void endStep() {
        // Only prints the elapsed time, and this stub records no step timing in any result.
        System.out.println(step + " took " + (System.currentTimeMillis() - stepStart) + " ms");
    }

    public class Databank {
        private final String alias;
        private final List<String> lines;
        private int row;

        Databank(String alias) throws IOException {
            this.alias = alias;
            lines = Files.readAllLines(databankFolder.resolve(alias + ".csv"));
        }

        public void getNextDatabankRecord() {
            row = row % (lines.size() - 1) + 1;
            String[] columns = lines.get(0).split(","), values = lines.get(row).split(",", -1);
            for (int i = 0; i < columns.length; i++) {
                variables.put("db." + alias + "." + columns[i], values[i]);
            }
        }
    }
}
