/*
 * Checks a region of a raw 16-bit little-endian PCM file from `offset` up to `offsetEnd`, or to
 * the end of the file. It reads only the first channel of each frame, in 10 ms windows. A first
 * pass over the file collects the overall mean, the sample extremes and the clipping counts. A
 * second pass reopens the file and stores one energy value per window. When flag B is 1, `locate`
 * marks the start and end windows of the loud region, and its timing checks run before the array
 * is sorted. The sorted energies then feed the clipping (A), dB (C) and level checks. The result
 * is "OK" or a localized message followed by its code.
 */
package belmevel.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

class checkWave3 {

	// offsetEnd 大于0时以其作为数据结束偏移，否则读取到文件末尾
	public static String isPcmOK(String filename, long offset,long offsetEnd,double checkDb, int DBThres,  int Rate, 
			int SilentTime, double clippingRatio, int nSampleHZ, int nChannels,int A,int B,int C) {
		// When all three check flags are zero, the file is never opened and "OK" is returned at
		// once.
		if (A==0 && B==0 && C==0)
		{
			return "OK";
		}
		if (filename==null)
		{
			// Each failure returns the text stored in `StaticConfig.langMap` for a code, then ":"
			// and that code, sometimes with a suffix that tells which read step failed.
			return  StaticConfig.langMap.get("a098") + ":a098";
		}
		File pWavefd = new File(filename);
		if (!pWavefd.exists())
		{
			return  StaticConfig.langMap.get("a099") + ":a099";
		}
			
		long nFileLength = pWavefd.length();
		
		Log.d("xxx",  "pWavefd.---" + pWavefd.toString());
		Log.d("xxx",  "pWavefd.length()---" + pWavefd.length());
		Log.d("xxx",  "nFileLength---" + nFileLength);
		Log.d("xxx",  "offsetEnd---" + offsetEnd);
	
		
		// This only guards `offsetEnd`; an `offsetEnd` of zero or less always passes here and
		// means the region ends at the file end.
		if (nFileLength < offsetEnd)
		{
			return  StaticConfig.langMap.get("a100")+ ":a100";
		}
		
		long lAvailableLength = 0;
		if (offsetEnd>0)
		{
			lAvailableLength = offsetEnd-offset;	//有结束偏移
		}
		else
		{
			lAvailableLength = nFileLength-offset;	//无结束偏移，读取到文件末尾
		}
		

		// Integer arithmetic for 16000 Hz stereo gives 16000*2/100*2*4 = 2560 bytes, which is four
		// 10 ms windows of 16-bit frames.
		if (lAvailableLength < nSampleHZ * nChannels / 100 * 2 * 4) { 
			// 需要至少4个小段才可以进行检测
			return  StaticConfig.langMap.get("a101")+ ":a101";
		}
		
		
		FileInputStream pWavefd2 = null;
		
		try {
			pWavefd2 = new FileInputStream(pWavefd);
	    	// Both passes open a fresh stream and skip to `offset`, because a `FileInputStream`
	    	// cannot be rewound.
	    	pWavefd2.skip(offset);
		} catch (Exception e)
		{
			if(pWavefd2!=null)
		    {   
		        try {
					pWavefd2.close();
					return  StaticConfig.langMap.get("a102")+ ":a102";
				} catch (IOException e1) {
					return  StaticConfig.langMap.get("a102")+ ":a102";
				}
		        
		        
		    }  
		    else  
		    {	   
		    	return  StaticConfig.langMap.get("a102")+ ":a102";
			}			
		}
		
    	
		double 	silentSegLen 	= 0.01;	//以10ms为窗体

        // Bytes are turned into frames by dividing by 2 bytes and by the channel count, so 100000
        // bytes of stereo data give 25000 frames.
        long 	dataLeftLength = (lAvailableLength) / 2 / nChannels;	//左声道

        int 	dataLen = (int) (nSampleHZ * silentSegLen);	//数据元素个数
        int 	hands  = (int) Math.floor((double)dataLeftLength / (double)dataLen); //需要读取小段的个数
        int 	lastHandSize = (int) (dataLeftLength % dataLen);
        double 	left_num = 1.0 / ((double) dataLen);

        double[] subsections = null;
		try {
	        if (lastHandSize > 0) {
	            hands = hands + 1;
	        }
	        subsections = new double[hands];
	        for (int i = 0; i < hands; i++) {
	            subsections[i] = 0.0;
	        }
		} catch (Exception e)
		{
			return  StaticConfig.langMap.get("a103") + ":a103";
		}
        	
        
        // One full window holds `dataLen` frames of every channel, while `sh_buffer` keeps only
        // the first channel's sample of each frame.
        byte[] buffer        	= new byte[dataLen  * nChannels * 2]; //buffer，用于存放读取的pcm音频数据数据，用byte   
        short[] sh_buffer 		= new short[dataLen]; //数据缓存区，short数值  
        byte[] buffer_left      = null;
	
        if (lastHandSize > 0) {
            buffer_left = new byte[lastHandSize * nChannels * 2];      // 最后分段
        }
    
		double leftAvg = 0.0;		 //求左声道分段和，求左声道平均值,临时使用   
		int 	Sample_count = 0;
        // Samples at or beyond ±30000 count as clipped, in the counts `UpClipNum` and `DwClipNum`.
        int FixedValue = 30000;
 
        int UpClipNum = 0;
        int DwClipNum = 0; 
        
        int buffer_len = 0;
 
        // Both extremes start at 0, so `fMax` never ends below 0 and `fMin` never above 0, even
        // when the data has only one sign.
        short fMax = 0, fMin = 0;
        
        for (int index = 0; index < hands; index++) 
        {   
        	   
        	//处理最后一个分段
        	if ((index < hands - 1) || (lastHandSize == 0)) 
        	{
        		buffer_len = buffer.length;
        		
        		try 
        		{
					// A short read counts as a failure and is not retried.
					if (pWavefd2.read(buffer) != buffer_len) 
					{
						pWavefd2.close();
						return  StaticConfig.langMap.get("a104")+ ":a104";
					}
				} catch (Exception e) 
				{
					try {
						pWavefd2.close();
						return  StaticConfig.langMap.get("a102")+ ":a102-1-1";
					} catch (IOException e1) {
						return  StaticConfig.langMap.get("a102")+ ":a102-1-2";
					}
				}
        		for (int iii = 0; iii < dataLen; iii++) 
        		{
        			// The low byte is added to the high byte shifted left by 8. The cast to short
        			// makes the value signed, so the bytes 0x00, 0x80 give -32768.
        			sh_buffer[iii] = (short)((buffer[iii * nChannels * 2] & 0xff) + ((buffer[iii * nChannels * 2 + 1] & 0xff) << 8));
        		}
        		
        		buffer_len = dataLen;
        		
        	} 
        	else {
        		try {
        			if (pWavefd2.read(buffer_left) != buffer_left.length) {
        				pWavefd2.close();
        				return  StaticConfig.langMap.get("a104")+ ":a104-2";
        			}
				} catch (Exception e) {		               
					try {
						pWavefd2.close();
						return  StaticConfig.langMap.get("a102")+ ":a102-2-1";
					} catch (IOException e1) {
						return  StaticConfig.langMap.get("a102")+ ":a102-2-2";
					}
				}
        		for (int iii = 0; iii < lastHandSize; iii++) {
        			sh_buffer[iii] = (short)((buffer_left[iii * nChannels * 2] & 0xff) + ((buffer_left[iii * nChannels * 2 + 1] & 0xff) << 8));
        		}
        		
        		// The tail past the partial data is zeroed, but only `lastHandSize` samples are
        		// counted, through `buffer_len`.
        		for (int iii = lastHandSize; iii < dataLen; iii++) {
        			sh_buffer[iii] = 0;
        		}

        		buffer_len = lastHandSize;
        	}
        	
        	long sumLeft = 0;	//该分段和，左声道临时使用   
        	for (int ii = 0; ii < buffer_len; ii++) 
        	{
                Sample_count++;
                sumLeft += sh_buffer[ii];
                if(sh_buffer[ii] > fMax)fMax = sh_buffer[ii];
                if(sh_buffer[ii] < fMin)fMin = sh_buffer[ii];
                if(sh_buffer[ii] >= FixedValue)UpClipNum++;
                if(sh_buffer[ii] <= -FixedValue)DwClipNum++;
        	}
          
        	double temLeft = (double) sumLeft;
        	
			leftAvg += temLeft * left_num;    // 每个分段的和都除以固定的分段长度 dataLen
		}
       
        try 
        {  
        	pWavefd2.close();  
        } catch (IOException e)  
        {  
        	return  StaticConfig.langMap.get("a105")+ ":a105";
        }  
        
        int GLOBAL_OFFSET = 2;	//统计时最少使用的低能量分段个数
        // This is 5% of the windows, floored and raised to at least 2, so 157 windows give 7.
        int NUM_PERCENT = hands * 5 / 100;
        if (NUM_PERCENT < GLOBAL_OFFSET) {
            NUM_PERCENT = GLOBAL_OFFSET;
        }  
        leftAvg = leftAvg * (double) dataLen / (double) dataLeftLength;	//全部样本的平均值
        // This is the percentage of analysed samples that reach the clipping bound; `Sample_count`
        // ends equal to `dataLeftLength`.
        double clipRatio = (UpClipNum + DwClipNum) * 100.0 / Sample_count;
        

        /*
         * 第二次遍历，根据求得的和的平均值，求其方差
         */
		
		pWavefd2 = null;
    	try {
			pWavefd2 = new FileInputStream(pWavefd);
			
	    	pWavefd2.skip(offset);
		} catch (Exception e)
		{
			if(pWavefd2!=null)
		    {   
		        try {
					pWavefd2.close();
					
					return  StaticConfig.langMap.get("a102")+ ":a102-3-1";
					
				} catch (IOException e1) {
					return  StaticConfig.langMap.get("a102")+ ":a102-3-2";
				}
		        
		        
		    }  
		    else  
		    {	   
		    	return  StaticConfig.langMap.get("a102")+ ":a102-3-2";
			}			
		}
        

        for (int index = 0; index < hands; index++) {
        	
        	int buffer_len1 = 0;
        	
            if ((index < hands - 1) || (lastHandSize == 0)) {
            	
        		try {
					if (pWavefd2.read(buffer) != buffer.length) {
						pWavefd2.close();
						return  StaticConfig.langMap.get("a104")+ ":a104-3";
					}
				} catch (Exception e) {
		            try {
						pWavefd2.close();
				    	return  StaticConfig.langMap.get("a102")+ ":a102-4-1";
						
					} catch (IOException e1) {
				    	return  StaticConfig.langMap.get("a102")+ ":a102-4-2";
					}
				}
        		
				for (int iii = 0; iii < dataLen; iii++) {
					sh_buffer[iii] = (short)((buffer[iii * nChannels * 2] & 0xff) + ((buffer[iii * nChannels * 2 + 1] & 0xff) << 8));
				}
				
            	buffer_len1 = dataLen;
            	
            } else {
            	
        		try {
					if (pWavefd2.read(buffer_left) != buffer_left.length) {
						pWavefd2.close();
						return  StaticConfig.langMap.get("a104")+ ":a104-4";
					}
				} catch (Exception e) {
		            try {
						pWavefd2.close();
						
				    	return StaticConfig.langMap.get("a102")+ ":a102-5-1";
						
					} catch (IOException e1) {
				    	return  StaticConfig.langMap.get("a102")+ ":a102-5-2";
						
					}
				}
        		
				for (int iii = 0; iii < lastHandSize; iii++) {
					sh_buffer[iii] = (short)((buffer_left[iii * nChannels * 2] & 0xff) + ((buffer_left[iii * nChannels * 2 + 1] & 0xff) << 8));
				}
				for (int iii = lastHandSize; iii < dataLen; iii++) {
					sh_buffer[iii] = 0;
				}
            	buffer_len1 = lastHandSize;
            }
            double leftNum = 0.0;
            for (int ii = 0; ii < buffer_len1; ii++) {
               double sampleValue = sh_buffer[ii];
               // Each window's energy is the sum of squared deviations from the global mean,
               // divided by `dataLen`. The partial last window is divided the same way.
               leftNum += (sampleValue - leftAvg) * ((sampleValue - leftAvg)* left_num);
            }
            subsections[index] = leftNum;
        }

   
	    try {
	      pWavefd2.close();
      
      } catch (IOException e) {
    	  return  StaticConfig.langMap.get("a105")+ ":a105-2";
      }
      double te = 0;
      
	  // Flag B takes the start window `pos[0]` and the end window `pos[1]` from `locate`, and
	  // turns window counts into seconds as count*`dataLen`/`nSampleHZ`.
	  if(B==1)
	  {
	        int[] pos = new int[2];
	        locate(subsections,pos);
	        if(pos[0] >= pos[1])
	        {
	            return  StaticConfig.langMap.get("a106")+ ":a106";
	        }
	        
	        // For example, `pos` 20..120 at 160-sample windows and 16 kHz gives 100*160/16000 =
	        // 1.0 s, which fails when `SilentTime` is 1000 or more.
	        te=(double)((pos[1] - pos[0])*dataLen)/nSampleHZ;
	        
	        if(te*1.0 <= SilentTime*1.0/1000)//有效段时长不超过 SilentTime 毫秒
	        {
	      	  return  StaticConfig.langMap.get("a109")+ ":a109";
	        }
	        
	        te=(double)(pos[0]*dataLen)/nSampleHZ;
	        if(te*1.0 <= DBThres*1.0/1000)//开头空白不超过 DBThres 毫秒
	        {
	      	  return  StaticConfig.langMap.get("a107")+ ":a107";
	        }
	        
	        // Trailing time counts the frames from the start of window `pos[1]` to the end of the
	        // data.
	        te=(double)(dataLeftLength - pos[1]*dataLen)/nSampleHZ;
	        if(te*1.0 <= Rate*1.0/1000)//结尾空白不超过 Rate 毫秒
	        {
	      	  return  StaticConfig.langMap.get("a108")+ ":a108";
	        }
	        
	        // When only B is requested, the clipping, dB and level checks below are skipped.
	        if (B==1 && A==0 && C==0)
	      	  return "OK";
	        
	  }
        
        int nMax = 0;
        // Sorting has to come after `locate`, which needs the windows in time order. After
        // sorting, the first `NUM_PERCENT` entries are the quietest windows.
        Arrays.sort(subsections, 0, subsections.length);

        double leftRes = 0.0;
        double leftStart = 0.0;

        
        /**
		 * 统计数据
		 */
		for (int i=0; i<hands; i++){
			leftRes += subsections[i];
            if (i < NUM_PERCENT) {
                leftStart += subsections[i];
            }	
		}
		
		double db = 0.0;
		// Adding 1.0E-8 keeps both averages above zero, so the division and `log10` stay finite
		// for fully silent input.
		leftRes = leftRes / (double) hands + 1.0E-8;		//求左声道平均能量
        leftStart = leftStart / (double) NUM_PERCENT + 1.0E-8;
        
		if (NUM_PERCENT == 0) {
			if (hands ==0)
			{
				clipRatio = 0;
				fMin = 0;
			}
			else
				nMax = fMax;
        } else {
        	// The result is the mean window energy over the mean of the quietest windows, in dB,
        	// so a ratio of 100 gives 20 dB.
        	db = 10.0 * Math.log10(leftRes / leftStart);	
        	nMax = fMax;
        }
        
        if (clipRatio>clippingRatio && A==1)
        	return  StaticConfig.langMap.get("a110") + ":a110";
        
        if (db<checkDb && C==1)
        	return  StaticConfig.langMap.get("a111") + ":a111";
        
        // These level checks run whenever any flag is set, unless the B-only return above was
        // taken. A peak-to-peak range under 3000 fails, and so does a largest absolute sample
        // under 2000.
        if ((nMax-fMin)<3000)
        	return  StaticConfig.langMap.get("a112") + ":a112";
        
        // `Math.abs` on the short promotes it to int, so -32768 gives 32768.
        int maxLR = nMax>Math.abs(fMin)?nMax:Math.abs(fMin);
        
        if (maxLR<2000)
        	return  StaticConfig.langMap.get("a113") + ":a113";
        
		
		return  "OK";
		
	}
	
	
    /**
     * Finds the start and end indices of the loud region in an array of window energies and writes
     * them to `endpos[0]` and `endpos[1]`, so `endpos` needs at least two slots.
     */
    public static void locate(double[] array7,int[] endpos)
    {
    	int Len = array7.length;
    	
    	if(Len <= 0)
    	{
          endpos[0] = 0;
          endpos[1] = 0;
          return;
        }

    	int nStartOffset = 0;
        for (int i = 0; i < Len; i++ )
        {
        	 // The first window with energy above 1 becomes the reference point; if no window
        	 // exceeds 1, the reference stays at 0.
        	 if ( array7[i] > 1 )
        	 {
            	 nStartOffset = i;
            	 break;
        	 }
        }

    	// Ten windows from the reference are needed to set the thresholds. Otherwise the middle
    	// third is returned, so a `Len` of 30 gives 10 and 20.
    	if(nStartOffset + 10 >= Len)
    	{
          endpos[0] = Len / 3;
          endpos[1] = Len / 3 * 2;
          return;
        }
    	double fWinPart,fMax, fMin;
    	fWinPart = fMax = fMin = array7[nStartOffset];
    	
    	for (int i = 0; i<10; i++)
    	{
    		if(array7[nStartOffset + i] > fMax)fMax = array7[nStartOffset + i];
    		if(array7[nStartOffset + i] < fMin)fMin = array7[nStartOffset + i];
    	}
    	// Square roots move to an amplitude scale. The low threshold is the minimum plus 3% of the
    	// range, capped at 4 times the minimum, and the high threshold is 9 times the low one.
    	// Both are squared back. For example, min 100 and max 10000 give 10 and 100, then 12.7, so
    	// low ≈ 161.3 and high ≈ 13064.
    	fMax = Math.sqrt(fMax);
    	fMin = Math.sqrt(fMin);
    	fWinPart = (fMax - fMin) * 3.0/100.0 + fMin;
    	if (fWinPart > fMin * 4.0) fWinPart = fMin * 4.0;
    	
    	fMax = fWinPart * 9.0;
    	fMin = fWinPart;
    	fMax *= fMax;
    	fMin *= fMin;
    	
    	int nEnd = Len - 1;
    	int nHigh = nStartOffset;
    	int nLow = nEnd;
    	
    	// 从前向后：找到第一个先超过低门限、并在回落到低门限之前达到高门限的位置
    	int i = nStartOffset;
    	while (i < nEnd)
    	{
    		while (i < nEnd && array7[i] < fMin)
    			i++;
    		if (i >= nEnd) break;
    		
    		int j = i;
    		boolean bFindLow = false;
    		// An onset needs the energy, after rising above the low threshold, to reach the high
    		// threshold before it drops back below low. A drop resumes the scan after that window.
    		while (true)
    		{
    			if (array7[j] < fMin) {
    				i = j + 1;
    				bFindLow = true;
    				break;
    			}
    			if (array7[j] >= fMax) {
    				nHigh = j;
    				break;
    			}
    			if (++j >= nEnd) break;
    		}
    		if (bFindLow) continue;
    		
    		// When the first window above low already reaches high, the start moves back by one
    		// window.
    		if (j < Len && j == i)
    			nHigh--;
    		break;
    	}
    	
    	// 从后向前：同样的规则查找结束位置
    	int k = nEnd;
    	// The backward scan mirrors the forward one to find the end; when the last run reaches
    	// high in its first window, the end moves forward by one.
    	while (k > 0)
    	{
    		while (k > 0 && array7[k] < fMin)
    			k--;
    		if (k <= 0) break;
    		
    		int nSegStart = k;
    		int j = k;
    		boolean bFindLow = false;
    		while (true)
    		{
    			if (array7[j] < fMin) {
    				k = j - 1;
    				bFindLow = true;
    				break;
    			}
    			if (array7[j] >= fMax) {
    				nLow = j;
    				break;
    			}
    			if (--j <= 0) break;
    		}
    		if (bFindLow) continue;
    		
    		if (j > 0 && j == nSegStart)
    			nLow++;
    		break;
    	}

       // An end index outside 2..Len-2 becomes Len-2, and a start index outside 2..Len-2 becomes
       // 1. If no end onset is found, `nLow` stays at Len-1 and is clamped to Len-2.
       if(nLow>=(Len-1) || nLow<=1)
            nLow = Len-2;
       if (nHigh<=1 || nHigh>=(Len-1))
		   nHigh = 1;
   
        endpos[0] = nHigh;
        endpos[1] = nLow;
    }

    
    public static void main(String[] args) 
    {
    
    }
    	
}
