/*
 * Generates Dockerfiles for an Integration Server installation in one of two forms. A base file
 * copies the Java runtime, the shared install directories, one instance's server files and its
 * core packages. A package file layers further packages onto an existing image. main parses
 * arguments through Params and calls makeDockerFile_Base or makeDockerFile_Packages, which write
 * the file line by line through a PrintWriter over fileNm. When no package list is given, names
 * come from listing the instance's packages directory, which getPackagesDir locates.
 */
package com.zallador.is.docker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class DockerfileMaker {
    /**
     * Path of the Dockerfile to write; both generators open it, but only makeDockerFile_Base
     * rejects a null or empty value first.
     */
    String fileNm;

    public DockerfileMaker(String fileNm) {
        this.fileNm = fileNm;
    }

    /**
     * Passes a null base image, so the FROM line gets the default chosen in the five-argument
     * version.
     */
    public void makeDockerFile_Base(String instance, String[] packages, String[] ports, boolean useJDK) throws IOException {
        makeDockerFile_Base(null, instance, packages, ports, useJDK);
    }

    /**
     * Writes a complete base Dockerfile; instance, ports and fileNm must be non-empty, while
     * packages may be null or empty to select every core package.
     */
    public void makeDockerFile_Base(String baseImage, String instance, String[] packages, String[] ports, boolean useJDK) throws IOException {
        // Checked before the file is touched, so invalid arguments leave an existing Dockerfile
        // unchanged.
        if (instance == null || instance.isEmpty() || ports == null || ports.length == 0 || fileNm == null || fileNm.isEmpty())
            throw new IllegalArgumentException();

        // Example: useJDK false gives "jvm/jvm/jre/", so only the JRE is copied to
        // /sag/jvm/jvm/jre/ and JAVA_HOME points there; true copies the whole jvm/jvm/ tree.
        String javadir = useJDK ? "jvm/jvm/" : "jvm/jvm/jre/";

        File file = new File(fileNm);
        if (!file.exists()) file.createNewFile();

        // FileWriter without the append flag truncates an existing file, so earlier content is
        // replaced, not extended.
        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);
        // A null or empty base image falls back to centos:7.
        if (baseImage == null || baseImage.isEmpty()) baseImage = "centos:7";
        pw.println(String.format("FROM %s", baseImage));
        pw.println();
        pw.println("MAINTAINER Example Vendor");
        pw.println();
        pw.println(String.format("COPY ./%s /sag/%s", javadir, javadir));
        pw.println(String.format("ENV JAVA_HOME /sag/%s", javadir));
        pw.println();
        // The ENV line must come before the COPY and RUN lines below, because Docker substitutes
        // ${INSTANCE_NAME} in them from this value at build time.
        pw.println(String.format("ENV INSTANCE_NAME=%s", instance));
        pw.println();
        // Sources starting with ./ are resolved against the build context, so the build must run
        // from a directory holding install, common, WS-Stack, IntegrationServer and the other
        // directories named here.
        pw.println("COPY ./install/jars/ /sag/install/jars/");
        pw.println("COPY ./install/profile/ /sag/install/profile/");
        pw.println("COPY ./install/products/ /sag/install/products/");
        pw.println();
        pw.println("COPY ./Licenses/sagosch /sag/Licenses/sagosch");
        pw.println();
        pw.println("COPY ./common/bin/ /sag/common/bin/");
        pw.println("COPY ./common/conf/ /sag/common/conf/");
        pw.println("COPY ./common/lib/ /sag/common/lib/");
        pw.println("COPY ./common/runtime/ /sag/common/runtime/");
        pw.println();
        pw.println("COPY ./WS-Stack/ /sag/WS-Stack/");
        pw.println();
        pw.println("COPY ./IntegrationServer/bin/ /sag/IntegrationServer/bin/");
        pw.println("COPY ./IntegrationServer/lib/ /sag/IntegrationServer/lib/");
        pw.println("COPY ./IntegrationServer/updates/ /sag/IntegrationServer/updates/");
        pw.println();
        pw.println("COPY ./IntegrationServer/.tc.dev.log4j.properties /sag/IntegrationServer/.tc.dev.log4j.properties");
        pw.println();
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/web/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/web/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/updates/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/updates/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/replicate/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/replicate/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/lib/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/lib/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/bin/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/bin/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/db/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/db/");
        pw.println("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/config/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/config/");
        pw.println();

        // Only the first entry is compared with "all", case-insensitively: "all,WmRoot" still
        // selects every core package, while "WmRoot,all" copies a package literally named "all".
        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) packages = getAllCorePackages(instance);

        // Names are written as given, one COPY each, without checking that the package directory
        // exists.
        for (String pkg : packages)
            printBasePackageCopyStatement(pw, pkg);

        pw.println();
        pw.println("COPY ./IntegrationServer/instances/lib/ /sag/IntegrationServer/instances/lib/");
        pw.println("COPY ./IntegrationServer/instances/is_instance.xml /sag/IntegrationServer/instances/is_instance.xml");
        pw.println("COPY ./IntegrationServer/instances/is_instance.sh /sag/IntegrationServer/instances/is_instance.sh");
        pw.println("COPY ./profiles/IS_${INSTANCE_NAME}/configuration/custom_wrapper.conf /sag/IntegrationServer/instances/custom_wrapper.conf.template");
        pw.println();
        // These five writes form one RUN line: print keeps them together and only the final
        // println ends it, so all commands run in one shell. The ';' separators let each later
        // command run even if an earlier rm fails. updateDockerConfigFiles runs before
        // create-osgi-profile.
        pw.print("RUN rm /sag/IntegrationServer/instances/${INSTANCE_NAME}/config/repository4.cnf;");
        pw.print(" rm /sag/IntegrationServer/instances/${INSTANCE_NAME}/config/security/keystore/default_is_keystore_ks_config.xml;");
        pw.print(" rm /sag/IntegrationServer/instances/${INSTANCE_NAME}/config/security/keystore/default_is_truststore_ts_config.xml;");
        pw.print(" cd /sag/IntegrationServer/instances; ./is_instance.sh updateDockerConfigFiles -Dinstance.name=${INSTANCE_NAME};");
        pw.println(" cd /sag/IntegrationServer/instances; ./is_instance.sh create-osgi-profile -Dinstance.name=${INSTANCE_NAME}");
        pw.println();

        // Example: ports {"5555","9999"} gives "EXPOSE 5555" and "EXPOSE 9999"; values are written
        // as given and are not checked to be numbers.
        for (String port : ports)
            printExposeStatement(pw, port);

        // Closing flushes the buffered PrintWriter and the FileWriter under it; without it,
        // trailing lines may never reach the file.
        pw.close();
    }

    /**
     * Writes a Dockerfile that starts FROM an existing image and adds package directories. Unlike
     * the base variant, baseImage is required because there is no default, and any existing file
     * at fileNm is overwritten.
     */
    public void makeDockerFile_Packages(String baseImage, String instance, String[] packages) throws IOException {
        if (instance == null || instance.isEmpty() || baseImage == null || baseImage.isEmpty()) throw new IllegalArgumentException();

        File file = new File(fileNm);
        if (!file.exists()) file.createNewFile();

        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);
        pw.println(String.format("FROM %s", baseImage));
        pw.println();
        pw.println("MAINTAINER ExampleVendor");
        pw.println();
        pw.println(String.format("ENV INSTANCE_NAME=%s", instance));
        pw.println();

        // Same "all" rule as the base file, but it selects non-core packages; if the packages
        // directory is empty, no COPY lines are written.
        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) packages = getAllNonCorePackages(instance);

        // Each source here is ./<package>/ at the root of the build context, not the instance's
        // packages directory used by the base file, so that context must hold the package
        // directories directly.
        for (String pkg : packages)
            printPackageCopyStatement(pw, instance, pkg);

        pw.println();
        pw.println(String.format("CMD cd /sag/profiles/IS_%s/bin && ./console.sh", instance));
        pw.close();
    }

    /**
     * Callers choose the stream: standard output for help, standard error after a failure.
     */
    public static void showUsage(PrintStream ps) {
        ps.println();
        ps.println("USAGE: java com.zallador.is.docker.DockerfileMaker COMMAND OPTIONS");
        ps.println();
        ps.println("COMMAND:");
        ps.println("  base                Generate a base Integration Server Dockerfile.");
        ps.println("  package             Generate a package Integration Server Dockerfile.");
        ps.println("  help                Display this usage message.");
        ps.println();
        ps.println("OPTIONS:");
        ps.println("  -i    (--instance)  name of Integration Server instance");
        ps.println("  -f    (--file)      name of the Dockerfile to create");
        ps.println("  -pkg  (--packages)  all|comma separated list of Integration Server packages;");
        ps.println("                      With the base command, \"all\" (the default) includes all");
        ps.println("                      core packages (Default and Wm*)");
        ps.println("                      With the package command, \"all\" (the default) includes all");
        ps.println("                      non-core packages (every package except Default and Wm*)");
        ps.println("  -p    (--ports)     comma separated list of ports to expose");
        ps.println("  -jdk                true|false; true to use the full JDK");
        ps.println("                      false (the default) to use the JRE");
        ps.println("  -m    (--from)      base image to use in the generated Dockerfile's FROM command");
        ps.println();
        ps.println("-i, -f and -p are required with the base command.");
        ps.println("-pkg and -jdk are optional with the base command.");
        ps.println();
        ps.println("-i, -f, -m are required with the package command.");
        ps.println("-pkg is optional with the package command.");
        ps.println("-p and -jdk are ignored if used with the package command.");
        ps.println();
        ps.println("Invalid options will be ignored. Missing required options will display this usage message.");
        ps.println();
        ps.println("EXAMPLES:");
        ps.println("Line breaks have been added to the following examples for clarity.");
        ps.println();
        ps.println("java com.zallador.is.docker.DockerfileMaker base ");
        ps.println("  -i default ");
        ps.println("  -f Dockerfile_Base1");
        ps.println("  -p 5555,9999");
        ps.println("  -jdk true");
        ps.println("Creates a Dockerfile that can be used to generate an Integration Server Docker image for the default "
                + "instance. It includes all core packages, exposes ports 5555 and 9999 and uses the full JDK. The "
                + "generated Dockerfile is saved as Dockerfile_Base1 in the current directory.");
        ps.println();
        ps.println("java com.zallador.is.docker.DockerfileMaker base ");
        ps.println("  -i inst1 ");
        ps.println("  -f /usr/joe/Dockerfile_Base2 ");
        ps.println("  -pkg WmPublic,WmRoot,WmCloud");
        ps.println("  -p 5566,5567,5568");
        ps.println("Creates a Dockerfile that can be used to generate an Integration Server Docker image for the inst1 "
                + "instance. It includes a subset of the core packages, exposes ports 5566, 5567 and 5568 and uses the "
                + "JRE. The generated Dockerfile is saved as Dockerfile_Base2 in the /usr/joe directory.");
        ps.println();
        ps.println("java com.zallador.is.docker.DockerfileMaker package ");
        ps.println("  -i Prod02 ");
        ps.println("  -m my_IS_image ");
        ps.println("  -f ../Dockerfile_Pkg1");
        ps.println("Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image "
                + "for the Prod02 instance. It includes everything in my_IS_image, plus all non-core packages. The "
                + "generated Dockerfileis saved as Dockerfile_Pkg1 in the parent of the current directory.");
        ps.println();
        ps.println("java com.zallador.is.docker.DockerfileMaker package ");
        ps.println("  -i Prod03 ");
        ps.println("  -m my_IS_image ");
        ps.println("  -f ../Dockerfile_Pkg2");
        ps.println("  -pkg Purchasing,Warehouse");
        ps.println("Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image "
                + "for the Prod03 instance. It includes everything in my_IS_image, plus the Purchasing and Warehouse "
                + "packages. The generated Dockerfile is saved as Dockerfile_Pkg2 in the parent of the current directory.");
    }

    /**
     * Returns "Default" followed by every directory whose name starts with the case-sensitive
     * prefix "Wm". Example: entries WmRoot, Purchasing, WmPublic and notes.txt yield Default,
     * WmRoot, WmPublic, in the order File.list returns them. Default is included even when no such
     * directory exists. An empty listing, or null from File.list when the directory cannot be
     * read, throws IllegalStateException.
     */
    private String[] getAllCorePackages(String instance) throws IOException {
        File pkgsDir = getPackagesDir(instance);

        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add("Default");
        String[] children = pkgsDir.list();

        if (children == null || children.length == 0)
            throw new IllegalStateException("No packages found under " + pkgsDir.getCanonicalPath());

        for (int i = 0; i < children.length; i++) {
            String child = children[i];
            if (child.startsWith("Wm") && (new File(pkgsDir, child)).isDirectory()) {
                pkgs.add(child);
            }
        }
        return pkgs.toArray(new String[pkgs.size()]);
    }

    /**
     * Complement of getAllCorePackages: directories not starting with "Wm" and not named Default.
     * For the same example entries only Purchasing is returned. An empty or unreadable directory
     * yields an empty array instead of an exception.
     */
    private String[] getAllNonCorePackages(String instance) throws IOException {
        File pkgsDir = getPackagesDir(instance);

        ArrayList<String> pkgs = new ArrayList<>();
        String[] children = pkgsDir.list();

        if (children == null || children.length <= 0) return pkgs.toArray(new String[0]);

        for (int i = 0; i < children.length; i++) {
            String child = children[i];
            if (!child.startsWith("Wm") && !child.equals("Default") && (new File(pkgsDir, child)).isDirectory()) {
                pkgs.add(child);
            }
        }
        return pkgs.toArray(new String[pkgs.size()]);
    }

    /**
     * Resolution order, first match wins: a non-blank packages.dir system property; an
     * IntegrationServer directory under the working directory; working directory IntegrationServer
     * containing docker; working directory docker inside IntegrationServer; working directory
     * worker inside staging. Example: running from .../IntegrationServer/docker with instance
     * "default" gives ../instances/default/packages. Relative paths resolve against the working
     * directory.
     */
    private File getPackagesDir(String instance) {
        File pkgsDir = null;
        File current = new File(System.getProperty("user.dir"));
        File serverRoot = new File(current, "IntegrationServer");
        String sysPkgsDir = System.getProperty("packages.dir");
        if (sysPkgsDir != null && sysPkgsDir.trim().length() > 0)
            pkgsDir = new File(sysPkgsDir);
        else if (serverRoot.exists() && serverRoot.isDirectory())
            pkgsDir = new File(String.format("./IntegrationServer/instances/%s/packages", instance));
        else if ("IntegrationServer".equals(current.getName()) && (new File(current, "docker")).exists())
            pkgsDir = new File(String.format("./instances/%s/packages", instance));
        else if ("docker".equals(current.getName()) && "IntegrationServer".equals(current.getParentFile().getName()))
            pkgsDir = new File(String.format("../instances/%s/packages", instance));
        else if ("worker".equals(current.getName()) && "staging".equals(current.getParentFile().getName()))
            pkgsDir = new File(String.format("../../../staging/installs/IntegrationServer/instances/%s/packages", instance));
        else
            throw new IllegalStateException("If the -pkg option is omitted, DockerfileMaker must be run from the "
                    + "<INSTALL_ROOT>/IntegrationServer directory or the <INSTALL_ROOT>/IntegrationServer/docker "
                    + "directory.");

        // These checks also apply to a packages.dir value, so a mistyped property fails here and
        // the message shows its absolute path.
        if (!pkgsDir.exists())
            throw new IllegalStateException("The " + pkgsDir.getAbsolutePath() + " does not exist. Cannot find packages.");
        if (!pkgsDir.isDirectory())
            throw new IllegalStateException(pkgsDir.getAbsolutePath() + " is not a directory. Cannot find packages.");
        return pkgsDir;
    }

    private void printBasePackageCopyStatement(PrintWriter pw, String pkg) {
        pw.println(String.format("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/packages/%s/ "
                + "/sag/IntegrationServer/instances/${INSTANCE_NAME}/packages/%s/", pkg, pkg));
    }

    private void printPackageCopyStatement(PrintWriter pw, String instance, String pkg) {
        pw.println(String.format("COPY ./%s/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/" + "packages/%s/",
                pkg, pkg));
    }

    private void printExposeStatement(PrintWriter pw, String port) {
        pw.println(String.format("EXPOSE %s", port));
    }

    /**
     * Params may print usage and exit the JVM on its own. An unrecognised command leaves cmd null
     * and reaches the final else branch. An IOException from writing is not caught and leaves main
     * as an exception.
     */
    public static void main(String[] args) throws IOException {
        Params params = new Params(args);

        DockerfileMaker fileMaker = new DockerfileMaker(params.filename);
        if (params.cmd == Params.Command.BASE) {
            try {
                fileMaker.makeDockerFile_Base(params.baseImage, params.instance, params.packages, params.ports, params.useJDK);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }
        } else if (params.cmd == Params.Command.PKG) {
            try {
                fileMaker.makeDockerFile_Packages(params.baseImage, params.instance, params.packages);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }
        } else if (params.cmd == Params.Command.HELP) {
            showUsage(System.out);
        } else {
            showUsage(System.err);
        }
    }
}
