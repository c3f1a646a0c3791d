package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import belmevel.android.common.fileDir;

/** Uploading a recorded task, its share code and redoing items, from the upload tab. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends SignedInTest {
    @Before
    public void recordTask() {
        app.recordWholeTask();
    }

    /** The upload tab's row of the only project. */
    private View row() {
        return row(1, 0);
    }

    /**
     * Waits until the upload list is shown with exactly count rows, then builds the row at
     * position afresh from the adapter, with no view to reuse.
     */
    private View row(int count, int position) {
        App.waitFor(() -> main.findViewById(R.id.uploadlist) != null && ((ListView) main.findViewById(R.id.uploadlist)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.uploadlist)).getAdapter().getCount() == count);
        ListView list = main.findViewById(R.id.uploadlist);
        return list.getAdapter().getView(position, null, list);
    }

    private static String task() throws Exception {
        // Reads the first file of the user task folder, and listFiles gives no order, so this
        // expects a single task file. Each line holds a script name, a 0 column and a status.
        File[] files = new File(fileDir.USERTASK_DIR).listFiles();
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void uploadCompressesAndSendsEachEndedSession() throws Exception {
        // Registers 100000 blocks with 50000 free and available, which is enough for the upload to
        // go ahead.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        View upload = row().findViewById(R.id.uploading);
        App.onLooperThread(upload::performClick);
        Questionnaire questions = app.next(main, Questionnaire.class).get();
        questions.findViewById(R.id.questionSubmit).performClick();
        File received = new File(app.standIn.data, "uploads/P1/1001");
        // One zip per recorded script is expected in the folder for project P1 and user 1001,
        // named from the script name, the 0 column and .zip.
        App.waitFor(() -> received.list() != null && received.list().length == 2);
        App.waitFor(() -> {
            try {
                return task().equals("P1_B01_1.txt\t0\tuploaded\nP1_B02_2.txt\t0\tuploaded\n");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new File(received, "P1_B02_2.txt.0.zip").length() > 0);

        // Clicking the tab again rebuilds the list, so the row now shows the share code that is
        // checked below.
        main.findViewById(R.id.tabUpload).performClick();
        View done = row();
        String code = ((TextView) done.findViewById(R.id.uploadNum)).getText().toString();
        assertTrue(code.length() > 0);
        done.findViewById(R.id.uploadNumbtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        String shown = ((TextView) App.dialogWith(R.id.fenxiangtagText).findViewById(R.id.fenxiangtagText)).getText().toString();
        assertTrue(shown.startsWith(StaticConfig.langMap.get("a013")) && shown.contains("P1" + StaticConfig.langMap.get("a128")));
    }

    @Test
    public void rowsWithWorkLeftComeFirst() throws Exception {
        // P0 is fully uploaded and the project list names it before P1, yet P1, which still has
        // work left, is expected in the first row.
        Files.write(new File(fileDir.USERTASK_DIR, "1001_P0_uploaded.txt").toPath(), "P0_B01_1.txt\t0\tuploaded\n".getBytes());
        Files.write(new File(fileDir.CONFIGDIR, "projectlist_us_1001.txt").toPath(), ("[{\"project_no\":\"P0\",\"project_name\":\"Old\",\"project_status\":\"0\"},"
                + "{\"project_no\":\"P1\",\"project_name\":\"Demo\",\"project_status\":\"0\"}]").getBytes());
        main.findViewById(R.id.tabUpload).performClick();
        assertEquals("Demo", ((TextView) row(2, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leavingTheAuthorisationPageEndsTheUploadClick() throws Exception {
        File accounts = new File(app.standIn.data, "accounts.json");
        // Removing P1 from user 1001's authorized list sends the upload through the authorisation
        // page.
        app.standIn.write("accounts.json", new String(Files.readAllBytes(accounts.toPath())).replace("\"authorized\":[\"P1\"]", "\"authorized\":[]"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        View upload = row().findViewById(R.id.uploading);
        // The click runs on its own thread with a prepared Looper, and the test waits for that
        // thread only after answering the authorisation page, so the click is expected to stay
        // busy until then.
        Thread click = new Thread(() -> {
            Looper.prepare();
            upload.performClick();
        });
        click.start();
        app.next(main, Questionnaire.class).get().findViewById(R.id.questionSubmit).performClick();
        // Ends the authorisation page with result 0, after which no zip may be made.
        App.result(main, app.next(main, authorize.class), 0);
        App.waitFor(() -> !click.isAlive());
        assertEquals(0, new File(fileDir.ZIP_DIR).list().length);
    }

    @Test
    public void tooLittleFreeSpaceStopsTheUpload() {
        // No stats are registered here, and ShadowStatFs reports zero blocks for a path it does
        // not know, so the free-space check fails.
        View upload = row().findViewById(R.id.uploading);
        App.onLooperThread(upload::performClick);
        app.next(main, Questionnaire.class).get().findViewById(R.id.questionSubmit).performClick();
        Dialog warning = App.dialogWith(R.id.attentionText);
        assertTrue(((TextView) warning.findViewById(R.id.attentionText)).getText().toString().startsWith(StaticConfig.langMap.get("a204")));
        warning.findViewById(R.id.attentionBtn).performClick();
        assertEquals(0, new File(fileDir.ZIP_DIR).list().length);
    }

    @Test
    public void redoDeletesTheItemsFilesAfterTwoConfirmations() throws Exception {
        row().findViewById(R.id.redoBtn).performClick();
        Dialog choice = App.dialogWith(R.id.selectuserlist);
        ListView items = choice.findViewById(R.id.selectuserlist);
        // The choice dialog's third entry is a171, and picking index 0 starts two confirmations,
        // a169 and then a170.
        assertEquals(StaticConfig.langMap.get("a171"), items.getAdapter().getItem(2));
        App.pick(choice, R.id.selectuserlist, 0);
        App.waitFor(() -> StaticConfig.langMap.get("a169").equals(text(App.dialogWith(R.id.attentionText))));
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        App.waitFor(() -> StaticConfig.langMap.get("a170").equals(text(App.dialogWith(R.id.attentionText))));
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        App.waitFor(() -> !new File(fileDir.SESSIONS_DIR, "P1_B01_1.txt").exists());
        // Only the chosen script P1_B01_1 goes back to recording, while P1_B02_2 keeps its end
        // status.
        assertEquals("P1_B01_1.txt\t0\trecording\nP1_B02_2.txt\t0\tend\n", task());
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.attentionText)).getText().toString();
    }
}
