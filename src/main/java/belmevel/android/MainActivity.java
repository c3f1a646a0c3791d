/*
 * Prepares storage, then restores the area and the language from the last lines of config files,
 * falling back to defaults. It loads that language's text table, fills the per-area server maps,
 * picks the sign-in and login page URLs, and records the device id and app version. onResume keeps
 * opening signin while StaticConfig.isSignin is false. After sign-in it shows the home tab once,
 * and later rebuilds the shown tab only when the language has changed. recordComplete may arrive
 * from any thread and switches to the upload tab through the UI thread.
 */
package belmevel.android;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import belmevel.android.common.fileDir;
import belmevel.android.common.fileUtil;
import belmevel.android.util.ProjectTryUseUtil;
import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.util.Map;

/**
 * The launcher: sets up storage, area, server addresses and language, keeps signin on top until
 * a user has signed in, then hosts the four tabs.
 */
public class MainActivity extends AppCompatActivity implements Utils.recordDoneListener {
    /**
     * Parallel arrays: index i names the same tab in both, and showTab maps the same index to a
     * fragment (0 home, 1 goon, 2 upload, 3 share).
     */
    private static final int[] TABS = {R.id.tabHome, R.id.tabGoon, R.id.tabUpload, R.id.tabShare};
    private static final String[] TAB_KEYS = {"a065", "a064", "a068", "a115"};
    /**
     * What showTab last built, so onResume can tell whether the tab needs rebuilding for a new
     * language.
     */
    private int shownTab;
    private String tabLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initDirs(this);
        errorlog.writelog("MainActivity onCreate");
        // Only the trimmed last line counts. When the file is missing, empty or unreadable, the
        // default is written back so the next start reads the same area.
        String area = readLastLine(new File(fileDir.CONFIGDIR + "area.txt"));
        if (area == null || area.equals("")) {
            area = StaticConfig.areaVerson;
            writeLine(new File(fileDir.CONFIGDIR + "area.txt"), area);
        }
        StaticConfig.areaVerson = area;
        setServerUrls();
        String language = readLastLine(new File(fileDir.CONFIGDIR + "language.txt"));
        // Null or empty means "ZH"; the next line loads cn.txt only for "ZH" and en.txt for any
        // other value.
        StaticConfig.lauguage = language == null || language.equals("") ? "ZH" : language;
        ProjectTryUseUtil.readlang(StaticConfig.lauguage.equals("ZH") ? "cn.txt" : "en.txt", this);
        selectLanguage.selectLA(StaticConfig.lauguage);
        StaticConfig.PhoneID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            StaticConfig.packageVERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            errorlog.writelog("MainActivity packageVERSION---" + e);
        }
        // moveExtFile runs only while the marker file is absent.
        if (!new File(fileDir.CONFIGDIR + "isMoveFile.txt").exists()) {
            fileUtil.moveExtFile(this, this);
        }
        setContentView(R.layout.activity_main);
        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
    }

    /**
     * The people server and the recording service of each area. A "server" entry in setting.txt
     * replaces the scheme, host and port of all of them.
     */
    private static void setServerUrls() {
        Map<String, String> people = StaticConfig.PeopleurlMap;
        people.put("us", StaticConfig.signusurl);
        people.put("cn", StaticConfig.signcnurl);
        people.put("hk", StaticConfig.signhkurl);
        people.put("fra", StaticConfig.signfraurl);
        people.put("mum", StaticConfig.signmumurl);
        people.put("test", StaticConfig.signtesturl);
        Map<String, String> service = StaticConfig.SeveviceMap;
        service.put("us", StaticConfig.usverurl);
        service.put("cn", StaticConfig.cnverurl);
        service.put("hk", StaticConfig.hkverurl);
        service.put("fra", StaticConfig.fraverurl);
        service.put("mum", StaticConfig.mumverurl);
        service.put("test", StaticConfig.testverurl);
        String server = fileDir.readSettingFile("server");
        if (server != null && !server.equals("")) {
            // Keys stay the same; each URL becomes the server base plus its own raw path, so a
            // query or fragment is not kept. For example, server "S/" becomes base "S", and a URL
            // with path "/x/y" becomes "S/x/y".
            people.replaceAll((area, url) -> rebase(url, server));
            service.replaceAll((area, url) -> rebase(url, server));
        }
        // An area missing from the map falls back to StaticConfig.signusurl.
        StaticConfig.signurl = people.containsKey(StaticConfig.areaVerson) ? people.get(StaticConfig.areaVerson) : StaticConfig.signusurl;
        // loginpageurl was built while signurl was still empty; its path is kept.
        StaticConfig.loginpageurl = StaticConfig.signurl + StaticConfig.loginpageurl.substring(StaticConfig.loginpageurl.indexOf("/h5/"));
    }

    /**
     * A trailing slash is trimmed so that joining it to a path that starts with "/" leaves a
     * single slash.
     */
    private static String rebase(String url, String server) {
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        return base + URI.create(url).getRawPath();
    }

    /**
     * Returns null for a missing or empty file. If reading fails partway, the error is logged and
     * the last line read so far is returned.
     */
    private static String readLastLine(File file) {
        String last = null;
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    last = line.trim();
                }
            } catch (Exception e) {
                errorlog.writelog("MainActivity read " + file + "---" + e);
            }
        }
        return last;
    }

    /**
     * Overwrites the file with the single line and a newline.
     */
    private static void writeLine(File file, String line) {
        try (FileWriter fw = new FileWriter(file, false)) {
            fw.write(line + "\n");
        } catch (Exception e) {
            errorlog.writelog("MainActivity write " + file + "---" + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < TABS.length; i++) {
            ((Button) findViewById(TABS[i])).setText(StaticConfig.langMap.get(TAB_KEYS[i]));
        }
        // While signed out, signin opens on every resume, and isIntoMainFg is reset so the home
        // tab is shown after the next sign-in.
        if (!StaticConfig.isSignin) {
            StaticConfig.isIntoMainFg = false;
            startActivity(new Intent(this, signin.class));
        } else if (!StaticConfig.isIntoMainFg) {
            StaticConfig.isIntoMainFg = true;
            showTab(0);
        } else if (!StaticConfig.lauguage.equals(tabLanguage)) {
            // Button texts are refreshed on every resume, but the fragment is rebuilt only when
            // the language differs from the one it was built with.
            showTab(shownTab);
        }
    }

    /**
     * A fresh fragment on each switch, so its lists are read again for the current user and its
     * texts follow the current language.
     */
    private void showTab(int tab) {
        shownTab = tab;
        tabLanguage = StaticConfig.lauguage;
        Fragment fragment;
        if (tab == 0) {
            fragment = new MainPageFragment();
        } else if (tab == 1) {
            fragment = new GoonFragment();
        } else if (tab == 2) {
            fragment = new UpdataFragment();
        } else {
            fragment = new FenxiangFragment();
        }
        // commitAllowingStateLoss does not throw when state has already been saved, for example
        // when recordComplete arrives while the activity is in the background.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * A project's recording is done: once its task file is ended, the upload tab is next. A task
     * still waiting for its authorisation stays on the tab that hears the authorisation's result.
     * May come from a worker thread.
     */
    @Override
    public void recordComplete(boolean iscomplete) {
        // Needs both the flag and the "<uid>_<project>_end.txt" marker for the current speaker and
        // project; otherwise nothing changes.
        if (iscomplete && new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_end.txt").exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTab(2);
                }
            });
        }
    }
}
