// Stand-in for the Paper server's launcher: java -jar stubs-1.0.0-server.jar [--no-vault] <server-folder> <plugin-jar-or-classes-dir>, then console words on standard input.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Main {
    private Main() {
    }

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        boolean vault = !args.remove("--no-vault");
        if (args.size() != 2) {
            System.err.println("Usage: java -jar stubs-1.0.0-server.jar [--no-vault] <server-folder> <plugin-jar-or-classes-dir>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args.get(0)), new File(args.get(1)), vault);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) server.run(line);
        server.stop();
        System.exit(0);
    }
}
