// Build helper (run by build/prepare.xml): rewrites android.support references in the given jars to androidx,
// in place, with the served jetifier-processor, and marks each jar's folder as done.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].isEmpty()) return;
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, false, false, true, null);
        for (String path : args[0].split(File.pathSeparator)) {
            File in = new File(path);
            File out = new File(in.getParentFile(), "classes-jetified.jar");
            processor.transform2(Set.of(new FileMapping(in, out)), true, false);
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
            new File(in.getParentFile(), "jetified").createNewFile();
            System.out.println("jetified " + in);
        }
    }
}
