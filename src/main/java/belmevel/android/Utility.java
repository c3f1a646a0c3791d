/*
 * Converts raw PCM audio files to WAV files by writing a 44-byte RIFF header followed by the
 * sample bytes, either for the whole input file or for a byte range of it. It also appends offset
 * records to a delimited text file, and reads or writes small local text files. Both pcmToWave
 * variants build the header through writeWavHeader before copying any samples, so the header's
 * length fields must be known in advance. Errors are logged through errorlog and reported by
 * return value (-1, false, "" or null), not by exceptions. writeOffset reads the shared static
 * mUSession when it logs.
 */
package belmevel.android;

import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Utility {

	/**
	 * Session read by getsessioninfo; it must be set before writeOffset is called with logging on,
	 * or that call fails and returns -1 without writing the record.
	 */
	public static Session mUSession;
	/**
	 * The header's data size is the whole input file length, and the method returns that length,
	 * or -1 on a failure.
	 */
	public static long pcmToWave(String inFilename
									, long beginsize
									, long endsize
									, String outFilename
									, int audioplaySample
									, int audioplayBitrate
									, int audioplayChannel) {
		FileInputStream in;
		FileOutputStream out;
		long size = 0;
		
		byte[] data = new byte[1024];

		try {
			File inFile = new File(inFilename);
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			size = inFile.length();

			writeWavHeader(out, size, audioplaySample, audioplayBitrate, audioplayChannel);

			int count = -1;
			long sum = 0;
			// The copy stops once more bytes are read than the length measured before the loop.
			while ((count = in.read(data)) > 0) {
				sum += count;
				if (sum > size) {
					break;
				}
				out.write(data, 0, count);
			}

			in.close();
			out.close();

		} catch (FileNotFoundException e) {
			errorlog.writelog("untilitypcmtowave---"+e);
			return -1;
		} catch (IOException e) {
			errorlog.writelog("untilitypcmtowave2---"+e);
			return -1;
		}
		return size;
	}
	
	/**
	 * Copies only bytes [beginsize, endsize) of the PCM file into the WAV and returns endsize -
	 * beginsize, or -1 on a failure.
	 */
	public static long pcmToWave2(String inFilename
			, long beginsize
			, long endsize
			, String outFilename
			, int audioplaySample
			, int audioplayBitrate
			, int audioplayChannel) {
		FileInputStream in;
		FileOutputStream out;
		long size = 0;
		
		byte[] data = new byte[1024];
		
		try {
			File inFile = new File(inFilename);
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);

			in.skip(beginsize);
			// Used both as the header's data length and as the copy limit, so the header matches
			// the bytes written.
			size = endsize-beginsize ;

			writeWavHeader(out, size, audioplaySample, audioplayBitrate, audioplayChannel);

			int count = -1;
			long sum = 0;
			while ((count = in.read(data)) > 0) {
				sum += count;
				// For example, with begin 1000 and end 3500 the size is 2500: reads of 1024 give
				// sums 1024 and 2048, then 3072, which is over 2500, so only 1024 - 572 = 452
				// bytes of that read are written, for 2500 in total.
				if (sum > size) {
					// write only the bytes still inside the requested range
					out.write(data, 0, (int) (count - (sum - size)));
					break;
				}
				out.write(data, 0, count);
			}
			
			in.close();
			out.close();
			
		} catch (FileNotFoundException e) {
			errorlog.writelog("untilitypcmtowave---"+e);
			return -1;
		} catch (IOException e) {
			errorlog.writelog("untilitypcmtowave2---"+e);
			return -1;
		}
		return size;
	}
	
	/**
	 * Logs the session id, the current number plus one, and the session text, joined by "<->";
	 * throws if mUSession is null.
	 */
	public static void getsessioninfo(){
		errorlog.writelog(mUSession.getSessionId()+"<->"+(mUSession.getCurNumber()+1)+"<->"+mUSession.getText());
	}
	
	
	/**
	 * Appends one record with begin and end to outfilename and returns end - begin, for example
	 * 1000 and 3500 give 2500. Any exception, including one from session logging, returns -1.
	 */
	public static long writeOffset(long begin ,long end
			,String outfilename
			,String PID,String UID
			,boolean iswirtelog){
		// Fills in the client IP first, so the logged line below carries it.
		if(StaticConfig.clientIp.equals("")){
			Utils.getClientIp();
		}
		try {			
			File infile = new File(outfilename);
		 	FileWriter fw;
		 	// The column header is written only when the file is new, so appended records keep a
		 	// single header line.
		 	if(infile.exists()){
		 		fw = new FileWriter(outfilename, true);
		 	}else{
		 		fw = new FileWriter(outfilename);
		 		fw.write("PID<->UID<->Enviroment<->Status<->StartTime<->EndTime<->Record<->Valid\r\n");//写入表头
		 	}
		 	String updpid = PID;
		 	String record = updpid+StaticConfig.SEG_OUT_CHAR+UID+StaticConfig.SEG_OUT_CHAR+"default"+StaticConfig.SEG_OUT_CHAR+"default"+
					StaticConfig.SEG_OUT_CHAR+begin+StaticConfig.SEG_OUT_CHAR+end+StaticConfig.SEG_OUT_CHAR+"Y"+StaticConfig.SEG_OUT_CHAR+"N\r\n"; 
		 	// Same fields as record plus the client IP and phone id; this longer form only goes to
		 	// the error log, never into the file.
		 	String printrecord = updpid+StaticConfig.SEG_OUT_CHAR+UID+StaticConfig.SEG_OUT_CHAR+"default"+StaticConfig.SEG_OUT_CHAR+"default"+
 					StaticConfig.SEG_OUT_CHAR+begin+StaticConfig.SEG_OUT_CHAR+end+StaticConfig.SEG_OUT_CHAR+"Y"+StaticConfig.SEG_OUT_CHAR+"N----"+StaticConfig.clientIp+"----"+StaticConfig.PhoneID+"\r\n";
		 	if (iswirtelog){
		 		errorlog.writelog(printrecord);
		 		getsessioninfo();
		 	}
		 	fw.write(record);
		 	fw.flush(); 
		 	fw.close();
		 	
		} catch (Exception e) {
			errorlog.writelog("untilitypcmtowave2---"+e);
			return -1;
		}
		return end-begin;
	}

	/**
	 任何一种文件在头部添加相应的头文件才能够确定的表示这种文件的格式。
	 wave是RIFF文件结构，每一部分为一个chunk，其中有RIFF WAVE chunk， FMT
	 Chunk，Fact chunk,Data chunk,其中Fact chunk是可以选择的
	 **/
	public static void writeWavHeader(FileOutputStream out, long totalAudioLen, long longSampleRate, int bitrate,
                                       int channels) throws IOException {
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the audio.
		// For example, 32000 audio bytes give 32036, stored little-endian as 0x24, 0x7D, 0, 0 in
		// bytes 4 to 7.
		long totalDataLen = totalAudioLen + 36;
		// Bytes per second, for example 16 bits at 16000 Hz in 1 channel gives 16 * 16000 * 1 / 8
		// = 32000.
		long byteRate = bitrate * longSampleRate * channels / 8;
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' '; // 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channels;//声道数量
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
		header[32] = (byte) (channels * bitrate / 8);
		header[33] = 0;
		header[34] = (byte) bitrate; // 每个样本的数据位数
		header[35] = 0;
		// Data chunk
		header[36] = 'd';//data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		
		try{
			out.write(header, 0, 44);
		}catch (Exception e) {}
	}
	
	/**
	 任何一种文件在头部添加相应的头文件才能够确定的表示这种文件的格式。
	 wave是RIFF文件结构，每一部分为一个chunk，其中有RIFF WAVE chunk， FMT
	 Chunk，Fact chunk,Data chunk,其中Fact chunk是可以选择的
	 **/
	public static void writeWavHeader(RandomAccessFile out, long totalAudioLen, long longSampleRate, int bitrate,
                                       int channels) throws IOException {
		// Same header layout as the FileOutputStream overload, for writing into a RandomAccessFile
		// at its current position. Here a write error propagates to the caller.
		long totalDataLen = totalAudioLen + 36;
		long byteRate = bitrate * longSampleRate * channels / 8;
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' '; // 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channels;//声道数量
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
		header[32] = (byte) (channels * bitrate / 8);
		header[33] = 0;
		header[34] = (byte) bitrate; // 每个样本的数据位数
		header[35] = 0;
		// Data chunk
		header[36] = 'd';//data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		
		out.write(header, 0, 44);
	}
	//读取本地文件
	public static String readFromLocal(String Pathname,String filename){
		// Each line, the last included, gets a trailing "\n". Any failure returns "", so a missing
		// file and an empty file give the same result.
		BufferedReader reader = null;
		String laststr = "";
		String tempString = null;
		try {
			File targetfile = new File(Pathname,filename);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(targetfile), "utf-8"));
			
			while ( (tempString = reader.readLine()) != null ){
				laststr += tempString + "\n";
			}
			reader.close();
		} catch (Exception e) {
			return "";
		}
		return laststr;
	}
	//写入本地
	public static boolean write2Local(String Pathname,String filename,String content){
		FileOutputStream fos = null;
		OutputStreamWriter  dos  = null;
		boolean res = true;
		try {
			// The directory is created first so that createFile can make the file inside it.
			createDir(Pathname);
			File mfile = createFile(Pathname,filename);			
			// Opening the stream truncates an existing file, so content replaces what was there
			// instead of being appended.
			fos = new FileOutputStream(mfile);
			dos = new OutputStreamWriter(fos, "UTF-8");
			dos.write(content);
			dos.flush();
		}catch (IOException e) {
			errorlog.writelog("Utilitywrite2Local---"+e);
			res = false;
		}finally{
			// Closing the byte stream also releases the file; the writer was flushed before this
			// point.
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					errorlog.writelog("Utilitywrite2Local---"+e);
				}
			}
		}
		return res;
	}
	//创建文件夹
	public static File createDir(String Pathname) { 
		File dir = null;
		// mkdirs creates any missing parent directories. Its result is not checked, so the
		// returned File may still not exist.
		dir = new File(Pathname+File.separator);     
		if (!dir.exists()) {      
			dir.mkdirs();     
		} 
		return dir;
	} 
	//创建文件
	public static File createFile(String Pathname,String filename) throws IOException {
		File mFile = null;
		mFile = new File(Pathname+File.separator+filename);
		// Does nothing if the file already exists; the same File is returned either way.
		mFile.createNewFile();
		return mFile;		
	}


	/**
	 * Returns the file's lines without line terminators, decoded with the platform default
	 * charset. An empty file gives an empty list; any failure gives null.
	 */
	public static ArrayList<String> readSDFile(String fileName) {
		
		try {
			
			ArrayList<String> word_list = new ArrayList<String>();	
			
			File file = new File(fileName);
			
			FileReader fr = new FileReader(file);
						
			BufferedReader bufr = new BufferedReader(fr);
	
			String line = null;			
			
			while ((line = bufr.readLine()) != null) {
				
				word_list.add(line);
														
			}
			
			bufr.close();
			
			fr.close();
			
			return word_list;
			
		} catch (Exception e) {
			
			return null;
			
		}
		
	}
}
