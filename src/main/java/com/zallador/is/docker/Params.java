/*
 * Parses command-line arguments for DockerfileMaker. The first argument picks the command, and the
 * rest are option/value pairs stored in package-private fields that main reads. For help or an
 * unrecognised command, usage is printed and options are not parsed, leaving cmd HELP or null.
 */
package com.zallador.is.docker;

public class Params {
    Command cmd;
    String instance;
    String[] packages;
    String filename;
    String[] ports;

    enum Command {
        BASE, PKG, HELP
    }

    boolean useJDK = false;
    String baseImage;

    public Params(String[] args) {
        // With fewer than two arguments no option can follow the command, so usage goes to
        // standard output and the JVM exits with status 1; a lone "help" ends here.
        if (args.length < 2) {
            DockerfileMaker.showUsage(System.out);
            System.exit(1);
        }
        if (args[0].equalsIgnoreCase("base"))
            cmd = Command.BASE;
        else if (args[0].equalsIgnoreCase("pkg") || args[0].equalsIgnoreCase("package"))
            cmd = Command.PKG;
        else if (args[0].equalsIgnoreCase("help")) {
            cmd = Command.HELP;
            DockerfileMaker.showUsage(System.out);
            return;
        } else {
            DockerfileMaker.showUsage(System.err);
            return;
        }

        parseOptions(args);
    }

    void parseOptions(String[] args) {
        // Each recognised option takes the next argument through ++i. Option names are
        // case-sensitive, unknown tokens are skipped, and a repeated option keeps its last value.
        // Example: "-p 5555,9999" gives {"5555","9999"}, while a trailing "-i" with no value
        // leaves instance null.
        for (int i = 1; i < args.length; i++)

            if ("-i".equals(args[i]) || "--instance".equals(args[i])) {
                if (i < args.length - 1)
                    instance = args[++i];
            } else if ("-pkg".equals(args[i]) || "--packages".equals(args[i])) {
                if (i < args.length - 1)
                    packages = args[++i].split(",");
            } else if ("-f".equals(args[i]) || "--file".equals(args[i])) {
                if (i < args.length - 1)
                    filename = args[++i];
            } else if ("-p".equals(args[i]) || "--ports".equals(args[i])) {
                if (i < args.length - 1)
                    ports = args[++i].split(",");
            } else if ("-m".equals(args[i]) || "--from".equals(args[i])) {
                if (i < args.length - 1)
                    baseImage = args[++i];
            } else if ("-jdk".equals(args[i])) {
                // Any value other than "true", in any letter case, sets false.
                if (i < args.length - 1)
                    useJDK = args[++i].equalsIgnoreCase("true");
            }
    }
}
