package com.samsung.android.mdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.Waits;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.sepunion.SemCustomDumpManager;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * M8: where the device has the debug folder /sdcard/Mdw/Dbg, the first session takes
 * Configure.json's settings and the round's result goes to the folder's result file; the dump log
 * registered with the device's dump service keeps the session's line. The test makes the fixed
 * paths it lacks and removes only those afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private final WifiPeer.Results mResults = new WifiPeer.Results();

    /** The topmost of file and its folders that does not exist yet, or null. */
    private static File firstMissing(File file) {
        File missing = null;
        for (File at = file; at != null && !at.exists(); at = at.getParentFile()) {
            missing = at;
        }
        return missing;
    }

    @Test
    public void debugFolderConfiguresTheSessionAndKeepsItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the round runs on Wi-Fi, one mdw round at a time across the test JVMs
        WifiPeer.wifiOnLoopback(app);
        // the device provides its dump service
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("semcustomdump", new SemCustomDumpManager());
        File configure = new File("/sdcard/Mdw/Dbg/Configure.json");
        File dump = new File("/data/log/BixbyMdwResult.log");
        assertFalse(configure + " is someone else's", configure.exists());
        Set<File> created = new LinkedHashSet<>();
        Stream.of(configure, new File("/sdcard/Mdw/Dbg/Result"), dump).map(DebugTest::firstMissing)
                .filter(Objects::nonNull).forEach(created::add);
        try {
            assertTrue(configure.getParentFile().mkdirs() || configure.getParentFile().isDirectory());
            assertTrue(dump.getParentFile().mkdirs() || dump.getParentFile().isDirectory());
            Files.writeString(configure.toPath(), "{\"configure\":{\"margin\":0.25}}");

            MdwManager mdw = MdwManager.getInstance();
            assertTrue(mdw.init(mResults));
            assertTrue(mdw.getMdw().getConfig().getDbgConfigureEnabled());
            assertEquals(0.25, mdw.getMdw().getConfig().getDbgScoreMargin(), 0);
            mdw.start(DefBargeIn.Clear);
            assertNotNull(mResults.poll(60, TimeUnit.SECONDS));

            String mine = mdw.getMdw().getMyCompetitor().getDeviceId();
            File result = new File("/sdcard/Mdw/Dbg/Result/Result_" + mdw.getMdw().getConfig().getDbgSessionStartTIme() + ".txt");
            Waits.until(() -> result.isFile() && read(result).contains(mine));
            Waits.until(() -> dump.isFile() && read(dump).startsWith("[Session:"));
        } finally {
            for (File root : created) {
                try (Stream<java.nio.file.Path> tree = Files.walk(root.toPath())) {
                    tree.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                } catch (java.nio.file.NoSuchFileException ignored) {
                }
            }
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
