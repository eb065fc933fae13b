/*
 * Draws a text-selection overlay for a page of laid-out words and turns the selection into notes,
 * copies or searches. Touch callbacks map finger positions to WordInfo entries of the PageWordInfo
 * given by setPageInfo. The first press and drag choose a short run of words, and later drags move
 * the start or end handle. onDraw paints highlight rectangles and handle bars only while note mode
 * is on, and while painting it records the start and end words into mPageNote and the handle hit
 * rectangles read by checkHandle. A NotePopMenu shows a magnifier built on a shared overlay bitmap
 * and a popup whose taps return through onNoteMenuTapConfirmed, which hands mPageNote to the
 * NoteProvider or clears the view.
 */
package com.elnoren.reader.curl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.elnoren.reader.phone.R;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageNote;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.note.NotePopMenu;

/**
 * Implements the popup menu listener, so menu taps and tag-dialog dismissals come back to this
 * view.
 */
public class NoteDrawView extends View implements NotePopMenu.OnNoteMenuClickListener {
	public interface NoteProvider{
		/**
		 * Called with the current selection and the menu id that triggered it: 1 and 5 from menu
		 * taps (5 carries the chosen color, 1 passes 0), and 2 after a non-empty tag is entered.
		 */
		public abstract int onDrawNote(PageNote note,int id,int color);
	}
	
    private Context mContext; 
    private NoteProvider mNoteProvider;	 
    private ReaderViewActionListener actionListener;

    /**
     * Only style 1 is painted by doDraw; any other value leaves the selection unpainted once the
     * first press ends.
     */
    public int mNoteStyle;
    public Paint mPaint; 
    
	private Paint splitPaint;
    private float mZoomValue = 1.0f;
    
    private NotePopMenu mNoteMenu;
    
    private PageWordInfo mPageInfo;
    private PageNote mPageNote;
    
    /**
     * Selection endpoints; the fields are assigned only in initMember and later changes go through
     * setWordInfo.
     */
    private WordInfo mBeginWord;
    private WordInfo mEndWord;
    private Point bgSize;
    /**
     * isFirstTouchDown is true from the first press of a selection until that finger lifts;
     * isFirstTouchUp turns true when that first gesture ends or the magnifier is hidden, and later
     * releases and clearView reset it.
     */
    private boolean isFirstTouchUp = false;
    private boolean isFirstTouchDown = false;
    private boolean mDrawNoteMode = false;

    /**
     * Size of the magnifier overlay; positions inside it are measured from its center (56, 30),
     * where the magnified word sits.
     */
    private int zoneBmW = 113;
    private int zoneBmH = 61;
    /**
     * Shared surface reused by every overlaySelected call, which first paints the zoomed bitmap
     * over its previous content.
     */
    private Bitmap bmOverlay = null;
    private Canvas overlayCanvas = null;
    private Bitmap curBmp = null;
    
    
    private Bitmap handleLeft = null;
    private Bitmap handleRight = null;
    /**
     * Touch targets of the start and end handles in view coordinates, refreshed whenever the
     * selection is painted on the view canvas.
     */
    private RectF rectStart;
	private RectF rectEnd;
	private int mReadModel = 0;
	/**
	 * 0 when no handle is dragged, 1 for the start handle, 2 for the end handle, as returned by
	 * checkHandle.
	 */
	private int handleSelected = 0;
	
	private int SLIDE_SPACE ;
	private int splitWidth ;
	
	/**
	 * Offsets between view coordinates and the word coordinates in PageWordInfo, applied in every
	 * hit test and rectangle.
	 */
	private int marginTop =3;
	private int marginLeft = 29;

    public NoteDrawView(Context context,AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
		// Must run before the menu is built, because it creates bgSize, which is handed to the
		// menu next.
		initMember();
		
		mNoteMenu = new NotePopMenu(context);
		mNoteMenu.setScreenSize(bgSize);
		mNoteMenu.setOnlicklistener(this);
    }
    
    private void initMember(){
    	mNoteStyle = 1;
    	splitWidth = 2;
    	SLIDE_SPACE = 2;
    	
		mPaint = new Paint();
		// Highlight fill for selected words, used both on the view and inside the magnifier.
		int fc = 0x8000ccff;
		initPaint(fc);
		
		splitPaint = new Paint();
		splitPaint.setColor(0xff157dd7);//操作 下划线高亮 颜色
		
		rectStart = new RectF();
		rectEnd = new RectF();	
		
		handleLeft = getResourcesBmp(R.drawable.pstart);	 
		handleRight = getResourcesBmp(R.drawable.pend);
		
		mPageNote = new PageNote();
		mBeginWord = new WordInfo();
		mEndWord = new WordInfo();
		bgSize = new Point(0,0);
		
		bmOverlay = Bitmap.createBitmap(zoneBmW, zoneBmH,Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(bmOverlay);
    }
    
    private Bitmap getResourcesBmp(int id) {
    	return BitmapFactory.decodeResource(getResources(), id);
	}
    
    private void drawSelectedLines(Canvas c){
    	if(mPageInfo == null) return;
    	
    	int iLineBegin = mBeginWord.getLineIndex();
    	int iLineEnd = mEndWord.getLineIndex();
    	final int iLines = iLineEnd - iLineBegin + 1;
    	
    	Rect rcSel = null;
    	// The loop covers every line but the last; the last one is handled below so its rectangle
    	// can stop at mEndWord instead of the line end.
    	for(int i=0;i<iLines - 1;i++){
    		if(i == 0){
    			WordInfo wiE = getLineLastWord(iLineBegin);
    			
    			rcSel = mBeginWord.getRect(marginLeft, marginTop -1);
    			rcSel.right = wiE.getRight(marginLeft);
    			rcSel.bottom = rcSel.top + mBeginWord.lineHeight+1;
    			drawHandleLine(c, rcSel, false, true);
    			mPageNote.setStartWord(mBeginWord);
    		}
    		else{
    			// Clamped so an index past the page's last line reuses the last line.
    			int line = Math.min(iLineBegin + i, mPageInfo.lines.length-1);  
    			WordInfo wi = getWordIndexFirstAndNoSpaceInLine(line);

    			rcSel = wi.getRect(marginLeft, marginTop -1);	
    			// A middle line is fully selected: it starts at its first non-blank word and spans
    			// the line's allWordsWidth.
    			rcSel.right = rcSel.left + mPageInfo.lines[line].allWordsWidth();
    			rcSel.bottom = rcSel.top + mPageInfo.lines[line].Height+1;
    		}
    			
    		c.drawRect(rcSel, mPaint);
    	}
    	if(iLines > 1){
			WordInfo wiE = getWordIndexFirstAndNoSpaceInLine(iLineEnd);

			rcSel = wiE.getRect(marginLeft, marginTop -1);	
			rcSel.right = mEndWord.getRight(marginLeft);
			rcSel.bottom = rcSel.top + mEndWord.lineHeight+1;
			drawHandleLine(c, rcSel , true, true);
			mPageNote.setEndWord(mEndWord);
    	} 
    	else if(iLines == 1){
    		rcSel = mBeginWord.getRect(marginLeft, marginTop - 1);
    		drawHandleLine(c, rcSel, false, true);
    		mPageNote.setStartWord(mBeginWord);
    		
			rcSel.right = mEndWord.getRight(marginLeft);
			rcSel.bottom = rcSel.top + mEndWord.lineHeight+1;
			drawHandleLine(c, rcSel , true, true);
			mPageNote.setEndWord(mEndWord);
    	}
    	
    	// Paints the last-line or single-line rectangle; when the end line index is before the
    	// begin line index, nothing was assigned and nothing is drawn.
    	if(rcSel != null)
    		c.drawRect(rcSel, mPaint);
    }
    
	/**
	 * Draws a vertical bar splitWidth wide at one edge of rcSel plus the handle bitmap: the end
	 * handle hangs below the bottom-right corner, and the start handle sits above the top-left
	 * corner. The bar reaches three quarters of the rectangle height; a height of 40 gives ey = 30
	 * by integer math. Only calls with refreshHandleRect true move the touch targets, so drawing
	 * inside the magnifier leaves them in place.
	 */
	private void drawHandleLine(Canvas c, Rect rcSel, boolean isEnd, boolean refreshHandleRect) {
		float ey = rcSel.height()*3/4;//截断offset
		float x, sx,sy;
		
    	if(isEnd) {
			x = rcSel.right;
			sy = rcSel.bottom + SLIDE_SPACE;	
			// Shifts the bitmap left by the handle width so its right side lines up with the bar.
			sx = x - handleLeft.getWidth() + splitWidth /2;	

			c.drawRect(x-splitWidth/2, rcSel.bottom + SLIDE_SPACE,x+splitWidth/2, rcSel.bottom - ey, splitPaint);
			c.drawBitmap(handleRight, sx, sy, new Paint());
			if(refreshHandleRect)
				setHandelRect(sx, sy, 2);
		}
		else {
			x = rcSel.left;
			sy = rcSel.top - handleLeft.getHeight() - splitWidth;
			c.drawRect(x-splitWidth/2, rcSel.top - SLIDE_SPACE,x+splitWidth/2, rcSel.top + ey, splitPaint);
			c.drawBitmap(handleLeft, x-splitWidth/2, sy, new Paint());
			if(refreshHandleRect)
				setHandelRect(x, sy, 1);
		}
		
	}
	
    private void doDraw(Canvas canvas){
    	switch(mNoteStyle){
    		case 1:
    			drawSelectedLines(canvas);
    		break;
    		default:
    	}
    }
    
    /**
     * Used during the first press: highlights only the begin word and records it as the note's
     * start word.
     */
    private void drawSelectedWord(Canvas c){
    	Rect rc = getMiniSelectedRect(false);
		c.drawRect(rc, mPaint);
		
		mPageNote.setStartWord(mBeginWord);
    }
	
    /**
     * Begin word rectangle grown one pixel above and below; with all set, its right edge reaches
     * the end word's right edge.
     */
    private Rect getMiniSelectedRect(boolean all){
		Rect rc = mBeginWord.getRect(marginLeft, marginTop);
		rc.top--;
		rc.bottom++;
		if(all) rc.right = mEndWord.x + mEndWord.width + marginLeft;
		return rc;
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Nothing is painted outside note mode, so the invalidate in clearView erases the
    	// selection.
    	if(mDrawNoteMode){
	    	if(isFirstTouchDown){
	    		drawSelectedWord(canvas);
	    		setMagnifierPositon(false);
	    		// Invalidating from onDraw keeps the view redrawing every frame while the first
	    		// press lasts, so the highlight and magnifier follow the finger.
	    		this.invalidate();
	    	}
	    	else{
	    		if(handleSelected != 0){
	    			setMagnifierPositon(true);
	    		}
	    		doDraw(canvas);
	    	}
    	}
    }
    
    /**
     * The page bitmap is kept only in read model 1; in other models curBmp keeps its previous
     * value, which starts as null.
     */
    public void setCurlViewBmp(Bitmap bmp) {
    	if(mReadModel == 1)
    		curBmp = bmp;
	}
    /**
     * Builds and shows the magnifier. Without a drag it centers the zoom region on the begin word;
     * while a handle is dragged it centers on that handle's word. In both cases it anchors the
     * magnifier one line height above the word.
     */
    private void setMagnifierPositon(boolean moving){
    	int lineHeight = mBeginWord.getLineHeight();
    	Point p;
    	if(!moving) {
    		p = mBeginWord.getXY(marginLeft, marginTop);
    		Bitmap zoomedBm = mNoteMenu.getZoneBitmap(curBmp, p.x + mBeginWord.width/2, p.y + lineHeight / 2);
        	zoomedBm = overlaySelected(zoomedBm,false, mBeginWord.width);

        	mNoteMenu.showNoteMagnifier(this, zoomedBm,p.x+mBeginWord.width/2,p.y-lineHeight);
    	}
    	else {    		
    		// The end word's width is the default; dragging the start handle switches to the begin
    		// word's position, line height and width.
    		int w = mEndWord.width;
    		if(handleSelected == 1){
    			p = mBeginWord.getXY(marginLeft, marginTop);
    			lineHeight = mBeginWord.getLineHeight();
    			w = mBeginWord.width;
    		}
    		else{
    			p = mEndWord.getXY(marginLeft, marginTop);
    			lineHeight = mEndWord.getLineHeight();
    		}
    			
    		Bitmap zoomedBm = mNoteMenu.getZoneBitmap(curBmp, p.x + w/2, p.y + lineHeight / 2);
        	zoomedBm = overlaySelected(zoomedBm, true, w);
        	mNoteMenu.showNoteMagnifier(this, zoomedBm,p.x+w,p.y-lineHeight);
    	}
    		
    }
    
    /**
     * Copies the zoomed region into bmOverlay, then paints the adjacent-line strip, the
     * current-line highlight and the handle bars in overlay coordinates. It returns null when no
     * zoom bitmap was given, and otherwise always the shared bmOverlay, so each call repaints what
     * earlier callers received.
     */
    private Bitmap overlaySelected(Bitmap bmp, boolean moving, int width) {
    	Bitmap bitmap = null;
    	if(bmp != null) {
    		overlayCanvas.drawBitmap(bmp, 0, 0, null);
    		Rect rcExtra = getOverlayExtraRect();
            overlayCanvas.drawRect(rcExtra, mPaint);
            
    		Rect rc = getOverlayRect(moving);
            overlayCanvas.drawRect(rc, mPaint);
            
            if(moving) {
	    		if(handleSelected == 2){
	    			drawHandleLine(overlayCanvas, rc, true, false);
	    		}
	    		else{
	    			drawHandleLine(overlayCanvas, rc, false, false);
	    		}    			
            } else {
            	// On the first press, both handles are drawn around the single word.
            	drawHandleLine(overlayCanvas, rc, true, false);
            	drawHandleLine(overlayCanvas, rc, false, false);
            }
            
            bitmap = bmOverlay;
    	}
    	return bitmap;
    }
    
    /**
     * A strip is needed only when the selection spans lines: dragging the end handle shows the
     * line above, and any other case shows the line below. Single-line selections get a zero-size
     * rectangle, which paints nothing.
     */
    private Rect getOverlayExtraRect() {
    	Rect rtRct;
    	if(mBeginWord.getLineIndex() != mEndWord.getLineIndex()) {  
    		if(handleSelected == 2) { 
    			rtRct = getOverlayExtraRectTop();
    		} else { 
    			rtRct = getOverlayExtraRectBottom();
    		} 
    	} else {
    		rtRct = new Rect(0,0,0,0);
    	}
    	return rtRct;
    }
	 
    /**
     * Strip from the overlay top down to top - space, where top is where the end word's line
     * starts in overlay coordinates. With line height 30, top is 30 - 15 - 1 = 14, and a 10-pixel
     * gap gives a bottom edge of 4. If the gap is at least top, left and right stay 0 and the
     * strip is empty.
     */
    private Rect getOverlayExtraRectTop(){
    	int space = getPrevLineSpace(mEndWord.getLineIndex());
    	int top = transformTop(mEndWord);
    	Rect rtRct = new Rect(0, 0, 0, top - space);
    	if(space < top) { 
    		int sX = getPrevLineStartX(mEndWord.getLineIndex());
    		// Distance from the line start to the end word's center; below half the overlay width
    		// (56) the strip starts that far left of center, otherwise at the overlay's left edge.
    		int length = mEndWord.getCenterXY().x - sX;
        	if(length < zoneBmW/2) {
        		rtRct.left = zoneBmW/2 - length;
        	} else
        		rtRct.left = 0;
        	
        	// The right edge follows the previous line's last word, capped at the overlay width.
        	WordInfo wiE = getPrevLineLastWord(mEndWord.getLineIndex());
        	length = wiE.getCenterXY().x - mEndWord.x;
        	if(length < zoneBmW/2) {
        		rtRct.right = zoneBmW/2 +length;
        	} else
        		rtRct.right = zoneBmW;
    	} 
    	return rtRct;
    }
    
    /**
     * Mirror of getOverlayExtraRectTop for the line below the begin word: the strip runs from
     * zoneBmH - space to the bottom. Horizontally it runs from the next line's start to its last
     * word, or to mEndWord when the end lies on that line.
     */
    private Rect getOverlayExtraRectBottom(){
    	int space = getNextLineSpace(mBeginWord.getLineIndex());
    	Rect rtRct = new Rect(0,zoneBmH - space, 0, zoneBmH);//底部extra
    	int top = transformTop(mBeginWord);
    	if(space < top){ 
    		int sX = getNextLineStartX(mBeginWord.getLineIndex());
    		int length = mBeginWord.getCenterXY().x - sX;
        	if(length < zoneBmW/2) {
        		rtRct.left = zoneBmW/2 -length;
        	} else
        		rtRct.left = 0;
        	
        	WordInfo wiE = getNextLineLastWord(mBeginWord.getLineIndex());
        	length = wiE.getCenterXY().x - mBeginWord.x;
        	if(length < zoneBmW/2) {
        		rtRct.right = zoneBmW/2 +length;
        	} else
        		rtRct.right = zoneBmW;
    	} 
    	return rtRct;
    }

	/**
	 * Right edge of a word centered in the overlay: half the overlay width plus half the word
	 * width.
	 */
	private int transformRight(WordInfo wi){ 
    	return zoneBmW/2 + wi.width/2;
    }
    
    /**
     * Top of a line centered vertically in the overlay, one pixel higher.
     */
    private int transformTop(WordInfo wi){ 
    	return zoneBmH/2 - wi.getLineHeight()/2 -1;
    }
    
    /**
     * Rectangle of a word centered in the overlay. Example: width 20 and line height 30 give wX 10
     * and wY 16, so Rect(46, 14, 66, 46).
     */
    private Rect transformCenterRect(WordInfo wi){
    	int cX = zoneBmW/2;
    	int cY = zoneBmH/2;
    	final int wX = wi.width/2;
    	final int wY = wi.getLineHeight()/2 + 1;
    	return new Rect(cX - wX,cY - wY,cX + wX,cY + wY);
    }
    
    /**
     * Current-line highlight in overlay coordinates, starting from the begin word's centered
     * rectangle. While dragging on one line, the end handle stretches it left to the begin word
     * and right to the end word, and the start handle stretches it right toward the end word's
     * center. On multi-line selections, the end handle spans from the end line's start, and the
     * start handle spans to the begin line's last word.
     */
    private Rect getOverlayRect(boolean moving){ 
		Log.d("testNote", "transform: "+mBeginWord.toString());
    	Rect rtRct = transformCenterRect(mBeginWord);
    	if(moving) {
	    	if(mBeginWord.getLineIndex() == mEndWord.getLineIndex()) { 
	    		if(handleSelected == 2){  
	    			// Example: begin word at x 100 and end word center at x 130 give length 30, so
	    			// left becomes 56 - 30 = 26; a length of 56 or more sets left to 0.
	    			int length = mEndWord.getCenterXY().x - mBeginWord.x;
	    			if(length < zoneBmW/2)
	    				rtRct.left = zoneBmW/2 -length;
	    			else
	    				rtRct.left = 0;
	    			rtRct.right = transformRight(mEndWord);
		    	}else{
		    		int length = mEndWord.getCenterXY().x - mBeginWord.x;
	    			if(length < zoneBmW/2)
	    				rtRct.right = zoneBmW/2 +length;
	    			else
	    				rtRct.right = zoneBmW;
		    	}
	    	} else { 
		 		if(handleSelected == 2){   
		 			int sX = getCurLineStartX(mEndWord.getLineIndex());
		 			int length = mEndWord.getCenterXY().x - sX;
		 			if(length < zoneBmW/2)
		 				rtRct.left = zoneBmW/2 -length;
		 			else
		 				rtRct.left = 0; 
					rtRct.right = transformRight(mEndWord);
	    		} else { 
	    			WordInfo wiE = getLineLastWord(mBeginWord.getLineIndex());
	    			int length = wiE.getCenterXY().x - mBeginWord.x;
	    			if(length < zoneBmW/2)
	    				rtRct.right = zoneBmW/2  +length;
	    			else
	    				rtRct.right = zoneBmW;
		    	}  
	    	}
    	} 
    	return rtRct;
    }
    
    private void initPaint(int c) {
		// Set the highlight color here
        mPaint.setColor(c);
        mPaint.setAntiAlias(true);
        mPaint.setDither(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(1f);
	}
    
    
    public void setNoteStyle(int style){
    	mNoteStyle = style;
    }
    
    public float getmZoomCurValue(){
    	return mZoomValue;
    }

    public void setReadModel(int rm){
    	mReadModel = rm;
    }

    public void setmZoomCurValue(float zoomValue){
    	mZoomValue = zoomValue;
    }
    
    /**
     * @param type :flag  0-both, 1-start, 2-end
     */
 	private void setHandelRect(float x, float y , int type) {
    	// Both rectangles are sized from the start handle bitmap.
    	if( 0 == type || 1 == type) {
	 		rectStart.left = x;
	 		rectStart.right =rectStart.left + handleLeft.getWidth();
	 		rectStart.top = y;
	 		rectStart.bottom = rectStart.top + handleLeft.getHeight();
    	}
	 	if( 0 == type || 2 == type) {	
	 		rectEnd.left = x;
	 		rectEnd.right = rectEnd.left + handleLeft.getWidth();
	 		rectEnd.top = y;
	 		rectEnd.bottom = rectEnd.top + handleLeft.getHeight();	 
    	}		
 	}
	 
	private void printBeginEndWord(){
		Log.d("testNote", "drawBeginEnd: mBeginWord ="+mBeginWord.toString());
		Log.d("testNote", "drawBeginEnd: mEndWord ="+mEndWord.toString());	
	}
    
	/**
	 * Picks the handle under the finger and hides the popup when one is hit. Returns false once
	 * the first gesture has ended; otherwise it marks the first-press phase and returns true.
	 */
	public boolean onTouchDown(MotionEvent event) {	
		boolean bRet = true;	
		handleSelected = checkHandle(event.getX(), event.getY());
		if(handleSelected != 0) 
			mNoteMenu.hideNotePopupMenu();	
		
		if (isFirstTouchUp) {
			bRet = false;
		} else {
			isFirstTouchDown = true;
		}
		return bRet;
	}
		
	public boolean onTouchMove(MotionEvent event) {
		boolean bRet = false;
		bRet = touchMoveNew(event);
		return bRet;
	}
	/**
	 * Places the start hit rectangle above the begin word, handle height plus splitWidth up, and
	 * moves the popup there; the end rectangle is left untouched.
	 */
	private void updatePopPostion(){
		float sx = mBeginWord.x + marginLeft;
		float sy = mBeginWord.y + marginTop - handleLeft.getHeight() - splitWidth;
		setHandelRect(sx, sy, 1);  

		mNoteMenu.setPopupPos(new Point((int)rectStart.left,(int)rectStart.top));	
	}
	 
	/**
	 * During the first press, the touched word becomes the begin word and the end becomes the word
	 * up to three positions later on the same line. After that, only the dragged handle moves, and
	 * the checks keep the end from crossing before the begin, and the begin from crossing after
	 * the end. With no handle selected, nothing changes, but the view still redraws. Returns true
	 * only outside the first press.
	 */
	private boolean touchMoveNew(MotionEvent event){
		boolean bRet = false;
		
		WordInfo wiTemple = verifyTouchPointWord((int)event.getX(), (int)event.getY());
		
		if (isFirstTouchDown){
			mBeginWord.setWordInfo(wiTemple);
			WordInfo wiTempleE = getMiniSelectedWord(wiTemple,true);
			mEndWord.setWordInfo(wiTempleE);
			updatePopPostion();
			invalidate();
		} 
		else{  
			if(handleSelected == 2){
				mEndWord.setWordInfo(wiTemple);
				// When the end reaches the begin word's line or above, it snaps to the word three
				// after the begin word if it lands left of that word or isFirst() reports true.
				if(mEndWord.y <= mBeginWord.y){ 
					WordInfo wiTempleE = getMiniSelectedWord(mBeginWord,true);
					if(mEndWord.x < wiTempleE.x || mEndWord.isFirst() ){
						mEndWord.setWordInfo(wiTempleE);
					}
				}
				
				// Still above the begin line: pin the end to the word under the finger's x on the
				// begin word's line.
				if(mEndWord.y < mBeginWord.y){
					WordInfo wiTempleE = getWordIndexInTouchLine(mBeginWord.getLineIndex(),(int)event.getX());
					mEndWord.setWordInfo(wiTempleE);	 
				}
			}
			else{ 
				if(handleSelected == 1){
					mBeginWord.setWordInfo(wiTemple);
					
					if(mEndWord.y <= mBeginWord.y){ 
						WordInfo wiTempleE = getMiniSelectedWord(mEndWord,false);
						if(mBeginWord.x > wiTempleE.x || mBeginWord.isLast()){
							mBeginWord.setWordInfo(wiTempleE);
						}
					}
					if(mEndWord.y < mBeginWord.y){
						WordInfo wiTempleE = getWordIndexInTouchLine(mEndWord.getLineIndex(),(int)event.getX());
						mBeginWord.setWordInfo(wiTempleE);	 
					}
					
			 
				}
			}
			updatePopPostion();
			invalidate(); 
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * The first release ends the first-press phase, hides the magnifier and returns false; later
	 * releases clear isFirstTouchUp, redraw and return true.
	 */
	public boolean onTouchUp(MotionEvent event) {
		boolean bRet = false;
		Log.d("testNote", "TouchUp: TrackModel =" +isFirstTouchDown);
		if (isFirstTouchDown){
			isFirstTouchUp = true;
			isFirstTouchDown = false;
			mNoteMenu.hideNoteMagnifier();
		}
		else{
			isFirstTouchUp = false;
			invalidate();
			bRet = true;
		}		
		return bRet;
	}
	
	/**
	 * Number of word positions a fresh selection extends past the touched word.
	 */
	private int getMiniChars(){
		return 3;
	}
	
	/**
	 * Returns the word three positions after (forward) or before wiBegin on its own line, clamped
	 * to the line. Example: index 5 on a 7-word line gives min(8, 6) = 6 forward and max(0, 2) = 2
	 * backward. Returns null without page info.
	 */
	private WordInfo getMiniSelectedWord(WordInfo wiBegin,boolean forward){
		WordInfo wiRetVal = null;
		if(mPageInfo == null)
			return wiRetVal;
		
		int iline = wiBegin.getLineIndex();
		int iword = wiBegin.index;
		WordInfo[] wis = mPageInfo.lines[iline].words;
		if(forward){
			int idxEnd = Math.min(iword + getMiniChars(), wis.length - 1); 
			wiRetVal = wis[idxEnd];  
		}
		else{
			int idxBegin = Math.max(0, iword - getMiniChars());
			wiRetVal = wis[idxBegin]; 
		}
		 
		return wiRetVal;
	}
	
	public int getSelectedHandle(){
		return handleSelected;
	}
	
	/**
	 * Ends a handle drag: hideMagnifier shows the popup menu, then the handle selection is
	 * cleared.
	 */
	public boolean onNoteModeTouchUp(MotionEvent event){
		hideMagnifier();
		handleSelected = 0;
		return true;
	}
	
	/**
	 * Leaves note mode and resets the selection; the listener is told note mode is off before
	 * mPageNote is reset.
	 */
	public void clearView(){
		mNoteMenu.hideNotePopupMenu();
		
		mDrawNoteMode = false;
		isFirstTouchUp = false;
		invalidate();
		
        if(actionListener != null)
        	actionListener.onActionNoteModeChange(false);

		mPageNote.init();
	}
	
	/**
	 * The end handle wins when both rectangles contain the point.
	 */
	private int checkHandle(float x, float y){
 	
		boolean inStart = rectStart.contains(x,y);
		boolean inEnd = rectEnd.contains(x, y);

		int handle = 0;	
		if(inEnd){
			handle=2;
		}
		else{
			if(inStart){
				handle=1;
			}
		}
		return handle;
	}
	
	/**
	 * Sets mBeginWord to the word under (x, y) and reports whether one was found; false when there
	 * is no page info, line or matching word.
	 */
	public boolean verifyTouchPointInfo(int x, int y) {
		boolean rtVal = false;
		if(mPageInfo == null)
			return rtVal;
		
		LineInfo li = getLineInfoInTouch(y,false);
		if(li != null) {
			int iline = li.index;
			WordInfo wif = getWordIndexInTouchLine(iline,x); 
			if(wif!= null){
				mBeginWord.setWordInfo(wif); 
				rtVal = true;
			}
		} else { 
			Log.e("testNote", "verify Point: return LineInfo is null.");
		}
		return rtVal;
	}
	
	private WordInfo verifyTouchPointWord(int x, int y) {
		WordInfo wif = null;
		if(mPageInfo == null)
			return wif;
		
		LineInfo li = getLineInfoInTouch(y,false);
		if(li != null) {
			int iline = li.index;
			wif = getWordIndexInTouchLine(iline,x); 
		} else { 
			Log.e("testNote", "verify Point Word: return LineInfo is null.");
		}
		return wif;
	}
	
	private int getPrevLineSpace(int curline) { 
		int rtSpace = 0;
		if(mPageInfo == null || curline < 1) {
			rtSpace = 0;
		} else {
			int idx = Math.min(curline, mPageInfo.lines.length - 1);
			LineInfo curli = mPageInfo.lines[idx];
			LineInfo preli = mPageInfo.lines[idx - 1];
			if(curli != null && preli != null) {
				rtSpace = curli.y - preli.y - preli.Height;
			} 
		}
		return rtSpace;
	}
	
	/**
	 * Same gap toward the next line; 0 for the last line or without page info.
	 */
	private int getNextLineSpace(int curline) { 
		int rtSpace = 0;
		if(mPageInfo == null || curline >= mPageInfo.lines.length - 1) {
			
		} else {
			int idx = Math.max(0, curline);
			LineInfo li = mPageInfo.lines[idx];
			LineInfo nextli = mPageInfo.lines[idx+1];
			if(li != null && nextli != null) {
				rtSpace = nextli.y - li.y - li.Height;
			} 
		}
		return rtSpace;
	}
	
	private int getCurLineStartX(int lineIndex) { 
		//如果选择中包含手柄，则以手柄为起点；其他以行首起点
		WordInfo wi = getLineWord(lineIndex,false);
		// With no page info, 0 is returned as the start x.
		if(wi != null) {
			if(wi.getLineIndex() == mBeginWord.getLineIndex())
				return mBeginWord.x;
			else
				return wi.x;
		} else {
			return 0;
		}
	}
	
	private int getPrevLineStartX(int lineIndex) { 
		return getCurLineStartX(lineIndex-1);
	}
	
	private int getNextLineStartX(int lineIndex) { 
		return getCurLineStartX(lineIndex+1);
	}
	
	private WordInfo getPrevLineLastWord(int index) { 
		int idx =  index - 1;
		return getLineLastWord(idx);
	}
	
	private WordInfo getNextLineLastWord(int lineIndex) { 
		//如果选择中包含结束手柄，则以手柄为终点；其他以行尾为终点
		WordInfo wi = getLineWord(lineIndex+1,true);
		
		if(wi != null && wi.getLineIndex() == mEndWord.getLineIndex()) {
			wi = mEndWord;
		} 
		return wi;
	}
	
	private WordInfo getLineLastWord(int index) {
		WordInfo rtVal = null;
		if(mPageInfo == null)
			;
		else {
			int idx = Math.min(index, mPageInfo.lines.length - 1);
			idx = Math.max(0, idx);
			LineInfo curli = mPageInfo.lines[idx];
			if(curli != null) {
				int endIdx = curli.words.length - 1;
				rtVal = curli.words[endIdx];
			} 
		}
		return rtVal;
	}
	
	/**
	 * Returns a line's first word, or its last when endWord is true, with the same clamping as
	 * getLineLastWord.
	 */
	private WordInfo getLineWord(int index, boolean endWord) {
		WordInfo rtVal = null;
		if(mPageInfo == null)
			;
		else {
			int idx = Math.min(index, mPageInfo.lines.length - 1);
			idx = Math.max(0, idx);
			LineInfo li = mPageInfo.lines[idx];
			if(li != null) {
				int endIdx = 0;
				if(endWord){
					endIdx = li.words.length - 1;
				} 
				rtVal = li.words[endIdx];
			} 
		}
		return rtVal;
	}
	
	/**
	 * Maps a view y to a line. Each band ends halfway into the gap below its line; with
	 * isWholeLine false, the first line also takes everything above it and the last line
	 * everything below. A single-line page returns that line for any y; null when no band matches.
	 */
	private LineInfo getLineInfoInTouch(int y,boolean isWholeLine) {
		LineInfo line = null;
		if(mPageInfo == null)
			return line;
		
		int i = y - marginTop;
		int iLines = mPageInfo.lines.length;
		int vtSpaceN,vtSpaceP;
		for(int i1=0;i1<iLines;i1++) {
			LineInfo li = mPageInfo.lines[i1];
			 
			if(i1 == 0) { 
				if(iLines <= 1) {
					line = li;
					break;
				}
				
				vtSpaceN = mPageInfo.lines[i1+1].y - li.y - li.Height;
				if(isWholeLine){
					if(i > li.y && i <= li.y + li.Height + vtSpaceN/2 ) {
						line = li;
						break;
					}
				}
				else{
					if( i <= li.y + li.Height + vtSpaceN/2 ) {
						line = li;
						break;
					}
				} 
			} else { 
				if(i1 == iLines -1 ) {
					vtSpaceP = li.y - mPageInfo.lines[i1 - 1].y + mPageInfo.lines[i1 - 1].Height;
					if(isWholeLine){
						if(i > li.y - vtSpaceP/2 && i <= li.y + li.Height  ) {
							line = li;
							break;
						} 
					}
					else{
						if(i > li.y - vtSpaceP/2  ) {
							line = li;
							break;
						} 
					}
				} else {
					vtSpaceN = mPageInfo.lines[i1+1].y - li.y - li.Height;
					vtSpaceP = li.y - mPageInfo.lines[i1 - 1].y + mPageInfo.lines[i1 - 1].Height;
					if(i > li.y - vtSpaceP/2 && i <= li.y + li.Height + vtSpaceN/2 ) {
						line = li;
						break;
					}
				}
			}
		} 
		return line;
	}
	
	/**
	 * Maps a view x to a word on a line, clamped to the page's lines. Each word owns half the gap
	 * on each side, the first word also owns everything to its left, and the last word everything
	 * to its right. Example: a word at x 0 and width 20 followed by one at x 30 leaves a gap of
	 * 10, so x up to 25 picks the first word; the earlier word wins the shared boundary.
	 */
	private WordInfo getWordIndexInTouchLine(int line,int x) {
		WordInfo word = null;
		if(mPageInfo == null)
			return word;

		int i = x - marginLeft;
		line = Math.max(0, Math.min(line, mPageInfo.lines.length-1));
		WordInfo[] wis = mPageInfo.lines[line].words;
		int wdSpaceN,wdSpaceP;
		int left, right;
		for(int i1=0;i1<wis.length;i1++) {
			WordInfo wi = wis[i1];
			
			if(i1 == 0) { 
				if(wis.length <= 1) {
					word = wi;
					break;
				}
				wdSpaceN = wis[i1+1].x - wi.x - wi.width; 
				right = wi.x + wi.width + wdSpaceN/2;
				if(i <= right) {
					word = wi;
					break;
				}
			} else { 
				if(i1 == wis.length -1 ) {
					wdSpaceP = wi.x - wis[i1 - 1].x - wis[i1 - 1].width;
					left = wi.x - wdSpaceP/2;
					if(i >= left) {
						word = wi;
						break;
					} 
				} else {
					wdSpaceP = wi.x - wis[i1 - 1].x - wis[i1 - 1].width;
					wdSpaceN = wis[i1+1].x - wi.x - wi.width; 
					left = wi.x - wdSpaceP/2;
					right = wi.x + wi.width + wdSpaceN/2;
					if(i >= left && i <= right) {
						word = wi;
						break;
					}
				}
			}
		} 
		if(word == null){
			Log.d("testNote", "getWordIndexInTouchLine: word is null. lineIdx ="+line+", x ="+i);
		}
		return word;
	}
	
	/**
	 * Returns the first word whose text is not blank; it is the left edge of non-first selected
	 * lines. The index is clamped only from above. Without page info, a new empty WordInfo is
	 * returned; a line with no words gives null.
	 */
	public WordInfo getWordIndexFirstAndNoSpaceInLine(int line){
		WordInfo word = null;
		if(mPageInfo == null){
			word = new WordInfo();
			return word;
		}
		if(line > mPageInfo.lines.length -1 ) line = mPageInfo.lines.length -1;
		WordInfo[] wis = mPageInfo.lines[line].words;
		
		for(int i=0;i<wis.length;i++){
			WordInfo wi = wis[i];
			if(!wi.toWord().trim().equals("")) {//除去空格
				word = wi;
				break;
			} 
		} 
		// a line made only of blanks falls back to its first word
		if(word == null && wis.length > 0)
			word = wis[0];
		return word;
	}
		
	/**
	 * Builds the text from mPageNote's start and end line indexes and offsets, so it reflects the
	 * words recorded by the last draw. The first line runs from the start offset to its last
	 * word's offset, or to the end offset on a single line. The last line runs from 0 to the end
	 * offset, and the lines between are taken whole.
	 */
	private String getSelectedString() {
		String rtVal = "";
		int sOffset = mPageNote.getOffset_S();
		int eOffset = mPageNote.getOffset_E();
		int iMin = mPageNote.getLineIndex_S();
		int iMax = mPageNote.getLineIndex_E();
		for(int i=iMin;i<=iMax;i++) {
			LineInfo li = mPageInfo.lines[i];
			if(i == iMin) {
				int iMaxOffset = li.words[li.words.length-1].offset;
				if(iMax == iMin)
					iMaxOffset = eOffset;
				rtVal = li.getLineSubString(sOffset, iMaxOffset);
			} else if(i == iMax) {
				rtVal = rtVal + li.getLineSubString(0, eOffset);
			} else {
				rtVal += li.toLineWord();
			}
		}
		return rtVal;
	}	

	/**
	 * Only in note mode: closes the magnifier, ends the first-press phase, shows the popup menu
	 * with type 0 and clears the handle selection.
	 */
	public void hideMagnifier() {
		if(mDrawNoteMode){
			mNoteMenu.hideNoteMagnifier();
			isFirstTouchDown = false;
			isFirstTouchUp = true;
			mNoteMenu.showNotePopupMenu(this,0);
			handleSelected = 0;
		}
	}
	
	public void setDrawNoteMode(boolean mode){
		mDrawNoteMode = mode;
	}
	
	public void setPageInfo(PageWordInfo pwi) {
		mPageInfo = pwi;
	}
	
	public void setMarginLeft(int ml) { 
		marginLeft = ml;
	}
	
	public void setMarginTop(int mt) { 
		// Adds 3 pixels to the given top margin, so the field's default of 3 matches an input of
		// 0.
		marginTop = mt + 3;
	}
	
	public void  setNoteProvider(NoteProvider np){
		mNoteProvider = np;
	}
	
	/**
	 * Updates the existing bgSize point in place; it is the same object passed to the menu in the
	 * constructor.
	 */
	public void setScreenSize(int w, int h) {
		bgSize.x = w;
		bgSize.y = h;
	}
	/* 私有方法 */
	/** 将选中内容复制到剪贴板 */
    private void copyToClipboard(String str) {
    	ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    	clipboard.setText(str);
    }
    
	private int setNoteColor(int color) {
		Toast.makeText(mContext, "换色", Toast.LENGTH_SHORT).show();
		return 0;
	}
    
    private void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
    	new AlertDialog.Builder(mContext)
    		.setTitle(title)
    		.setMessage(message)
    		.setPositiveButton("确定", listener)
    		.show();
    }
    
	private void searchSelection() {
		String strTemp = getSelectedString();
		if(strTemp != null) {
			mNoteMenu.goSearch(strTemp);
		} 
	}
	
	public void setActionListener(ReaderViewActionListener actionListener) {
        this.actionListener = actionListener;
	}
	
	/** 
	 * 每个点击事件的回调 
	 */
	@Override
    public void onNoteMenuTapConfirmed(int menuType, int id, int resId, int color) {
        // Dispatches on the item id: 0 copies the selection, 1 and 5 hand mPageNote to the
        // provider (5 with the chosen color), 2 sets the tag text, 3 searches and 6 cancels. Each
        // branch logs and swallows any exception, so a failure before clearView keeps the
        // selection on screen.
        switch (id) {
            case 0: // 复制
            	try{ 
					String strTemp = getSelectedString();
					copyToClipboard(strTemp);
					Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
					clearView();
            	}catch (Exception exc) {
            		Log.e("UserNote", "menuTapConfirmed Error: " + exc.toString());					
				}
                break;
            case 1:
                try{ 
                	mNoteProvider.onDrawNote(mPageNote, id, 0);
                	clearView();
                }catch(Exception exc){
                	Log.e("UserNote", "menuTapConfirmed Error: " + exc.toString());
                }
                break;
            case 2: // 添加批注
            	try {
	                String sTagText = "";                
	                mNoteMenu.setNoteTagText(sTagText);
            	} catch(Exception exc) {
            		Log.e("UserNote", "menuTapConfirmed Error: " + exc.toString());
            	}
                break;               
            case 3: // 搜索
            	try{
					searchSelection();
            	}catch(Exception exc){
                	Log.e("UserNote", "menuTapConfirmed Error: " + exc.toString());
            	}
                break;              
            case 5: {
            	try {
               		mNoteProvider.onDrawNote(mPageNote, id, color);
               		clearView();
            	}catch(Exception exc){
                	Log.e("UserNote", "menuTapConfirmed Error: " + exc.toString());
            	}
				 
			}	            
                break;
            case 6: // 取消
            	try{
            		clearView();
            	}catch(Exception exc){
            		Log.e("UserNote", "menuTapConfirmed Error: "+exc.toString());
            	}
                break;
            default:
                break;
        }
    }

	@Override
	public void onNoteTagDialogDismiss(int menuType, String noteText) {
		// An empty tag leaves the selection in place; otherwise the tag is stored, the note is
		// passed on with id 2 and note mode ends.
		if (!noteText.equals("")) {
			mPageNote.setNoteTag(noteText);
			mNoteProvider.onDrawNote(mPageNote, 2, 0);
			clearView();
		}
	}
	
}
