/*
 * Lets the user draw freehand strokes on a grey bitmap and logs each touch step as a text record.
 * onTouchEvent starts a Path for each touch, and touch_start and touch_move build it up. touch_up
 * paints the path into the bitmap behind mCanvas and appends it to savePath, while each step also
 * appends a SaveInfo to SaveInfoPath. undo rebuilds the bitmap by replaying the remaining strokes,
 * clear drops everything, and save writes the bitmap as a JPEG through makeFilePath before
 * starting over. Both lists are static, so all instances share them and each constructor replaces
 * them.
 */
package belmevel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DrawView extends View {

	private int screenWidth;
	private int screenHeight;
    private Paint mPaint;
    /**
     * Last accepted touch point; touch_move measures the tolerance from it and uses it as the
     * curve's control point.
     */
    private float mX, mY;
    /**
     * Minimum movement in pixels on either axis before a move event extends the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Bitmap mBitmap;
    /**
     * Finished strokes in drawing order; undo replays them onto a blank bitmap, so this list has
     * to hold every stroke the bitmap should show.
     */
    private static List<DrawPath> savePath;
    /**
     * One record per down, accepted move and up event, in event order.
     */
    private static List<SaveInfo> SaveInfoPath;
    
    
    private DrawPath drawPath;
    private SaveInfo saveInfo;
    
    
    private class DrawPath{
        public Path path;
        public Paint paint;
    }
    
    /**
     * One touch record kept as strings: screen size PX/PY, point x/Y, time in milliseconds, stroke
     * width "15", and TQD "1" for down, "2" for move, "3" for up.
     */
    private class SaveInfo{
    	
        public String PX;
        public String PY;
        public String x;
        public String Y;
        public String timesec;
        public String paint;
        public String TQD;
    }
    
    public DrawView(Context context, int width, int height) {
        super(context);
        SaveInfoPath = new ArrayList<SaveInfo>();
        screenWidth = width;
        screenHeight = height;
        screenHeight =height;
        mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with grey (210,210,210), the same background that undo, clear and save
        // restore.
        mBitmap.eraseColor(Color.rgb(210,210,210));
        invalidate();
        mCanvas = new Canvas(mBitmap);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(15);
        mPaint.setColor(0XFF000000);
        savePath = new ArrayList<DrawPath>();
    }

    /**
     * Draws the committed strokes, then the stroke in progress on top; mPath is null between
     * strokes because touch_up clears it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        if(mPath != null){
            canvas.drawPath(mPath, mPaint);
        }
    }
    
    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        saveInfo = new SaveInfo();
        saveInfo.TQD = "1";
    	saveInfo.PX = String.valueOf(screenWidth);
        saveInfo.PY = String.valueOf(screenHeight);
        saveInfo.paint = "15";
        saveInfo.x = String.valueOf(x);
        saveInfo.Y = String.valueOf(y);
        String timesec2 = String.valueOf(System.currentTimeMillis());
        saveInfo.timesec = timesec2;
        SaveInfoPath.add(saveInfo);
    }
    private void touch_move(float x, float y,MotionEvent event) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(mY - y);
        	// Example: from (100,100), a move to (102,103) is skipped and mX/mY stay put, so the
        	// next event is still measured from (100,100); a move to (110,104) passes.
        	if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves to the midpoint with the previous point as control, so (100,100) then
                // (110,104) ends at (105,102); that midpoint is what gets logged.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                saveInfo = new SaveInfo();
                saveInfo.TQD = "2";
            	saveInfo.PX = String.valueOf(screenWidth);
                saveInfo.PY = String.valueOf(screenHeight);
                saveInfo.paint = "15";
                saveInfo.x = String.valueOf((mX+x)/2);
                saveInfo.Y = String.valueOf((mY+y)/2);
                String timesec = String.valueOf(System.currentTimeMillis());
                saveInfo.timesec = timesec;
                SaveInfoPath.add(saveInfo);
                mX = x;
                mY = y;
        	}
    }
    private void touch_up() {
        // Extends the path to the last accepted point, not to where the finger lifted, then
        // commits it to the bitmap.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);
        saveInfo = new SaveInfo();
        saveInfo.TQD = "3";
    	saveInfo.PX = String.valueOf(screenWidth);
        saveInfo.PY = String.valueOf(screenHeight);
        saveInfo.paint = "15";
        saveInfo.x = String.valueOf(mX);
        saveInfo.Y = String.valueOf(mY);
        String timesec = String.valueOf(System.currentTimeMillis());
        saveInfo.timesec = timesec;
        SaveInfoPath.add(saveInfo);
        savePath.add(drawPath);
        mPath = null;
    }
    
    public void undo(){
        // The bitmap is replaced with a blank one before replaying; with no stroke to undo it
        // simply stays blank.
        mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        mBitmap.eraseColor(Color.rgb(210,210,210));
        invalidate();
        if(savePath != null && savePath.size()>0){
            savePath.remove(savePath.size()-1);
            // Drops the undone stroke's log records: from its up record back to its down record.
            while(SaveInfoPath.size()>0 && !"1".equals(SaveInfoPath.remove(SaveInfoPath.size()-1).TQD)){
            }
            Iterator<DrawPath> iter = savePath.iterator();
            while(iter.hasNext()){
                DrawPath drawPath = iter.next();
                // Every stored paint is the shared mPaint, so replayed strokes use its current
                // settings.
                mCanvas.drawPath(drawPath.path, drawPath.paint);
            }
            invalidate();
        }
    }

    public void redo(){
    }
    
    public void clear(){
        mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        mBitmap.eraseColor(Color.rgb(210,210,210));
        invalidate();
        // The bitmap is blanked in every case, but the lists reset only when at least one stroke
        // exists.
        if(savePath != null && savePath.size()>0){
            savePath = new ArrayList<DrawPath>();
            SaveInfoPath = new ArrayList<SaveInfo>();
            invalidate();
        }
    }
    
    public int save(String filename){
    	int i=0;
        // The JPEG is written, and both histories reset, only when at least one stroke exists and
        // the file opens. Returns 1 if it saved and 0 otherwise; a failed save keeps the drawing.
        if(savePath != null && savePath.size()>0){
            if(!makeFilePath(filename+StaticConfig.JPEG_OUT_FILE)){
                return 0;
            }
            savePath = new ArrayList<DrawPath>();
            SaveInfoPath = new ArrayList<SaveInfo>();
            i = 1;
        }
        // Replacing the bitmap rather than erasing it leaves the old one untouched for the encoder
        // thread that makeFilePath handed it to.
        mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        mBitmap.eraseColor(Color.rgb(210,210,210));
        invalidate();
        return i;
    }
    
    /**
     * Opens the file on the calling thread and returns false if that fails; JPEG encoding at
     * quality 100 runs on a new thread, so true means only that the file opened.
     */
    public boolean makeFilePath(String filePath){
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(filePath));
            final FileOutputStream f= fos;
            final Bitmap bitmap = mBitmap;
                        new Thread()
                        {
                            public void run()
                            {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, f);
                            }
                        }.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    private void savePackageFile(String filePath,String sourcetext){
        try {
            OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(filePath,true),"UTF-8");
            Iterator<SaveInfo> iter = SaveInfoPath.iterator();
            fos.write("屏幕分辨率X" + "\t" + "屏幕分辨率Y" + "\t" + "点X" + "\t" + "点Y" + "\t" + "时间" + "\t" + "线条粗细" + "\t" + "抬起按下标记" + "\t" + "源文本" + "\n");
            while(iter.hasNext()){
            	SaveInfo saveInfo = iter.next();
                fos.write((saveInfo.PX + "\t" + saveInfo.PY + "\t" + saveInfo.x + "\t" + saveInfo.Y + "\t" + saveInfo.timesec + "\t" + saveInfo.paint + "\t" + saveInfo.TQD + "\t" + sourcetext + "\n"));
                fos.flush();
            }
            fos.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        // Each touch gets a new Path and DrawPath; the DrawPath shares mPaint and reaches savePath
        // only on the up event.
        case MotionEvent.ACTION_DOWN:
            mPath = new Path();
            drawPath = new DrawPath();
            drawPath.path = mPath;
            drawPath.paint = mPaint;
            touch_start(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            touch_move(x, y,event);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            touch_up();
            invalidate();
            break;
        }
        // Returns true for every action so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }
    
}
