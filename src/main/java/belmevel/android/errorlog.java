/*
 * Appends timestamped lines to text files under `fileDir.LOG_DIR`, creating the directory when
 * needed. `writelog` writes to log.txt, renames it to an archive name once it exceeds 30000 bytes,
 * and also stores its two formatted timestamps in `StaticConfig`. `writepinglog` appends to a file
 * named from `ProjectNUM` and the current second. Each line holds time, `speakeruid`, `ProjectNUM`
 * and the message, and any `IOException` is ignored.
 */
package belmevel.android;

import belmevel.android.common.fileDir;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class errorlog {
	
	
    public static void  writelog(String message)
    {
    	
    	File file = new File(fileDir.LOG_DIR);
		// The result of `mkdirs` is not checked; if it fails, the write below throws an
		// `IOException`, which is ignored.
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
    	
		
		
    	try {
    		File file2 = new File(fileDir.LOG_DIR + "/log.txt");
			FileWriter fw;
			File file3;
			
	
			
    		//GMT+8:00
    		SimpleDateFormat dataformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); 
    		long now = Calendar.getInstance().getTimeInMillis(); 
    		long zoneOffset = 28800000;//8*60*60*1000
    		// Subtracting the device's raw zone offset minus 8 hours gives the wall-clock time at
    		// UTC+8. `getRawOffset` leaves out daylight saving time.
    		String beidatime = dataformat.format(now - (TimeZone.getDefault().getRawOffset() - zoneOffset));
    		String areatime = dataformat.format(now);
    		
			// Every call updates these shared `StaticConfig` fields as a side effect, even when
			// the write later fails.
			StaticConfig.BeiJingTimeZone = beidatime;
			StaticConfig.AreaTimeZone = areatime;
			
			// Above 30000 bytes, log.txt is renamed with `speakeruid` and the UTC+8 stamp, and the
			// append below then creates a new log.txt. The result of `renameTo` is ignored.
			if(file2.exists() && file2.length() > 30000)
			{
				file3 = new File(fileDir.LOG_DIR+"/android_" + StaticConfig.speakeruid + "_" + beidatime + "_log.txt");
				file2.renameTo(file3);
			}
			
			fw = new FileWriter(fileDir.LOG_DIR + "/log.txt", true);
    		fw.write(beidatime + "----" + StaticConfig.speakeruid + "----" + StaticConfig.ProjectNUM + "----" + message + "\r\n"); 
    		fw.close();
    		
    	} catch (IOException e) {
    		
    		
    	}
    			
		
    	
    }
    
    public static void  writepinglog(String message)
    {
    	
    	File file = new File(fileDir.LOG_DIR);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
    	
    	try {	
			File file2;
			FileWriter fw;
			SimpleDateFormat format=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); 	
			
			
    		
    		String	Timetime = format.format(new Date());
			
			file2 = new File(fileDir.LOG_DIR+"/android_" + StaticConfig.speakeruid + "_" + Timetime + "_log.txt");
			if (file2.exists()) {
				if (file2.length() > 10000) {
					Timetime = format.format(new Date());
				}
			}
    		// The file name changes every second, so only lines written within the same second
    		// share a file.
    		fw = new FileWriter(fileDir.LOG_DIR + "/android_" + StaticConfig.ProjectNUM + "_" + Timetime + "_log.txt", true);
    		fw.write(Timetime + "----" + StaticConfig.speakeruid + "----" + StaticConfig.ProjectNUM + "----" + message + "\r\n"); 
    		fw.close();
    		
    	} catch (IOException e) {
    		
    	}
				
    	
    }
    
    
    
}
