/*
 * Saves the chosen language code to language.txt in the config directory, then fills the shared
 * StaticConfig message fields with Chinese or English text. The file write comes first, and an
 * IOException from it is ignored, so the in-memory strings still switch when the file cannot be
 * written. Only the exact code "ZH" selects Chinese; "EN" and any other value take the English
 * branch.
 */
package belmevel.android;

import belmevel.android.common.fileDir;

import java.io.FileWriter;
import java.io.IOException;

public class selectLanguage {
    /**
     * The argument must be non-null, since it is written and then compared with equals. Callers
     * such as the setting screen pass "ZH" or "EN" and set StaticConfig.lauguage themselves.
     */
    public static void selectLA(String lauguage){
        FileWriter fw;
        try {
            // Passing false opens the file in overwrite mode, so it holds only the latest code
            // instead of appending one code per call.
            fw = new FileWriter(fileDir.CONFIGDIR+"language.txt",false);
            fw.write(lauguage);
            fw.close();
        } catch (IOException e) {

        }
        // The comparison is case-sensitive, so "zh" would get the English strings.
        if(lauguage.equals("ZH")){
            StaticConfig.PositiveButtonStr="确认";
            StaticConfig.WaitingMessageStr="等待中";
            StaticConfig.CannotcreatedirMessageStr="无法创建目录：";
            StaticConfig.unabletostartrecordMessageStr=" 无法开始录音";
            StaticConfig.noidunabletostartsessionMessageStr="没有id，无法启动录音";
            StaticConfig.unabletostartsessionMessageStr="无法启动录音，文本无效，或存在已完成的录音，请检查";
            StaticConfig.RecordingMessageStr="录音中";
            StaticConfig.PleaseAuthorizeMessageStr="请授权软件使用麦克风";
            StaticConfig.SelectAuthorizationMessageStr="选择ok->跳转到系统设置->选择权限->开启";
            StaticConfig.nofilenameMessageStr="文件名不存在";
            StaticConfig.nofileMessageStr="文件不存在";
            StaticConfig.LenghincorrectMessageStr="长度不正确";
            StaticConfig.SignalistooshortMessageStr="声音太短";
            StaticConfig.FileerrorMessageStr="文件错误";
            StaticConfig.NomemoryforlongspeechMessageStr="内存不足";
            StaticConfig.FilereaderrorMessageStr="文件读取错误";
            StaticConfig.FailtoclosefileMessageStr="关闭文件失败";
            StaticConfig.nospeechMessageStr="没有声音";
            StaticConfig.PlkesiungreenMessageStr="点击停止按钮时请保持静默";
            StaticConfig.PlkesiunredMessageStr="请在倒数结束后发声";
            StaticConfig.SpeechistooshortMessageStr="声音过短!!";
            StaticConfig.speakloudlyMessageStr="声音过大!";
            StaticConfig.recordinginenvironmentMessageStr="请在安静环境录音!";
            StaticConfig.speechisnoisyMessageStr="留意噪声来源";
            StaticConfig.PleasespeakloudlyMessageStr="声音过小!";
            // The alert text is three sentences joined by \n with a trailing newline, so it shows
            // as separate lines in whatever view displays it.
            StaticConfig.settingAlertMessage="周围环境保持安静。\n不要靠近各类电器，包括空调、风扇、电脑。\n发音时不要出现其他杂音，例如无关说话声、咳嗽声、音乐声、汽车鸣笛等各类杂音。\n";
        }else{
            // The English set assigns the same fields as the Chinese set, so either branch leaves
            // every message field filled.
            StaticConfig.PositiveButtonStr="OK";
            StaticConfig.WaitingMessageStr="Waiting";
            StaticConfig.CannotcreatedirMessageStr="Can not create dir:";
            StaticConfig.unabletostartrecordMessageStr=" unable to start record";
            StaticConfig.noidunabletostartsessionMessageStr="no id, unable to start session";
            StaticConfig.unabletostartsessionMessageStr="Unable to start new session due to it's invalid or a same session had been finished";
            StaticConfig.RecordingMessageStr="Recording";
            StaticConfig.PleaseAuthorizeMessageStr="Please Authorize the Microphone！";
            StaticConfig.SelectAuthorizationMessageStr="Select OK -> Move To Setting Page -> Select Authorization -> Open";
            StaticConfig.nofilenameMessageStr="no file name";
            StaticConfig.nofileMessageStr="no file";
            StaticConfig.LenghincorrectMessageStr="Lengh incorrect";
            StaticConfig.SignalistooshortMessageStr="Signal is too short";
            StaticConfig.FileerrorMessageStr="File error";
            StaticConfig.NomemoryforlongspeechMessageStr="No memory for long speech";
            StaticConfig.FilereaderrorMessageStr="File read error";
            StaticConfig.FailtoclosefileMessageStr="Fail to close file";
            StaticConfig.nospeechMessageStr="no speech.";
            StaticConfig.PlkesiungreenMessageStr="Please keep silent after click stop button";
            StaticConfig.PlkesiunredMessageStr="Please keep silent when the red light!";
            StaticConfig.SpeechistooshortMessageStr="Speech is too short!!";
            StaticConfig.speakloudlyMessageStr="Please don't speak loudly!";
            StaticConfig.recordinginenvironmentMessageStr="Please recording in a quiet environment!";
            StaticConfig.speechisnoisyMessageStr="Check noise source";
            StaticConfig.PleasespeakloudlyMessageStr="Please speak loudly!";
            StaticConfig.settingAlertMessage="Keep your surroundings quiet.\nStay away from all kinds of electrical appliances, including air conditioners, fans, computers, etc.\nAvoid other noises during speaking, such as irrelevant speech, coughing, music, car whistle, etc.\n";
        }
    }
}
