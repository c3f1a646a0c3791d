/*
 * Holds process-wide static values, with no methods. They cover audio capture parameters, storage
 * paths under one fixed root, file-name suffixes, recording-check settings and thresholds, sign-in
 * and profile fields, per-region server addresses and update file names, UI message strings, and
 * fixed choice lists. Every field is static, and most are non-final, so any code can read or
 * overwrite them, and readers see the last value assigned. Initializers run once at class load in
 * textual order, so derived values such as the paths, systemModel and loginpageurl take their
 * inputs as they stood at that moment.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * No constructor is declared, so the default one exists, but an instance holds nothing because
 * every field is static.
 */
public class StaticConfig {

    // MEDIA配置
    public static int SAMPLE_RATE = 16000;                // 录音采样率16kHz
    /**
     * At the default settings (16000 Hz, 16-bit, one channel), raw audio takes 16000 × 2 × 1 =
     * 32000 bytes per second.
     */
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 采样精度16bit整数
    public static final int CHANNELS_IN = AudioFormat.CHANNEL_IN_MONO;      // 录制单声道
    public static final int AUDIO_BPP = 16;               // 音频位深
    /**
     * This is a count, unlike CHANNELS_IN, which is an Android channel-mask constant. Code that
     * needs the number of channels should use this field, not the mask.
     */
    public static int CHANNELS_NUMBER = 1;                // 录制声道数量

    /**
     * Every path below is this root plus a fixed suffix, joined once at class load. Some paths end
     * with a slash and some do not, so code that appends a file name must check which kind it has,
     * e.g. ZIP_DIR needs "/" added before a name, while SETTING_DIR does not.
     */
    public static final String RootSystemDIR = "/sdcard/";

    public static final String ZIP_DIR = RootSystemDIR + "DAILYAIREC/zip";
    public static final String USERTASK_DIR = RootSystemDIR + "DAILYAIREC/usertask";
    public static final String SCRIPTS_DIR = RootSystemDIR + "DAILYAIREC/script";
    public static final String SESSIONS_DIR = RootSystemDIR + "DAILYAIREC/session";
    public static final String DEBUG_DIR = RootSystemDIR + "DAILYAIREC/debugcheck";
    public static final String SETTING_DIR = RootSystemDIR + "DAILYAIREC/userset/";
    public static final String CONFIGDIR = RootSystemDIR + "DAILYAIREC/userconfig/";
    public static final String TEMPSESSION_DIR = RootSystemDIR + "DAILYAIREC/debugcheck/session/";
    public static final String IMAGES_DIR = RootSystemDIR + "DAILYAIREC/recordimg/";
    public static final String REPLAYDIR = RootSystemDIR + "DAILYAIREC/sessionrplay/";
    public static final String LOG_DIR = RootSystemDIR + "DAILYAIREC/log";
    public static final String ShareDir  = RootSystemDIR + "DAILYAIREC/sharezip";

    /**
     * The annotation applies to DIR alone, not to the other fields built from the same root.
     */
    @SuppressLint("SdCardPath")
    public static final String DIR = RootSystemDIR + "DAILYAIREC/";



    /**
     * These suffixes include the leading dot, so base + suffix forms a name, e.g. "abc" +
     * SUP_OUT_FILE gives "abc.wav". The TEMP_ values are complete file names rather than suffixes.
     */
    public static String SUP_OUT_FILE = ".wav";
    public static String JPEG_OUT_FILE = ".jpg";
    public static String ZIP_OUT_FILE = ".zip";
    public static String AIO_OUT_FILE = ".txt";
    public static String SESSIONS_CONFIG_FILE = ".xml";
    public static String AIO_SEG_FILE = ".seg";
    public static String TEMP_PCM_FILE = "temp.raw";
    public static String TEMP_WAV_FILE = "temp.wav";
    public static final String RemotePath = "a/b";
    public static String HIDE_STR = "*HIDE*";
    public static String AUDIO_SOURCE = "MIC";
    /**
     * These two fields hold the same text, but they are separate variables, so reassigning one
     * does not change the other.
     */
    public static String SCRIPTS_SPERATOR = "<->";
    public static String SEG_OUT_CHAR = "<->";
    /**
     * These start empty and are non-final, so their meaning comes only from whatever code assigns
     * them later.
     */
    public static String CHANNEL_NUM = "";
    public static String STOP_BOTTON = "";
    public static String BeiJingTimeZone = "";
    public static String AreaTimeZone = "";

    /**
     * The CHECK_ flags are held as the strings "YES" and "NO" rather than booleans, so code that
     * reads them has to compare text.
     */
    public static double SNR = 5.0;
    public static String CHECK_HEAD_TAIL = "YES";
    public static String CHECK_SNR = "YES";
    public static String CHECK_CLIPRATE = "YES";
    public static String REC_MODE = "AIO";
    public static String ALLOW_SKIP = "NO";
    public static String packageVERSION = "";

    public static int HEAD_SILENCE = 500;
    public static int TAIL_SILENCE = 500;
    /**
     * CONFIG_CHANNELS and CHANNELS_NUMBER both start at 1 but are separate fields, so changing one
     * does not change the other.
     */
    public static int CONFIG_CHANNELS = 1;              // 配置的默认录音通道数量
    public static int MIN_SPEECH_SEGMENT = 200;

    public static boolean isOfflineStatus = false;

    // 录音检查模式
    public static final int CHECK_MODE_NONE = 0;          // 0b 00 不检查，直接通过
    public static final int CHECK_MODE_HEAD_TAIL =1;      // 0b 01 仅仅检查首尾静音
    public static final int CHECK_MODE_SNR_CLIPRATE = 2;  // 0b 10 信噪比和削顶率
    /**
     * The modes are bit flags: ALL equals HEAD_TAIL | SNR_CLIPRATE, i.e. 1 | 2 = 3. A mode value
     * whose bit 0 is set (1 or 3) includes the head/tail check, and one whose bit 1 is set (2 or
     * 3) includes the SNR and clip-rate check.
     */
    public static final int CHECK_MODE_ALL = 3;           // 0b 11 检查所有情况：首尾+信噪比+削顶率
    /**
     * This is a raw, untyped list shared across the process, so any element type can be added, and
     * a reader has to cast what it takes out.
     */
    public static ArrayList imagesName = new ArrayList();

    // 蓝牙配置
    public static final int BLUETOOTH_DELAY = 4000;       // 开启蓝牙录音的麦克风延迟时长为4秒


    // 其他杂项配置
    public static String PhoneID = "";                  // 手机识别码，唯一
    /**
     * Evaluated once at class load. BRAND and MODEL are joined with no separator, e.g. brand "X"
     * and model "Y1" give "XY1".
     */
    public static String systemModel = Build.BRAND + Build.MODEL;
    public static String systemVersion = Build.VERSION.RELEASE;

    public static String ProjectNUM = "";               // 讲者所属项目编号
    public static String SpeakerCode = "";              // 讲者ID
    public static String clientIp = "";                 // ip地址

    public static boolean isSignin = false;
    public static boolean isIntoSignTag = false;
    public static boolean isIntoMainFg = false;
    public static String usernametemp="";
    public static String passwordtemp = "";
    public static String signtoken = "";
    public static String speakeruid = "";
    public static String nameedittext = "";
    public static String birthdayedittext = "";
    public static String genderedittext = "";
    public static String cityedittext = "";
    public static String countryedittext = "";
    public static String regionedittext = "";
    public static String emailedittext = "";
    public static String teledittext = "";

    //学校注册判断是否注册成功
    public static boolean isSignSuccess = false;

    /**
     * Both start as null, so code that cancels or reuses them has to check for null first.
     */
    public static Timer loginTimer = null;
    public static TimerTask loginTimertask = null;

    //控制sever是否更新得到的host
    public static Map<String,String> SeveviceMap = new HashMap<>();
    /**
     * These use the raw HashMap constructor, but the declared type still limits keys and values to
     * String at compile time.
     */
    public static Map<String,String> SeveviceupdataMap = new HashMap();
    public static Map<String,String> SeveviceenupdataMap = new HashMap();
    public static Map<String,String> SeveviceupdatadownMap = new HashMap();
    /**
     * The fields that follow come in per-region families whose names end in us, cn, hk, fra or
     * mum, one value per region.
     */
    public static String areaVerson = "us";
    public static String personSystemVersion = "";
    /**
     * Both base addresses end with a slash, and the file names and the relative "download/" paths
     * below do not begin with one, so base + name joins into a single address.
     */
    public static String updatacnurl = "https://download.recorder.example/";
    public static String updatahkurl = "https://download-hk.recorder.example/";
    public static String updataus = "Partner_US_asrweb.html";
    public static String updatacn = "tiantianairec_CN.html";
    public static String updatahk = "tiantianairec_new_HK.html";
    public static String updatafra = "tiantianairec_new_FUT.html";
    public static String updatamum = "tiantianairec_new_MUM.html";

    public static String updataenus = "Partner_en_US_asrweb.html";
    public static String updataencn = "tiantianairec_en_CN.html";
    public static String updataenhk = "tiantianairec_en_new_HK.html";
    public static String updataenfra = "tiantianairec_en_new_FUT.html";
    public static String updataenmum = "tiantianairec_en_new_MUM.html";

    public static String outputjsonus = "download/output_m_us_asrweb.json";
    public static String outputjsoncn = "download/output_cn.json";
    public static String outputjsonhk = "download/output_new_hk.json";
    public static String outputjsonfra = "download/output_new_fra.json";
    public static String outputjsonmum = "download/output_new_mum.json";

    /**
     * updatadownurl, verurl and signurl start empty. No initializer fills them from the regional
     * values, so they stay empty until some code assigns them.
     */
    public static String updatadownurl = "";
    public static String updatadownus = "download/M_us_asrweb.apk";
    public static String updatadowncn = "download/TianTianAIREC_cn.apk";
    public static String updatadownhk = "download/TianTianAIREC_new_hk.apk";
    public static String updatadownfra = "download/TianTianAIREC_new_fra.apk";
    public static String updatadownmum = "download/TianTianAIREC_new_mum.apk";
    public static String verurl = "";
    /**
     * Each verurl value ends with a slash, while the sign-in values below do not, so paths
     * appended to them need different joining.
     */
    public static String usverurl = "http://203.0.113.10:4443/";          // 美国,4443,外网地址为外网地址
    public static String cnverurl = "https://asr-rec.recorder.example:32200/";    // 国内
    public static String fraverurl = "https://asr-rec-fra.recorder.example:32200/";      // 德国
    public static String hkverurl = "https://asr-rec-hk.recorder.example:32200/";
    public static String mumverurl = "https://asr-rec-mum.recorder.example:32200/";
    public static String testverurl = "https://asr-rec-test.recorder.example:32200/";
    /**
     * Starts empty at class load, like langMap below.
     */
    public static Map<String,String> PeopleurlMap = new HashMap<>();

    public static String signurl = "";
    public static String signusurl = "https://people-hk.recorder.example";      // 美国
    public static String signcnurl = "https://people.recorder.example";    // 国内
    public static String signtesturl = "http://people-test.recorder.example:9500";
    public static String signfraurl = "https://people-frankfurt.recorder.example";      // 德国
    public static String signhkurl = "https://people-hk.recorder.example";
    public static String signmumurl = "https://people-mumbai.recorder.example";

    /**
     * Unlike the base addresses above, this is a complete endpoint, so nothing needs to be
     * appended to it.
     */
    public static String uploadlogurl = "https://tools.recorder.example:32100/api/Logger/WriteLog";


    /**
     * Built once at class load, while signurl is still empty, so this starts with "/h5/" and ends
     * at "type=" with nothing after it. Assigning signurl later does not change this value.
     */
    public static String loginpageurl = signurl + "/h5/#/pages/auth/auth?appid=YOUR_APP_ID&signfrom=aave&type=";
    public static String logintype = "";
    public static String currentPage = "";
    public static int skipCount = 0;                          // 存储跳过录音，不需要删除

    public static Map<String,String> langMap = new HashMap<>();
    // 切换语言
    public static String lauguage = "ZH";
    /**
     * These English defaults are non-final, so any code can overwrite them, and every reader then
     * gets the replacement.
     */
    public static String PositiveButtonStr = "OK";
    public static String WaitingMessageStr = "Waiting";
    /**
     * This ends with a colon and the next one begins with a space, so each reads correctly only
     * when joined to other text, e.g. a directory path or a name.
     */
    public static String CannotcreatedirMessageStr = "Can not create dir:";
    public static String unabletostartrecordMessageStr = " unable to start record";
    public static String noidunabletostartsessionMessageStr = "no id, unable to start session";
    public static String unabletostartsessionMessageStr = "Unable to start new session due to it's invalid or a same session had been finished";
    public static String RecordingMessageStr = "Recording";
    public static String PleaseAuthorizeMessageStr = "Please Authorize the Microphone！";
    public static String SelectAuthorizationMessageStr = "Select OK -> Move To Setting Page -> Select Authorization -> Open";
    public static String nofilenameMessageStr = "no file name";
    public static String nofileMessageStr = "no file";
    public static String LenghincorrectMessageStr = "Lengh incorrect";
    public static String SignalistooshortMessageStr = "Signal is too short";
    public static String FileerrorMessageStr = "File error";
    public static String NomemoryforlongspeechMessageStr = "No memory for long speech";
    public static String FilereaderrorMessageStr = "File read error";
    public static String FailtoclosefileMessageStr = "Fail to close file";
    public static String nospeechMessageStr = "no speech.";
    public static String PlkesiungreenMessageStr = "Please keep silent after click stop button";
    public static String PlkesiunredMessageStr = "Please read text after the countdown";
    public static String SpeechistooshortMessageStr = "Speech is too short!!";
    public static String speakloudlyMessageStr = "Please don't speak loudly!";
    public static String recordinginenvironmentMessageStr = "Please recording in a quiet environment!";
    public static String speechisnoisyMessageStr = "Check noise source";
    public static String PleasespeakloudlyMessageStr = "Please speak loudly!";
    /**
     * The three sentences are joined into one string at compile time, and each ends with a
     * newline, including the last.
     */
    public static String settingAlertMessage = "Keep your surroundings quiet.\n" +
            "Stay away from all kinds of electrical appliances, including air conditioners, fans, computers, etc.\n"+
            "Avoid other noises during speaking, such as irrelevant speech, coughing, music, car whistle, etc.\n";



    public static long oldwavlength = 0;//上一条录音的长度刚去掉头尾静音部分的长度；
    public static long starttimetemp = 0;
    public static long stoptimetemp = 0;
    public static boolean iscompresserror = false;

    /**
     * LinkedHashMap keeps insertion order, so iterating these maps gives entries in the order they
     * were put, unlike the HashMap fields above.
     */
    public static Map<String, String> country = new LinkedHashMap<>();
    public static Map<String, String> states = new LinkedHashMap<>();
    public static Map<String, String> cities = new LinkedHashMap<>();
    /**
     * The values are raw ArrayLists, so element types are not checked and readers must cast.
     */
    public static Map<String, ArrayList> schools = new LinkedHashMap<>();

    public static Map<String, ArrayList> citiesForCountry = new LinkedHashMap<>();
    /**
     * cityString has 4 rows of 2, which is 8 names in total, and schoolString has 8 rows of 4. The
     * arrays are non-final and mutable, so their contents can be changed at runtime.
     */
    public static String[][] cityString = new String[][]{{"加A","加B"},{"佛A","佛B"},{"郑州","安阳"},{"邯郸","廊坊"}};
    public static String[][] schoolString = new String[][]{{"加AA学校","加AB学校","加AC学校","加AD学校"},{"加BA学校","加BB学校","加BC学校","加BD学校"},{"佛AA学校","佛AB学校","佛AC学校","佛AD学校"},{"佛BA学校","佛BB学校","佛BC学校","佛BD学校"},{"金水区学校","二七区学校","中原区学校","是否区学校"},{"德城区学校","宁津县学校","庆云县学校","临邑县学校"},{"东昌府学校","阳谷县学校","莘的县学校","茌平县学校"},{"滨城区学校","惠民县学校","阳信县学校","无棣县学校"}};

    /**
     * English comes first and "Other" last, and the two Chinese entries sit outside alphabetical
     * order, so an entry is found by its position, not by sorting or binary search.
     */
    public static String[] languageList = {"English","Afrikaans","Albanian","Arabic","Armenian","Azerbaijani","Belorussia","Bosnian","Bulgarian","Burmese",
            "Chinese (Traditional)","Catalan","Croatian","Czech","Danish","Dutch",
            "Estonian","Farsi","Finnish","French","Gaelic","German","Greek","Gujarati","Hebrew","Hindi","Hungarian","Icelandic","Indonesian",
            "Italian","Japanese","Khmer","Korean","Lao","Latvian","Lithuanian","Macedonian","Malay","Chinese (Simplified)","Mongolian","Norwegian","Polish",
            "Portuguese","Punjabiv" ,"Romanian","Russian","Serbian","Sindhi","Slovak","Slovenian","Somali","Spanish","Swahili","Swedish","Tamil","Tatar",
            "Thai","Turkish","Ukrainian","Urdu","Vietnamese","Welsh","Yiddish","Yoruba","Other"};

    /**
     * The order is fixed and "Not listed" and "Mixed / Multiple" come last, so an index into this
     * array maps to the same entry only while the order stays unchanged.
     */
    public static String[] raceList = {"Black or African American or African Ancestry","White or European Ancestry","Latin or Hispanic or Spanish Ancestry",
            "Middle Eastern or North African Ancestry", "Pacific Islander (Native Hawaiian, Polynesian, Maori)", "Native American or Native Canadian (aboriginal, indigenous)",
            "Native Australian (aboriginal, indigenous)", "East Asian Ancestry (e.g., China, Hong Kong, Japan, Macau, Mongolia, North Korea, South Korea, Taiwan)",
            "South Asian Ancestry (e.g., India, Bangladesh, Bhutan, Maldives, Nepal, Pakistan, Sri Lanka)", "Southeast Asian Ancestry (e.g., Brunei, Cambodia, Indonesia, Lao PDR, Malaysia, Myanmar, Philippines, Singapore, Thailand, Timor Leste, Vietnam)",
            "Not listed","Mixed / Multiple"};
}
