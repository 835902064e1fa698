/*
 * JUnit tests that run the TV converter on a temporary project. user.dir is pointed at a
 * TemporaryFolder, and the dimens written into it and the folders produced are checked. One test
 * checks exact scaling, rounding and which files appear. The other checks that an empty values
 * folder produces nothing.
 */
package com.meltara.clientcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class AndroidDpConvertTVTest {
    @Rule
    public TemporaryFolder project = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before any test changes the property.
     */
    private final String userDir = System.getProperty("user.dir");

    @After
    public void restoreUserDir() {
        // user.dir is JVM-wide; without restoring it, later tests would resolve paths into the
        // deleted temp folder.
        System.setProperty("user.dir", userDir);
    }

    private File res() {
        return new File(project.getRoot(), "app/src/main/res");
    }

    private List<String> lines(String folder, String file) throws Exception {
        return Files.readAllLines(new File(res(), folder + "/" + file).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsDimensIntoThreeFolders() throws Exception {
        File values = new File(res(), "values");
        values.mkdirs();
        // A dp, an sp, a px and a reference; the reference has no number, so it must come through
        // unchanged.
        Files.write(new File(values, "dimens.xml").toPath(), ("<resources>\n"
                + "    <dimen name=\"a\">40dp</dimen>\n"
                + "    <dimen name=\"b\">30sp</dimen>\n"
                + "    <dimen name=\"c\">10px</dimen>\n"
                + "    <dimen name=\"d\">@dimen/a</dimen>\n"
                + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        // A text-size file that the two other folders must not receive.
        Files.write(new File(values, "txsizes.xml").toPath(),
                "<dimen name=\"t\">40sp</dimen>\n".getBytes(StandardCharsets.UTF_8));
        // The expected output lives under app/src/main/res of this temp folder.
        System.setProperty("user.dir", project.getRoot().getPath());

        AndroidDpConvertTV.main(new String[0]);

        // values-1920x1080 must equal the source with every number halved (40→20, 30→15, 10→5).
        // The array form also checks line order and untouched lines.
        assertArrayEquals(new String[]{"<resources>",
                "    <dimen name=\"a\">20dp</dimen>",
                "    <dimen name=\"b\">15sp</dimen>",
                "    <dimen name=\"c\">5px</dimen>",
                "    <dimen name=\"d\">@dimen/a</dimen>",
                "</resources>"}, lines("values-1920x1080", "dimens.xml").toArray());
        // Both folders expect division by 1.5, rounded to two places: 40/1.5 = 26.666… gives
        // 26.67, 30/1.5 gives 20, and 10/1.5 = 6.666… gives 6.67.
        for (String folder : new String[]{"values-1920x1008", "values-1366x720"}) {
            List<String> converted = lines(folder, "dimens.xml");
            assertTrue(converted.contains("    <dimen name=\"a\">26.67dp</dimen>"));
            assertTrue(converted.contains("    <dimen name=\"b\">20sp</dimen>"));
            assertTrue(converted.contains("    <dimen name=\"c\">6.67px</dimen>"));
            assertFalse(new File(res(), folder + "/txsizes.xml").exists());
            assertFalse(new File(res(), folder + "/debug_strings.xml").exists());
        }
    }

    @Test
    public void noDimensWritesNoFolder() throws Exception {
        new File(res(), "values").mkdirs();
        System.setProperty("user.dir", project.getRoot().getPath());

        AndroidDpConvertTV.main(new String[]{"debug"});

        // With no source files, and even with the "debug" argument, res must contain only the
        // values folder.
        assertArrayEquals(new String[]{"values"}, res().list());
    }
}
