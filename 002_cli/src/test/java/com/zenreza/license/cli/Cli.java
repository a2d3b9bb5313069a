package com.zenreza.license.cli;

import com.zenreza.license.TestGrants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs {@code ImportTool} in a child JVM, as {@code java -cp license-cli.jar:<keys>} runs it. */
final class Cli {

    record Result(int exit, String out) {}

    private Cli() {}

    static Result run(Path workDir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + TestGrants.classpathDir(),
                ImportTool.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("license-cli did not finish: " + out);
        }
        return new Result(p.exitValue(), out);
    }

    /** Creates the schema at {@code url} and stores {@code jwt} in it, as {@code init} and {@code import} do, in this JVM. */
    static void initWithGrant(String url, String jwt) throws Exception {
        SchemaManager.createSchema(url, "sa", "");
        TestGrants.store(url, jwt);
    }

    /** An H2 file URL in PostgreSQL mode, as the tool's own H2 paths are opened. */
    static String h2Url(Path base) {
        return "jdbc:h2:file:" + base.toAbsolutePath() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
    }
}
