/*
 * Prepares compiled classes and resources for the Robolectric tests. Each AAR listed in
 * target/aars.txt may first be rewritten by Jetifier, then is unpacked under target/aar, and its
 * jars are merged into target/classes, or into target/test-classes for androidx test AARs. Every
 * other AAR also adds its res folder, assets and manifest package to lists that feed one aapt run.
 * After aapt writes the R sources and resources.ap_, main writes Robolectric's config file and
 * compiles a JNI library with gcc, and any failing step throws and stops the build.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by maven-antrun-plugin: jetifies the two support-library AARs, unpacks every AAR
 * (classes into target/classes, Robolectric's own test AARs into target/test-classes), makes R and
 * resources.ap_ with aapt, writes Robolectric's test_config.properties and builds the engine
 * stand-in with gcc. Arguments: the project folder and java.home.
 */
public class Prepare {

    /**
     * Passed to aapt with -I so references to framework resources resolve; the file must exist on
     * the build machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);

        List<String> res = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // The paths are joined by the platform path separator, and trim drops the trailing newline
        // from the last one.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            File file = new File(aar);
            // replace drops every ".aar" in the name, not just the suffix: "core-1.0.aar" becomes
            // the folder core-1.0.
            String name = file.getName().replace(".aar", "");
            // Only these two groups are jetified; the rewritten copy in target/jetified is what
            // gets unpacked, while the checks below still read the original path.
            if (aar.contains("/com/afollestad/") || aar.contains("/me/zhanghai/")) {
                File jetified = target.resolve("jetified").resolve(file.getName()).toFile();
                Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
                processor.transform2(Collections.singleton(new FileMapping(file, jetified)), true, false);
                file = jetified;
            }
            Path dir = target.resolve("aar").resolve(name);
            unzip(file.toPath(), dir);
            boolean test = aar.contains("/androidx/test/");
            try (Stream<Path> jars = Files.walk(dir)) {
                // Every jar in the unpacked tree is merged, classes.jar and any libs jars alike; a
                // class present in two jars keeps the copy unpacked last.
                for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                    unzip(jar, test ? testClasses : classes);
                }
            }
            if (test) {
                continue;
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                res.add(dir.resolve("res").toString());
            }
            if (Files.isDirectory(dir.resolve("assets"))) {
                // All AARs share one assets folder, so a clashing path keeps the later copy; the
                // app's own assets are copied last and win.
                copyTree(dir.resolve("assets"), assets);
            }
            // Only the first package attribute counts, and a missing manifest makes readString
            // throw; duplicates are dropped so each package reaches aapt once.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            copyTree(base.resolve("src/main/assets"), assets);
        }

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (String dir : res) {
            aapt.add("-S");
            aapt.add(dir);
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // --extra-packages makes aapt also write an R class for each library package,
        // colon-separated, into the -J folder.
        aapt.addAll(List.of("-A", assets.toString(), "-I", FRAMEWORK, "--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        run(aapt);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.evderio.minitar\n");

        // The include and include/linux folders under java.home supply the JNI headers, so this
        // step assumes a Linux JDK layout.
        Path javaHome = Path.of(args[1]);
        Files.createDirectories(target.resolve("native"));
        run(List.of("gcc", "-shared", "-fPIC", "-I" + javaHome.resolve("include"), "-I" + javaHome.resolve("include/linux"),
                "-o", target.resolve("native/libSuperpoweredExample.so").toString(), base.resolve("stubs/SuperpoweredExample.c").toString()));
    }

    /**
     * inheritIO sends the tool's output to the build console; the call blocks until exit, and a
     * non-zero exit throws with the full command.
     */
    static void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Entries whose normalized path falls outside the target, such as ../ names, are
                // skipped. Directory entries are skipped too, since parents are created for each
                // file, and existing files are overwritten.
                Path out = to.resolve(entry.getName()).normalize();
                if (!out.startsWith(to) || entry.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Only regular files are copied, so empty folders are not recreated, and existing
                // files are replaced.
                Path out = to.resolve(from.relativize(file).toString());
                Files.createDirectories(out.getParent());
                Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
