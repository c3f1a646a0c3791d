/*
 * Tests that start signed in through SignedInTest and cover the share tab's links, the more
 * screen's buttons and the screens they open, the language and font size settings, the help and
 * fault check pages, and the login timer. They drive views with performClick and pick dialog rows
 * with App.pick. They wait through App.waitFor on toasts, files on disk, the StandInServer's data
 * folder and StaticConfig fields.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import belmevel.android.common.fileDir;

/** The share page, the more screen and what it opens, and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends SignedInTest {
    /**
     * Runs all ten language and area pairs on the same main activity, setting StaticConfig and
     * tapping the share tab each time. Each text must hold exactly one link whose URL contains the
     * area (fut for fra), and only ZH text starts with 邀请.
     */
    @Test
    public void theSharePageLinksEachAreasDownloadPageInBothLanguages() {
        for (String language : new String[]{"ZH", "EN"}) {
            for (String area : new String[]{"us", "cn", "hk", "fra", "mum"}) {
                StaticConfig.lauguage = language;
                StaticConfig.areaVerson = area;
                main.findViewById(R.id.tabShare).performClick();
                App.waitFor(() -> main.findViewById(R.id.fenxiantxt) != null);
                CharSequence text = ((TextView) main.findViewById(R.id.fenxiantxt)).getText();
                URLSpan[] links = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
                assertEquals(1, links.length);
                assertTrue(links[0].getURL().toLowerCase().contains(area.equals("fra") ? "fut" : area));
                assertEquals(language.equals("ZH"), text.toString().startsWith("邀请"));
            }
        }
    }

    private more_select openMore() {
        main.findViewById(R.id.more_select_btn).performClick();
        // The more screen is started by main, so it is looked for among main's started activities.
        return app.next(main, more_select.class).get();
    }

    /** Opens the more screen and taps one of its buttons. */
    private more_select tapMore(int button) {
        more_select more = openMore();
        more.findViewById(button).performClick();
        return more;
    }

    @Test
    public void quittingAProjectUnbindsItAndDeletesItsFiles() throws Exception {
        // Fetching P1 and confirming the summary writes 1001_P1_start.txt, the file the quit must
        // delete.
        app.fetch("P1");
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        assertTrue(new File(fileDir.USERTASK_DIR, "1001_P1_start.txt").exists());
        more_select more = openMore();
        // Quitting shows a project list. Row 0 is picked, the a176 confirmation is accepted, and
        // the a093 toast marks the quit as done. By then the start file and the P1 script are
        // gone, and the server lists no projects for 1001.
        more.findViewById(R.id.tuichubtn).performClick();
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 0);
        App.waitFor(() -> StaticConfig.langMap.get("a176").equals(((TextView) App.dialogWith(R.id.attentionText).findViewById(R.id.attentionText)).getText().toString()));
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        App.waitFor(() -> StaticConfig.langMap.get("a093").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(fileDir.USERTASK_DIR, "1001_P1_start.txt").exists());
        assertFalse(new File(fileDir.SCRIPTS_DIR, "P1_B01_1.txt").exists());
        assertEquals(0, new JSONObject(new get_network().getUserProject("1001")).getJSONArray("data").length());
        // a project list that can't be had leaves the finish button working
        app.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the server stopped the list request fails; after the a004 toast the more button
        // must be enabled again.
        more.findViewById(R.id.tuichubtn).performClick();
        App.waitFor(() -> StaticConfig.langMap.get("a004").equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(more.findViewById(R.id.more_select_btn).isEnabled());
    }

    /**
     * About shows a040, then a041 followed by version 1.0, in one dialog. Each further button must
     * start its own screen from the more activity, and next fails by timeout if it doesn't.
     */
    @Test
    public void aboutShowsTheVersionAndTheOtherButtonsOpenTheirScreens() {
        more_select more = openMore();
        more.findViewById(R.id.guanyubtn).performClick();
        assertEquals(StaticConfig.langMap.get("a040") + "\n" + StaticConfig.langMap.get("a041") + "1.0",
                ((TextView) App.dialogWith(R.id.attentionText).findViewById(R.id.attentionText)).getText().toString());
        more.findViewById(R.id.shezhibtn).performClick();
        app.next(more, setting.class);
        more.findViewById(R.id.bangzhubtn).performClick();
        app.next(more, help.class);
        more.findViewById(R.id.ruanjianjiancebtn).performClick();
        app.next(more, debugpage.class);
    }

    @Test
    public void settingsChangeTheLanguageOfTheTabsAndTheRecordingFontSize() throws Exception {
        // Row 1 of the language list sets EN, and the settings title is checked at once. main is
        // paused and resumed before its tab text is checked.
        setting page = app.next(tapMore(R.id.shezhibtn), setting.class).get();
        page.findViewById(R.id.setLanguage).performClick();
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 1);
        App.waitFor(() -> "EN".equals(StaticConfig.lauguage));
        assertEquals("Settings", ((TextView) page.findViewById(R.id.setting_title)).getText().toString());
        app.main.pause().resume();
        assertEquals("Home", ((Button) main.findViewById(R.id.tabHome)).getText().toString());
        App.waitFor(() -> "Feedback".equals(((TextView) main.findViewById(R.id.feedBack)).getText().toString()));
        page.findViewById(R.id.setFontSize).performClick();
        // Row 4 of the font list stores the single line fontSize\t20 in setting_us_1001.txt. The
        // recording text must then be 20, its pixel size divided by scaledDensity.
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 4);
        App.waitFor(() -> new File(fileDir.CONFIGDIR, "setting_us_1001.txt").exists());
        assertEquals("fontSize\t20", new String(Files.readAllBytes(new File(fileDir.CONFIGDIR, "setting_us_1001.txt").toPath())).trim());
        SessionActivity session = app.startRecording("P1").get();
        assertEquals(20f, ((TextView) session.findViewById(R.id.sessionText)).getTextSize() / session.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals("Record", ((Button) session.findViewById(R.id.recordBtn)).getText().toString());
        // rewriting the language keeps the settings after a line without a tab
        File settings = new File(fileDir.CONFIGDIR, "setting.txt");
        // A line without a tab is put first in setting.txt, and writeSettingFile must still keep
        // the server line after it.
        Files.write(settings.toPath(), ("note\n" + new String(Files.readAllBytes(settings.toPath()))).getBytes());
        fileDir.writeSettingFile("EN");
        assertEquals(app.standIn.server.base(), fileDir.readSettingFile("server"));
    }

    @Test
    public void helpShowsTheTeachPagesAndTheFaultCheckUploadsTheDiagnostics() {
        // After six taps on next, the end button must read a090.
        help page = app.next(tapMore(R.id.bangzhubtn), help.class).get();
        page.findViewById(R.id.bangzhuscriptbtn).performClick();
        teachhelpActivity teach = app.next(page, teachhelpActivity.class).get();
        for (int i = 0; i < 6; i++) {
            teach.findViewById(R.id.nextteachbtn).performClick();
        }
        assertEquals(StaticConfig.langMap.get("a090"), ((Button) teach.findViewById(R.id.endteachbtn)).getText().toString());
        page.findViewById(R.id.guzhangjiancebtn).performClick();
        debugpage check = app.next(page, debugpage.class).get();
        // The upload reaches the StandInServer, whose data/debug folder must then hold two files,
        // one of them named with debugcheck_, after the a188 toast.
        check.findViewById(R.id.debugCheckBtn).performClick();
        App.waitFor(() -> StaticConfig.langMap.get("a188").equals(ShadowToast.getTextOfLatestToast()));
        String[] received = new File(app.standIn.data, "debug").list();
        assertTrue(received.length == 2 && String.join(",", received).contains("debugcheck_"));
    }

    @Test
    public void theTokenTimerSignsInAgainOnlyOnline() {
        // The timer task is waited for and then run by hand. Online, the run must change
        // signtoken. With isOfflineStatus true, a second run leaves the token unchanged, and that
        // token must differ from the first.
        App.waitFor(() -> StaticConfig.loginTimertask != null);
        String token = StaticConfig.signtoken;
        StaticConfig.loginTimertask.run();
        App.waitFor(() -> !token.equals(StaticConfig.signtoken));
        StaticConfig.isOfflineStatus = true;
        String online = StaticConfig.signtoken;
        App.waitFor(() -> StaticConfig.loginTimertask != null);
        StaticConfig.loginTimertask.run();
        assertEquals(online, StaticConfig.signtoken);
        assertNotEquals(token, online);
    }
}
