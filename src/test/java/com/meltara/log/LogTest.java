/*
 * Drives LogcatActivity and FormatDebug under Robolectric. The activity tests write crash files
 * into the directory that LogUtils.logWriteDir reports. They then check the file list, the HTML
 * view of one file, switching views with Back, clearing through a confirm dialog, the case with no
 * external storage, and a dialog of meta-data. The FormatDebug tests check that output needs both
 * the global and the local switch, that long messages are split into numbered pieces, and that
 * text and stack traces can be written to files.
 */
package com.meltara.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.meltara.szcommon.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns the global switch off through a throwaway instance, so a test that turned it on
     * doesn't leave it on. longLogIsChunkedOnlyWithBothSwitchesOn expects a fresh instance to log
     * nothing while it is off.
     */
    @After
    public void debugOff() {
        new FormatDebug("off").enableGlobalDebug(false);
    }

    /**
     * Reads the HTML that was last loaded into the activity's WebView, taken from the Robolectric
     * shadow.
     */
    private static String shown(LogcatActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wv_display_logcat)).getLastLoadData().data;
    }

    @Test
    public void crashLogScreen() throws Exception {
        // Built but not created, only to learn the log directory. The files must exist before
        // setupActivity creates the activity that lists them.
        LogcatActivity activity = Robolectric.buildActivity(LogcatActivity.class).get();
        File dir = new File(LogUtils.logWriteDir(activity));
        Files.writeString(new File(dir, "a.log").toPath(), "at <init>\nsecond line");
        Files.writeString(new File(dir, "b.log").toPath(), "other");
        activity = Robolectric.setupActivity(LogcatActivity.class);
        ListView list = activity.findViewById(R.id.lv_logcat);
        View files = activity.findViewById(R.id.layout_show_log_files);
        View display = activity.findViewById(R.id.layout_display_logcat);

        assertEquals(2, list.getAdapter().getCount());
        // The listing order isn't fixed, so the row for a.log is looked up first.
        int a = ((String) list.getAdapter().getItem(0)).endsWith("a.log") ? 0 : 1;
        // Rows are numbered from 1 and followed by two spaces, so index 0 must start with "1  "
        // and index 1 with "2  ".
        assertTrue(list.getAdapter().getItem(a) + "", ((String) list.getAdapter().getItem(a)).startsWith((a + 1) + "  "));
        shadowOf(list).performItemClick(a);
        // Each line of the file becomes its own paragraph, with angle brackets escaped, so
        // "<init>" shows as text.
        assertEquals("<html><body><p>at &lt;init&gt;</p><p>second line</p></body></html>", shown(activity));
        assertEquals(View.VISIBLE, display.getVisibility());
        assertEquals(View.INVISIBLE, files.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, display.getVisibility());
        assertEquals(View.VISIBLE, files.getVisibility());

        activity.findViewById(R.id.btn_clean_files).performClick();
        // Confirms the clean dialog. Idling the main looper then runs any work that was posted for
        // the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dir.listFiles().length);
        assertEquals(1, list.getAdapter().getCount());
        // With no files left, the list holds a single count row instead of file rows.
        assertEquals("崩溃文件存储数量: 0", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Clicking that count row has no file behind it, so an out-of-bound message is expected in
        // place of file contents.
        assertEquals("out of bound, mLogFiles size: 0, position: 0", shown(activity));
    }

    @Test
    public void crashLogScreenWithoutStorage() {
        // With storage in an unknown state, the activity is expected to report that there is no
        // log directory. Cleaning is expected to leave that one row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        LogcatActivity activity = Robolectric.setupActivity(LogcatActivity.class);
        ListView list = activity.findViewById(R.id.lv_logcat);
        assertEquals("没有发现崩溃日志目录", list.getAdapter().getItem(0));

        activity.findViewById(R.id.btn_clean_files).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Opens the meta-data dialog and returns its message text.
     */
    private static String umengMeta(LogcatActivity activity) {
        activity.findViewById(R.id.btn_umeng_meta).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void umengMetaDialogListsOnlyUmengEntries() {
        LogcatActivity activity = Robolectric.setupActivity(LogcatActivity.class);
        assertEquals("没有发现友盟meta-data", umengMeta(activity));

        Bundle meta = new Bundle();
        meta.putString("UMENG_CHANNEL", "store_a");
        meta.putString("OTHER_KEY", "hidden");
        // Puts meta-data straight into the package info that the package manager returns. Only the
        // UMENG_ key is expected in the dialog, and OTHER_KEY is expected to be left out.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = meta;
        assertEquals("UMENG_CHANNEL: store_a", umengMeta(activity));
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void longLogIsChunkedOnlyWithBothSwitchesOn() {
        FormatDebug debug = new FormatDebug("FD");
        debug.debug("hidden");
        debug.enableGlobalDebug(true);
        debug.enableLocalDebug(false);
        debug.debug("hidden");
        assertEquals(List.of(), logged("FD"));

        debug.enableLocalDebug(true);
        // 6001 characters are expected to come out as 3000 a's, 3000 b's and one c, each prefixed
        // with its index and framed by begin and end lines.
        debug.debug("a".repeat(3000) + "b".repeat(3000) + "c");
        assertEquals(List.of("max length ==begin==", "line[0]: " + "a".repeat(3000), "line[1]: " + "b".repeat(3000),
                "line[2]: c", "max length ==end=="), logged("FD"));
    }

    @Test
    public void writesToFiles() throws Exception {
        File log = new File(tmp.getRoot(), "debug.txt");
        FormatDebug.debug2file(log.getPath(), "T", "one");
        FormatDebug.debug2file(log.getPath(), "T", "two");
        // Each call appends one line: the tag, three spaces, then the message.
        assertEquals(List.of("T   one", "T   two"), Files.readAllLines(log.toPath()));

        File trace = new File(tmp.getRoot(), "trace.txt");
        FormatDebug.saveThrowable2File(trace.getPath(), new IllegalArgumentException("bad input"));
        List<String> lines = Files.readAllLines(trace.toPath());
        // The first line of the saved trace is the exception message, and the next line holds a
        // stack frame from this test method.
        assertEquals("bad input", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains("LogTest.writesToFiles"));
    }
}
