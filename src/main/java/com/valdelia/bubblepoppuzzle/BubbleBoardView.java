/*
 * Runs a grid of colored bubbles on a custom View. A touch flood-fills the touched bubble's
 * same-colored group and scores it if the group has at least two bubbles, then animates the board
 * through callbacks queued on a Handler. In mode 0 the remaining bubbles fall and then columns
 * slide right to close empty ones. In mode 1 new bubbles are spawned above each column to fall
 * into the gaps, and each scoring tap uses one of 50 taps. The busy flag blocks taps and undo
 * until the last queued step clears it; that step also pushes a snapshot of the board onto
 * history, which undo pairs with scoreHistory.
 */
package com.valdelia.bubblepoppuzzle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdelia.bubblepoppuzzle.mg.R;

import java.util.ArrayList;
import java.util.Random;

public class BubbleBoardView extends View {
	int columns=10;
	int rows = 10;
	/**
	 * Side of one square cell in pixels, kept even by resizeBoard.
	 */
	int cellSize;
	int inset;
	MainActivity activity;
	
	Paint paint = new Paint();
	ArrayList<Bubble> bubbles = new ArrayList<Bubble>();
	Random random = new Random();
	
	/**
	 * Color indexes run 0..4 and pick the bitmap in fillBoard and awardMatch; any index of 4 or
	 * more maps to brown.
	 */
	int colorCount=5;
	/**
	 * Size of the group matched by the current tap; only a count of two or more scores and starts
	 * an animation.
	 */
	int matchCount=0;
	Bubble selectedBubble =null;
	int fallSpeed;
	int delay=0;
	int delayStep = 2;
	/**
	 * Set on a touch that hits a bubble and cleared when its animation ends, or at once when
	 * nothing scores.
	 */
	boolean busy = false;
	public int score = 0;
	public int highScore = 0;
	/**
	 * Filled only in mode 1, where it sets how many replacement bubbles each column gets.
	 */
	int[] poppedPerColumn = new int[columns]; 
	public int tapsRemaining = 50;
	
	public int width;
	public int height;
	Bitmap greenBitmap;
	Bitmap orangeBitmap;
	Bitmap pinkBitmap;
	Bitmap blueBitmap;
	Bitmap brownBitmap;
	public TextView tapCountView;
	public TextView scoreView;
	public TextView recordView;
	/**
	 * Pixels above the board, so the bottom row's lower edge sits exactly at height.
	 */
	int topOffset = 0;
	int dropFrames;
	int spawnRows = 2;
	String scorePopupText = "";
	Rect textBounds = new Rect();
	/**
	 * Set once by resizeBoard when there is room above the board, while popupVisible toggles for
	 * each award.
	 */
	boolean showScorePopup = false;
	boolean popupVisible = false;
	/**
	 * history[0] is the board made by fillBoard; each later entry is the board after one finished
	 * scoring tap.
	 */
	ArrayList<ArrayList<Bubble>> history = new ArrayList<ArrayList<Bubble>>();
	/**
	 * One entry per scoring tap, added in awardMatch, so undo can take back the points that went
	 * with the last history entry.
	 */
	ArrayList<Integer> scoreHistory = new ArrayList<Integer>();
	int columnsLeft;
	int selectedColor;
	// The running score counter and the scores it counts between, set on the UI thread.
	volatile Thread scoreThread;
	/**
	 * Written before each counter thread starts and read once by it at startup.
	 */
	int countFrom, countTo;
		  
	
	SharedPreferences prefs;
	
	public BubbleBoardView(Context context, Activity activity, int width, int height) {		
		super(context);
		this.activity = (MainActivity) activity;
		this.width = width;
		this.height = height;
	
 	
		greenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green);
		orangeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.orange);
		pinkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pink);
		blueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue);
		brownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brown);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundBubble2 = soundPool.load(activity, R.raw.bubble2, 1);
		soundBubble3 = soundPool.load(activity, R.raw.bubble3, 1);
		soundBubble4 = soundPool.load(activity, R.raw.bubble4, 1);
		soundBubble5 = soundPool.load(activity, R.raw.bubble5, 1);
		
		
		resizeBoard();
		
		setupTouch();
	}
	

	
	 /**
	  * Derives the cell size, board offset, animation step and scaled bitmaps from the view size;
	  * e.g. width 1080 and height 1920 give cellSize 108, topOffset 840, delayStep 1 and text size
	  * 72.
	  */
	 public void resizeBoard(){
		 // we leave some margin above the board
		 cellSize = width/columns;
		
		 // An even size lets bubbles falling 2 pixels a frame land exactly on the cell grid, which
		 // the exact-equality neighbor lookups need.
		 if(cellSize % 2 ==1){
			 cellSize--;
		 }
		 
		 topOffset =  height  - rows*cellSize;
		 // With cellSize 108 the popup needs more than 216 pixels above the board.
		 if(topOffset>2*cellSize){
			 showScorePopup  = true;
		 }
		 fallSpeed = 2;
		 
		 // keep the inset smaller than the fall speed
		 inset = fallSpeed -1;
		 // Milliseconds between queued animation frames; smaller cells get longer steps.
		 if(cellSize<40){
			 delayStep = 4;
		 } else if(cellSize<60){
			 delayStep = 3;
		 }else if(cellSize<100){
			 delayStep = 2;
		 } else {
			 delayStep = 1;
		 }
		 
		 greenBitmap=Bitmap.createScaledBitmap(greenBitmap, cellSize, cellSize, true);
		 orangeBitmap=Bitmap.createScaledBitmap(orangeBitmap, cellSize, cellSize, true);
		 pinkBitmap=Bitmap.createScaledBitmap(pinkBitmap, cellSize, cellSize, true);
		 blueBitmap=Bitmap.createScaledBitmap(blueBitmap, cellSize, cellSize, true);
		 brownBitmap=Bitmap.createScaledBitmap(brownBitmap, cellSize, cellSize, true);
		
		 
		 paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 paint.setColor(Color.DKGRAY);
		 paint.setTextSize(cellSize*2/3);
	     paint.setShadowLayer(1, 0, 1,  Color.WHITE);
		 paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

	 }
	 
	 /**
	  * Columns are walked from columnEmpty-1 down to 0, so a bubble moved from column j to j+1 is
	  * never seen again by a later pass; walking upward would carry it several cells.
	  */
	 public void shiftColumnsRight(int columnEmpty){
		 for(int j = columnEmpty-1; j >=0;j--){
			 for(int i=bubbles.size()-1;i>=0;i--){
				 Bubble bubble = bubbles.get(i);
				 if(bubble.column==j && !bubble.popped){
					 moveBubbleRight(bubble, cellSize);
				 }
			 }
		 }
	 }
	 
	 
	 /**
	  * Recursive flood fill from the touched bubble: state 2 marks a bubble of selectedColor and
	  * counts it, state 1 marks a visited bubble of another color. Both stop later visits, so each
	  * bubble is counted once and the recursion ends. States must be 0 first, which resetRound
	  * ensures.
	  */
	 public void popMatching(Bubble bubble){
		    if(bubble==null || bubble.popped) {
		    		return;
		    }
		    if(bubble.state>0){
		    	return;
		    }
		    if(bubble.color==selectedColor){
		    	bubble.state = 2;
		    	matchCount++;
		    	Bubble leftNeighbor = findLeftNeighbor(bubble);
		    	Bubble rightNeighbor = findRightNeighbor(bubble);
		    	Bubble aboveNeighbor = findAboveNeighbor(bubble);
		    	Bubble belowNeighbor = findBelowNeighbor(bubble);
		    	popMatching(leftNeighbor);
		    	popMatching(rightNeighbor);
		    	popMatching(aboveNeighbor);
		    	popMatching(belowNeighbor);
		    }else {
		    	// A non-matching bubble is marked so it is not checked again, but its neighbors
		    	// are not followed.
		    	bubble.state = 1;
		    }	
	 }
	 
	 public void moveBubbleDown(Bubble bubble, int downAmount){
		 bubble.y += downAmount;
	 }
	
	 /**
	  * Picks the first unpopped bubble whose cell strictly contains the touch, so a touch exactly
	  * on a cell border hits nothing.
	  */
	 public boolean findBubbleAt(float touchx, float touchy){
		 for(int i=0;i<bubbles.size();i++){
			 Bubble bubble = bubbles.get(i);
			 if(!bubble.popped){
				 if(bubble.x<touchx && bubble.x+cellSize > touchx && bubble.y<touchy && bubble.y+cellSize>touchy){
					 // found a hit
					 selectedBubble = bubble;
					 selectedColor = bubble.color;
					 return true;
				 }				
			 }

		 }
		 return false;
	 }
	 
	 /**
	  * Neighbors are found by exact position equality, which holds only while bubbles rest on the
	  * grid; an edge or a gap returns null.
	  */
	 public Bubble findLeftNeighbor(Bubble bubble){
		 float left = bubble.x;
		 float top = bubble.y;
		 for(int i=0;i<bubbles.size();i++){
			Bubble otherBubble = bubbles.get(i);
			if(!otherBubble.popped && otherBubble.x == left -cellSize&& otherBubble.y ==top){
				 return otherBubble;
			}
		 }
		 
		 return null;
	 }

	/**
	 * Both lists are emptied first because fillBoard does nothing on a non-empty board.
	 */
	public void reset() {	
		bubbles.clear();
		history.clear();
		scoreHistory.clear();
		fillBoard();
		invalidate();

	}

	public void moveBubbleRight(Bubble bubble, int cellSize) {
		// move a whole cell right
		bubble.x += cellSize;
		bubble.column++;
		
	}

	/**
	 * Tests pixel x rather than bubble.column, relying on moveBubbleRight keeping both in step.
	 */
	public boolean isColumnEmpty(int column) {
		float left = column*cellSize;
		
		for(int i=0;i<bubbles.size();i++){
			Bubble bubble = bubbles.get(i);
			if(!bubble.popped && bubble.x==left){
				return false;
			}
		}
		return true;
	}

	/**
	 * Grows faster than linearly: 2 bubbles give 10 points, 3 give 21, 5 give 55.
	 */
	public int scoreForCount(int count){
		return count*(2*count+1) ;
	}

	public Bubble findRightNeighbor(Bubble bubble) {
		 float left = bubble.x;
		 float top = bubble.y;
		 for(int i=0;i<bubbles.size();i++){
			Bubble otherBubble = bubbles.get(i);
			if(!otherBubble.popped && otherBubble.x == left +cellSize && otherBubble.y ==top){
				 return otherBubble;
			}
		 }
		 
		 return null;
		
	}

	/**
	 * Also resets score to 0 and taps to 50, and reloads the stored record for the current mode.
	 */
	public void updateLabels() {
		score = 0;
		tapsRemaining = 50;		
		if(tapCountView!=null) tapCountView.setText((activity.gameMode==0)?getResources().getString(R.string.classic) : ""+ tapsRemaining);
		if(scoreView!=null) scoreView.setText(getResources().getString(R.string.score)  + ": " + score);
		if(recordView!=null) {
			highScore = (activity.gameMode==0)? getHighestScoreClassic() : getHighestScoreTapCount();
		 	recordView.setText(activity.getResources().getString(R.string.record)  + ": " + highScore);
		}
		
	}

	public Bubble findAboveNeighbor(Bubble bubble) {
		 float left = bubble.x;
		 float top = bubble.y;
		 for(int i=0;i<bubbles.size();i++){
			Bubble otherBubble = bubbles.get(i);
			if(!otherBubble.popped && otherBubble.x == left && otherBubble.y ==top-cellSize){
				 return otherBubble;
			}
		 }
		 
		 return null;
	}

	 public  void setupTouch(){
		 	setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		       if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){   
		    	   // While an animation runs the touch is refused; returning false stops this
		    	   // gesture's later events from reaching the listener.
		    	   if(busy) return false;
		    	   busy = true;
		    	   // resetRound must run before popMatching, which treats any nonzero state as
		    	   // already visited.
		    	   resetRound();  
		           if(findBubbleAt(motionEvent.getX(), motionEvent.getY())==true){
		        	    popMatching(selectedBubble);
		        	    awardMatch();
		        	    scheduleDrop();
	
		           } else {
		        	   busy = false;
		           }	    	  
		       	    return true;
	           }
		       
		       return true;
		    }
		 });
	 }

	 /**
	  * Clears the flood-fill marks and per-tap counters so the next tap starts fresh.
	  */
	 public void resetRound() {
		 for(int i=0;i<bubbles.size();i++){
			 bubbles.get(i).state = 0;
		 }
		 matchCount = 0;
		 delay = 0;
		 hoverColumn = - 1;
		 hoverRow = columns-1;
		 selectedBubble = null;
		 // One slot per column; poppedPerColumn is indexed by bubble.column.
		 poppedPerColumn = new int[columns];
	}

	public Bubble findBelowNeighbor(Bubble bubble) {
		 float left = bubble.x;
		 float top = bubble.y;
		 for(int i=0;i<bubbles.size();i++){
			Bubble otherBubble = bubbles.get(i);
			if(!otherBubble.popped && otherBubble.x == left && otherBubble.y ==top+cellSize){
				 return otherBubble;
			}
		 }
		 
		 return null;
	}

	/**
	 * Builds rows by columns bubbles in row-major order from the top, with random colors.
	 */
	public void fillBoard() {
		// only fill an empty board
		if(bubbles.size()>0){

			return;
		}
		int color;
		for(int i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				color = random.nextInt(colorCount);
				Bitmap bitmap = null;
				if(color==0){
					bitmap = greenBitmap;
				}else if(color==1){
					bitmap = orangeBitmap;
				}else if(color==2){
					bitmap = pinkBitmap;
				}else if(color==3){
					bitmap = blueBitmap;
				}else{
					bitmap = brownBitmap;
				}
				
				
				Bubble bubble = new Bubble(j,j*cellSize,i*cellSize + topOffset, color, bitmap);
				
				bubbles.add(bubble);
			}			
		}
		// save a copy of the initial board to history
 
	    ArrayList<Bubble> initialState = new ArrayList<Bubble>();
    	// The snapshot is a list of new Bubble objects built from the current ones, stored as
    	// history[0].
    	for(int i=0;i<bubbles.size();i++){
    		Bubble bubble = new Bubble(bubbles.get(i));
    		initialState.add(bubble);
    	}
	    history.add(initialState);
 
	}
	
	/**
	 * Tests a point just below the bubble's lower edge, pulled in by inset; it returns false at
	 * the floor or when that point lies inside another unpopped bubble. Because inset 1 is smaller
	 * than the 2-pixel fall, a 2-pixel gap still lets the bubble fall until it touches, while a
	 * touching bubble is blocked.
	 */
	public boolean canFall(Bubble bubble){
		float left = bubble.x;
		float top  = bubble.y;
		left = left  + inset;
		top  = top   + cellSize + inset;
		
		// A bubble whose lower edge is at height gives top height+1 and stops there.
		if(top>height){
			return false;
		} 		
		 for(int i=bubbles.size()-1;i>=0;i--){
			Bubble otherBubble = bubbles.get(i);
			if(!otherBubble.popped){
				// The left point x+inset lies strictly inside only a bubble in the same column, so
				// neighbors in other columns never block.
				if(left>otherBubble.x && left<otherBubble.x+cellSize && top>otherBubble.y && top<otherBubble.y+cellSize){
					 return false;
				}
			}						
		 }
		 
		 return true;	
	}
	

	private SoundPool soundPool;
	int soundBubble2;
	int soundBubble3;
	int soundBubble4;
	int soundBubble5;

	
	/**
	 * Scores the matched group, marks it popped and, in mode 1, spawns replacement bubbles above
	 * the board.
	 */
	public void awardMatch(){
			
		
		if(matchCount>1){
			if(!activity.soundMuted){
				if(matchCount==2){
					// SoundPool was made with one stream, so a new sound replaces any still
					// playing.
					soundPool.play(soundBubble2, 1, 1, 0, 0, 1);
				}else if(matchCount==3){
					soundPool.play(soundBubble3, 1, 1, 0, 0, 1);
				}else if(matchCount==4){
					soundPool.play(soundBubble4, 1, 1, 0, 0, 1);
				}else{
					soundPool.play(soundBubble5, 1, 1, 0, 0, 1);
				}		
			}
		

			
			int incomingPoints = scoreForCount(matchCount); 
			score += incomingPoints;
			scorePopupText = "+"+incomingPoints;
			popupVisible = true;
			scoreHistory.add(incomingPoints);
			// A new counter takes over from one still running.
			countFrom = score - incomingPoints;
			countTo = score;
			// The new thread reads countFrom and countTo, so they are set before start.
			scoreThread = new Thread(scoreRunnable);
			scoreThread.start();
			if(activity.gameMode==1){
				tapCountView.setText(""+ (--tapsRemaining));
				// Checked as soon as a tap is spent, before the drop animation for that tap runs.
				checkGameOver();
			}

		   int bubbleCount  = bubbles.size();
		   for(int i=0;i<bubbleCount;i++){
			   Bubble bubble = bubbles.get(i);
			   if(!bubble.popped && bubble.state==2){
				   bubble.popped = true;

				   if(activity.gameMode==1) {
					   poppedPerColumn[bubble.column]++;
				   }
			   }
		   }    
		   
		   	   
		}
		
		// poppedPerColumn was zeroed in resetRound, so a tap that scores nothing spawns nothing.
		if(activity.gameMode==1){
			for(int i=0;i<poppedPerColumn.length;i++){
				for(int j=0;j<poppedPerColumn[i];j++){
					int color = random.nextInt(colorCount);
					Bitmap bitmap = null;
					if(color==0){
						bitmap = greenBitmap;
					}else if(color==1){
						bitmap = orangeBitmap;
					}else if(color==2){
						bitmap = pinkBitmap;
					}else if(color==3){
						bitmap = blueBitmap;
					}else{
						bitmap = brownBitmap;
					}
					// Stacks the new bubbles above row 0 with spawnRows empty cells between; e.g.
					// 3 popped, cellSize 108, topOffset 840 give tops 300, 408 and 516.
					int top = -1*(poppedPerColumn[i]-j)*cellSize +topOffset-spawnRows*cellSize;	
					Bubble newBubble = new Bubble(i,i*cellSize, top , color, bitmap);					
					bubbles.add(newBubble);
				}

			}
		}

			
		
	}
	
	 /**
	  * Reads the stored record for mode 0, defaulting to 0.
	  */
	 public int getHighestScoreClassic() {
	        prefs = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
	        return prefs.getInt("HIGHEST_SCORE_CLASSIC", 0); 

	 }
	 
	 public int getHighestScoreTapCount() {
	        prefs = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
	        return prefs.getInt("HIGHEST_SCORE_TAP_COUNT", 0); 

	 }
	 
	 public void scheduleDrop(){
		 if(matchCount<2){
			 // fewer than two bubbles matched, nothing to drop
			 busy = false;
			 return;
		 }

			 
		 // Enough 2-pixel frames for the highest spawned bubble to fall spawnRows+rows cells; e.g.
		 // 12 cells of 108 pixels give 648 frames.
		 dropFrames = (spawnRows + rows)*cellSize/fallSpeed;
		 int counter = dropFrames;
		 while(counter-->0){
			
			 // Each frame is posted delayStep milliseconds after the one before, so with delayStep
			 // 1 the drop lasts about 648 ms.
			 handler.postDelayed(dropRunnable, delay);
			 delay+=delayStep;
		}

	 }
	
	
	 Handler handler = new Handler(){
		 // The Handler is bound to the Looper of the thread that built the view, so label updates
		 // and queued animation steps run there.
		 @Override
		 public void handleMessage(Message msg){
			 // Counts from a counter that was stopped or replaced are dropped.
			 if(msg.obj != scoreThread) return;
			 try{
				 // Reads the count stored under the empty-string key by scoreRunnable.
				 int newScore = msg.getData().getInt("");
				 scoreView.setText(getResources().getString(R.string.score)+": "+newScore);
			}catch(Exception e){
				
			}

			 
		 }
	 };
	 
	 
	
	 final Runnable dropRunnable = new Runnable(){
		 // One animation frame; the frame that brings dropFrames to zero ends the drop.
		 @Override
		 public void run(){
			 dropBubbles();
			 invalidate(); 
			 dropFrames--;
				if(dropFrames<=0){	
					// In mode 1 the tap ends here, so the snapshot for undo is taken now.
					if(activity.gameMode==1) {
						popupVisible = false;
						busy = false;

						// save a clean copy of the current state to history

				    	ArrayList<Bubble> latestState = new ArrayList<Bubble>();
				    	for(int i=0;i<bubbles.size();i++){
				    		Bubble latestBubble = new Bubble(bubbles.get(i));
				    		latestState.add(latestBubble);
				    	}
					    history.add(latestState);
					}
					// Reset so the column pops queue from now instead of after the drop's delays.
					delay = 0;
					if(activity.gameMode==0) {
						startColumnPops();
					}
				 }

		 }
	 };

 
	 /**
	  * Moves each unpopped bubble that has room down by fallSpeed once per frame.
	  */
	 public void dropBubbles(){
		 for(int i=bubbles.size()-1;i>=0;i--){
			 Bubble dropBubble = bubbles.get(i);
			 if(!dropBubble.popped){
				 if(canFall(dropBubble)){
					 moveBubbleDown(dropBubble, fallSpeed);
				 }
			 }					
		 }
	 }
	 
	 int hoverColumn;
	 int hoverRow;
	 
	/**
	 * Scans from the right; column 0 is not scanned since nothing lies to its left to shift in.
	 */
	public int findEmptyColumn(){
		for(int i=columns-1;i>0;i--){
			if(isColumnEmpty(i)){
				return i;
			}
		}
		
		// no empty columns found
		return -1;
	}
	
	/**
	 * Queues one column-closing step per column from 1 to columns-1, nine with ten columns, each
	 * delayStep apart.
	 */
	public void startColumnPops(){

		columnsLeft = columns-1;	 
		for(int i= columns-1;i>0;i--){
			int repeat = 1;	
			while(repeat-->0){	
			 handler.postDelayed(popColumnRunnable, delay);
			 delay+=delayStep;
			}	
		}
	}

 	 /**
 	  * Each step closes at most one empty column, and the step that brings columnsLeft to zero
 	  * ends the tap.
 	  */
 	 final Runnable popColumnRunnable = new Runnable(){
		 @Override
		 public void run(){
			 columnsLeft--;
			// find the rightmost empty column
			int columnEmpty = findEmptyColumn();
			if(columnEmpty>-1){
				// shift the columns to its left over into it
				shiftColumnsRight(columnEmpty);
				invalidate(); 
			}
			
		  	 
			// Only this final step clears busy in mode 0, so the whole drop and column slide runs
			// as one tap.
			if(columnsLeft==0){
				popupVisible = false;
				busy = false;
				// save a clean copy of the current state to history

		    	ArrayList<Bubble> latestState = new ArrayList<Bubble>();
		    	for(int i=0;i<bubbles.size();i++){
		    		Bubble latestBubble = new Bubble(bubbles.get(i));
		    		latestState.add(latestBubble);
		    	}
			    history.add(latestState);
			    checkGameOver();
				invalidate(); 
			}
						 
		 }
	};

	/**
	 * In mode 0 the game ends when no unpopped bubble has a same-colored neighbor, since no tap
	 * could then score; in mode 1 it ends when taps reach 0.
	 */
	public void checkGameOver() {
		if(activity.gameMode==0){
			// This local count shadows the field, so the tap's match count is left unchanged.
			int matchCount = 0;
			for(int i=0;i<bubbles.size();i++){
				Bubble gameBubble = bubbles.get(i);
				if(!gameBubble.popped){
					Bubble leftNeighbor = findLeftNeighbor(gameBubble);
					Bubble rightNeighbor = findRightNeighbor(gameBubble);
					Bubble aboveNeighbor = findAboveNeighbor(gameBubble);
					Bubble belowNeighbor = findBelowNeighbor(gameBubble);
					
					if(leftNeighbor!=null && leftNeighbor.color == gameBubble.color){
						matchCount++;
					}
					
					if(rightNeighbor!=null  && rightNeighbor.color == gameBubble.color ){
						matchCount++;
					}
					
					if(aboveNeighbor !=null  && aboveNeighbor.color == gameBubble.color ){
						matchCount++;
					}
					
					if(belowNeighbor!=null  && belowNeighbor.color == gameBubble.color ){
						matchCount++;
					}
					
				}
				
			}
			if(matchCount==0){
				// game over
				if(highScore<score){
					// The record is saved only when beaten, comparing against the highScore loaded
					// by updateLabels.
					setHighestScoreClassic(score);
				}
				activity.onGameOver();
			} 
		}else{
			if(tapsRemaining==0){
				// game over
				if(highScore<score){
					setHighestScoreTapCount(score);
				}
				activity.onGameOver();
			}
		}
		
	}
	 
	 /**
	  * Takes back the last scoring tap by restoring the previous history entry and subtracting its
	  * points.
	  */
	 public void undo(){	
		 // A pop's board is saved to history only when its animation ends, so undo waits for it.
		 if(busy) return;
		 if(activity.gameMode==1){
			 // Gives back a tap in mode 1, up to the limit of 50.
			 if(tapsRemaining<50) tapCountView.setText(""+(++tapsRemaining));
		 }
		 
		 int numScoreHistory = scoreHistory.size();		 
		 if(numScoreHistory>0){
			 // Clearing the thread makes the running counter stop and the handler ignore its
			 // remaining counts.
			 scoreThread = null;
			 score -= scoreHistory.get(numScoreHistory-1);
			 scoreHistory.remove(numScoreHistory-1);
			 scoreView.setText(getResources().getString(R.string.score)+": "+score);
		 }

		 int numHistory = history.size();

		 // history[0] is never removed, so undo cannot go past the first board.
		 if(numHistory>1){
		  ArrayList<Bubble> prevState =  history.get(numHistory-2);
			   bubbles.clear();
			   for(int i=0;i<prevState.size();i++){
					Bubble oldBubble  = prevState.get(i);
					Bubble newBubble = new Bubble(oldBubble);
					bubbles.add(newBubble);
				}

			   	invalidate();
				history.remove(numHistory-1);
		 }
	 }

	public void stopCallbacks(){
		// Queued animation steps and the score counter are dropped, so a round stopped midway
		// frees the board here.
		handler.removeCallbacks(dropRunnable);
		handler.removeCallbacks(popColumnRunnable);
		handler.removeCallbacks(scoreRunnable);
		scoreThread = null;
		busy = false;

	}

	/**
	 * Releases the sounds loaded in the constructor.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The board leaves its window only when the activity is destroyed.
		soundPool.release();
	}
	
	/**
	 * Draws each unpopped bubble at its top-left position, then the latest award above the board
	 * when there is room.
	 */
	@Override	
	public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        for(int i=0;i<bubbles.size();i++){
        	Bubble bubble=bubbles.get(i);
        	if(!bubble.popped){
        		canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, paint);
        	}
        }
        
        
        if(showScorePopup && popupVisible){
        	// center horizontally, then center vertically on the first row
        	paint.getTextBounds(scorePopupText, 0, scorePopupText.length(), textBounds);
        	int left = (width-textBounds.width())/2;
        	// Baseline placed so the text sits centered in the top cellSize strip of the view.
        	int top = (cellSize+textBounds.height())/2;
        	canvas.drawText(scorePopupText, left, top, paint);
        }
        

	}
	 /*
	   Counts the score label up to the new score in small steps
	   on a separate thread, until another counter takes over or it is stopped.
	 */
	 final Runnable scoreRunnable = new Runnable(){
		 // Posts each value from countFrom to countTo inclusive about 2 ms apart; e.g. from 20 to
		 // 30 that is 11 messages.
		 public void run(){

			 int startScore = countFrom;
			 int targetScore = countTo;
			 for(int i = startScore; i <= targetScore ; i++){

				int stepMillis = 2;
				 try{
					 Thread.sleep(stepMillis);
				}catch(InterruptedException ie){
					
				}
				
				// Stops once undo, stopCallbacks or a newer award has replaced this thread.
				if(scoreThread != Thread.currentThread()) return;
				Bundle bundle = new Bundle();
				bundle.putInt("", i);					
				// The thread goes out as the message object so the handler can drop counts from a
				// replaced counter.
				Message msg = handler.obtainMessage(0, Thread.currentThread());					
				msg.setData(bundle);					
				handler.sendMessage(msg);
			}
		}
	 };
	 
	 /**
	  * Writes the mode 0 record synchronously with commit; setHighestScoreTapCount does the same
	  * for mode 1.
	  */
	 public void setHighestScoreClassic(int _score){
	          prefs = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE); 
	          SharedPreferences.Editor editor = prefs.edit();
	          editor.putInt("HIGHEST_SCORE_CLASSIC", _score);
	          editor.commit();
	 }
	 
	 public void setHighestScoreTapCount(int _score){
         prefs = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE); 
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("HIGHEST_SCORE_TAP_COUNT", _score);
         editor.commit();

	}

}
