// Stand-in for the load-testing host: runs one virtual user of script for a number of iterations.
import java.nio.file.Path;
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.http.api.HTTPService;

public class ScriptHost {

    // Arguments: the number of iterations, then the folder that holds the databanks.
    public static void main(String[] args) throws Exception {
        script user = new script();
        user.databankFolder = Path.of(args[1]);
        user.http = new HTTPService(user.variables);
        user.adfload = new AdfLoadService();
        user.initialize();
        for (int i = 1; i <= Integer.parseInt(args[0]); i++) {
            System.out.println("Iteration " + i);
            try {
                user.run();
            } catch (Exception e) {
                System.out.println("Iteration " + i + " failed: " + e.getMessage());
            }
        }
        user.finish();
    }
}
