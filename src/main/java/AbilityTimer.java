/*
 * Runs a small always-on-top, borderless Processing window with two modes. In checklist mode it
 * draws rows of checkboxes read from Items.csv (with their checked counts restored from save.csv
 * by row order), a wall clock that highlights half-hour windows from a weekly table, a bar that
 * starts a countdown, and a drawer that widens the window to show readings taken from a screen
 * capture. In timer mode it shows only a small countdown. draw() renders the item list of the
 * current mode, and in checklist mode it redraws only on input or clock ticks; mousePressed()
 * forwards clicks to the same list, and exit() writes each row's checked count back. Shared state
 * lives in the static Glbl class: the mode, the window handles, the fonts, the chime and the flags
 * that items set for draw().
 */
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PSurface;
import processing.data.Table;
import processing.data.TableRow;
import processing.sound.SoundFile;

public class AbilityTimer extends PApplet {
	final String AppName     = "AbilityTimer";
	final String AppVersion  = "0.61";
	final String SaveFileName = "save.csv";
	final String ChimeFileName = "chime.mp3";
	/**
	 * Items drawn and pressed in timer mode, and items drawn and pressed in checklist mode; list
	 * order is drawing order, so later items paint over earlier ones.
	 */
	ArrayList<GuiItem> timerModeItems = new ArrayList<GuiItem>();
	ArrayList<GuiItem> checklistModeItems = new ArrayList<GuiItem>();
	/**
	 * Holds the Mission rows a second time, in file order, so exit() saves them in the same order
	 * that setup() restores them.
	 */
	ArrayList<Mission> missions = new ArrayList<Mission>();
	
	public void settings() {
		// The window starts at the checklist size; Glbl.changeSize() resizes it later whenever the
		// mode or the drawer changes.
		size(Glbl.W,Glbl.H);
	}

	public void setup() {
		surface.setAlwaysOnTop(true);
		PSurfaceAWT.SmoothCanvas smoothCanvas =(PSurfaceAWT.SmoothCanvas)surface.getNative();
		JFrame jframe = (JFrame)smoothCanvas.getFrame();
		jframe.dispose();     // To remove title, we need to dispose() it once.
		// AWT accepts setUndecorated only on a frame that is not displayable, which is why
		// dispose() has to come first and setVisible(true) has to bring the frame back.
		jframe.setUndecorated(true);
		jframe.setVisible(true);
		surface.setResizable(true);
		smooth();
		TimerDisplay tmdisp = new TimerDisplay(20,5);
		timerModeItems.add(tmdisp);
		// Timer mode has its own close and minimize buttons, placed at the right edge of the
		// 130-pixel timer width.
		CloseButton cbutton_t = new CloseButton(Glbl.TimerW-CloseButton.W,0);
		timerModeItems.add(cbutton_t);
		MinimizeButton mbutton_t = new MinimizeButton(cbutton_t.x-MinimizeButton.W,0);
		timerModeItems.add(mbutton_t);
		// The bar holds the countdown display, so a press on the bar starts the countdown and
		// switches the mode.
		TimerBar tmbar = new TimerBar(180, 5, 5, tmdisp);
		checklistModeItems.add(tmbar);
		PFont font12 = loadFont("mplus-2p-bold-12.vlw");
		PFont font24 = loadFont("mplus-2m-bold-24.vlw");
		// Must run before the first draw(), because every render reads fonts and window handles
		// from Glbl.
		Glbl.setInstances(surface, jframe, font12, font24, new SoundFile(this,ChimeFileName));
		// chkTbl is null when no save exists yet; the loop below then gives every row a value of
		// 0.
		Table chkTbl = loadTable(SaveFileName,"header");
		Table itemTbl = loadTable("Items.csv","header");
		// Only a service row with the literal name checked below switches this to Asia/Tokyo; no
		// other row changes it back.
		ZoneId zoneid = ZoneId.of("America/Los_Angeles");	// set US to default
		// Index of the next saved row; it advances only when a saved value is used, so the nth
		// mission row gets the nth saved value and rows beyond the saved count start at 0.
		int i = 0;
		for (TableRow itemRow : itemTbl.rows()) {
			String kind = itemRow.getString("kind");
			if ( kind.equals("mission") ) {
				String name = itemRow.getString("name");
				// In Items.csv a mission's value column is its number of checkboxes, while in
				// save.csv it is the number checked.
				int items   = itemRow.getInt("value");
				int value = 0;
				if ( chkTbl == null || i >= chkTbl.getRowCount() ) {	// new items are added
					// nop
				} else {
					TableRow chkRow = chkTbl.getRow(i);
					if ( chkRow != null ) {
						value = chkRow.getInt("value");
						i++;
					}
				}
				// Each Mission takes the next vertical slot when it is built, so row order in
				// Items.csv sets screen order.
				Mission m = new Mission(name, items, value);
			    checklistModeItems.add(m);
			    missions.add(m);
				continue;
			}
			if ( kind.equals("service") ) {
				String name = itemRow.getString("name");
				if ( name.equals("DMM") ) {
					zoneid = ZoneId.of("Asia/Tokyo");
				}
			}
		}
		// Built after the loop, so it sees the zone chosen by any service row.
		WallClock wallc = new WallClock(zoneid);
		checklistModeItems.add(wallc);
		// Added after the bar so its text is drawn over it.
		checklistModeItems.add(new TimerBarLabel(tmbar));
		CloseButton closeb = new CloseButton(Glbl.W-CloseButton.W,0);
		checklistModeItems.add(closeb);
		MinimizeButton minib = new MinimizeButton(closeb.x-MinimizeButton.W,0);
		checklistModeItems.add(minib);
		DrawerButton drawerb = new DrawerButton(Glbl.W-DrawerButton.W,127,AppName,AppVersion);
		checklistModeItems.add(drawerb);
	}

	/**
	 * Throttling state for checklist mode: the epoch second seen by the last frame and a
	 * half-second phase flag.
	 */
	long prevEpochSecond = 0;
	int toggle = 0;
	public void draw() {
		// Set again on every frame; any isOver() hit during this frame's render or press clears
		// it, so mouseDragged moves the window only when the cursor is not on an item.
		Glbl.setBgSelected(true);
		// mode and prevMode start out different, so the first frame counts as a change and sets
		// the window size and opacity.
		boolean changed = ( Glbl.prevMode != Glbl.mode );
		Glbl.prevMode = Glbl.mode;
		if ( Glbl.isTimerMode() ) {
			background(224);
			if ( changed ) {
				Glbl.changeSize();
			}
			for (GuiItem timerItem : timerModeItems) {
				timerItem.render();
			}
		} else {
			boolean mustRedraw = false;
			long currentEpochSecond = Instant.now().getEpochSecond();
			boolean passage0p5sec = false;
			// toggle flips once in each half of every second and raises passage0p5sec on each
			// flip: at mil 200 with toggle 0 it becomes 1, and at mil 650 it goes back to 0.
			int mil = millis() % 1000;
			if ( toggle == 0 ) {
				if ( 0<=mil && mil<=499 ) {
					toggle = 1;
					passage0p5sec = true;
				}
			} else {
				if ( 500<=mil && mil<=999 ) {
					toggle = 0;
					passage0p5sec = true;
				}
			}
			// Redraw while the mouse is pressed or moving. When the mouse is still, redraw each
			// second during a window's last minute (seconds are shown then), every half second
			// while the drawer is open, and otherwise on each minute change.
			if ( mousePressed ) {
				mustRedraw = true;
			} else if ( pmouseX == mouseX && pmouseY == mouseY ) {
				if ( Glbl.isLastOneMinute && currentEpochSecond != prevEpochSecond ) {
					mustRedraw = true;
				} else if ( Glbl.scouterEnabled && passage0p5sec ) {
					mustRedraw = true;
				} else if ( currentEpochSecond/60 != prevEpochSecond/60 ) {
					mustRedraw = true;
				}
			} else {
				mustRedraw = true;
			}
			prevEpochSecond = currentEpochSecond;
			if ( changed ) {
				Glbl.changeSize();
				// Zeroing the stored second makes the minute test pass on the next frame, so the
				// resized window gets painted.
				prevEpochSecond = 0;
			}
			// When nothing is redrawn, the previous frame's pixels stay on screen.
			if ( mustRedraw ) {
				background(224);
				for (GuiItem checkItem : checklistModeItems) {
					checkItem.render();
				}
			}
		}
	}

	int prevMouseX = 0;
	int prevMouseY = 0;
	/**
	 * The press point inside the window is kept as the grab offset for mouseDragged.
	 */
	public void mousePressed() {
		prevMouseX = mouseX;
		prevMouseY = mouseY;
		if ( Glbl.isTimerMode() ) {
			for (GuiItem timerItem : timerModeItems) {
				timerItem.press();
			}
		} else {
			for (GuiItem checkItem : checklistModeItems) {
				checkItem.press();
			}
		}
	}
	public void mouseReleased() {
		
	}
	public void mouseDragged() {
		if ( Glbl.isBgSelected() ) {
			Point mouse = MouseInfo.getPointerInfo().getLocation();
			// Screen pointer minus grab offset keeps the pressed spot under the cursor: a press at
			// (30,10) with the pointer at screen (500,300) puts the window at (470,290).
			surface.setLocation(mouse.x-prevMouseX,mouse.y-prevMouseY);
		}
	}
	
	/**
	 * Reached through CloseButton as well; writes one value row per mission, in the order setup()
	 * reads them back by index.
	 */
	public void exit() {
		Table tbl = new Table();
		tbl.addColumn("value");
		for (Mission m : missions) {
			TableRow row = tbl.addRow();
			row.setInt("value", m.getValue());
		}
		saveTable(tbl, SaveFileName);
		super.exit();
	}
	
	/**
	 * Ten rows of 8-bit patterns per entry, scored by ocrImage against a thresholded 8x10 crop;
	 * the matched entry's index is returned, and the last entry has no set bits.
	 */
	static final short OcrNumber[][] = {
		// 0
		{
			0b00111100,
			0b01110110,
			0b01100011,
			0b01000011,
			0b01000011,
			0b01000011,
			0b01000011,
			0b01100011,
			0b01100110,
			0b00111110
		},
		// 1
		{
			0b00001000,
			0b00111100,
			0b00111100,
			0b00001100,
			0b00001100,
			0b00001100,
			0b00001100,
			0b00001100,
			0b00001100,
			0b00111110
		},
		// 2
		{
			0b00111110,
			0b01100110,
			0b00000011,
			0b00000011,
			0b00000010,
			0b00000110,
			0b00001100,
			0b00011000,
			0b00111000,
			0b01111111
		},
		// 3
		{
			0b01111110,
			0b01100110,
			0b00000011,
			0b00000010,
			0b00001110,
			0b00011110,
			0b00000011,
			0b00000011,
			0b01000111,
			0b01111110
		},
		// 4
		{
			0b00000110,
			0b00001110,
			0b00011110,
			0b00100110,
			0b00100110,
			0b01000110,
			0b01111111,
			0b01111111,
			0b00000110,
			0b00000110
		},
		// 5
		{
			0b00111111,
			0b01110000,
			0b01100000,
			0b01100000,
			0b01111110,
			0b00000111,
			0b00000011,
			0b00000011,
			0b01000111,
			0b01111110
		},
		// 6
		{
			0b00011110,
			0b00111000,
			0b00100000,
			0b01110100,
			0b01111111,
			0b01100011,
			0b01100011,
			0b01100011,
			0b01110011,
			0b00111110
		},
		// 7
		{
			0b01111111,
			0b00000011,
			0b00000011,
			0b00000110,
			0b00000110,
			0b00001100,
			0b00001100,
			0b00011000,
			0b00011000,
			0b00110000
		},
		// 8
		{
			0b00111110,
			0b01110111,
			0b01000011,
			0b01100010,
			0b00111110,
			0b00111110,
			0b01000011,
			0b01000011,
			0b01100011,
			0b01111110
		},
		// 9
		{
			0b00111100,
			0b01110110,
			0b01100011,
			0b01000011,
			0b01100011,
			0b01111111,
			0b00111111,
			0b00000010,
			0b00000110,
			0b00111100
		},
		// x
		{
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000,
			0b00000000
		},
	};
	/**
	 * Unpack a channel from a packed 0xAARRGGBB int; for example, 0xFF336699 gives R 0x33, G 0x66
	 * and B 0x99.
	 */
	public static int getR(int c) {
		return (c >> 16) & 0xff;
	}
	public static int getG(int c) {
		return (c >> 8 ) & 0xff;
	}
	public static int getB(int c) {
		return c & 0xff;
	}
	
	/**
	 * Static state shared by the sketch and every item; setInstances must be called before the
	 * fields it sets are read.
	 */
	static class Glbl {
		static final int ChecklistMode = 0;
		static final int TimerMode = 1;
		static final int W = 240;
		static final int H = 320;
		static final int TimerW = 130;
		static final int TimerH = 100;
		static final int ScouterW = 600;
		/**
		 * The OCR crop size: its width matches the 8 bits of each template row and its height the
		 * template's 10 rows.
		 */
		static final int OcrNumberW = 8;
		static final int OcrNumberH = 10;
		static int mode = ChecklistMode;
		static int prevMode = TimerMode;
		/**
		 * WallClock.render writes this flag; draw() reads it to choose per-second redraws.
		 */
		static boolean isLastOneMinute = false;
		static boolean scouterEnabled = false;
		static boolean bgSelected = false;
		static PSurface ps;
		static JFrame jf;
		static PFont font12;
		static PFont font24;
		static SoundFile chime;
		static boolean DebugOcr = false;
		public static void setInstances(PSurface _ps, JFrame _jf, PFont _f12, PFont _f24, SoundFile _chime) {
			ps = _ps;
			jf = _jf;
			font12 = _f12;
			font24 = _f24;
			chime = _chime;
		}
		public static boolean isTimerMode() {
			return mode==TimerMode;
		}
		/**
		 * Timer mode is half transparent and small, the open drawer makes the window fully opaque
		 * and wider by ScouterW, and the plain checklist is 75% opaque at the base size.
		 */
		public static void changeSize() {
			if ( isTimerMode() ) {
				jf.setOpacity(0.5f);
				ps.setSize(Glbl.TimerW,Glbl.TimerH);
			} else if ( scouterEnabled ) {
				jf.setOpacity(1.0f);
				ps.setSize(Glbl.W+Glbl.ScouterW,Glbl.H);
			} else {
				jf.setOpacity(0.75f);
				ps.setSize(Glbl.W,Glbl.H);
			}
		}
		public static void setBgSelected(boolean value) {
			bgSelected = value;
		}
		public static boolean isBgSelected() {
			return bgSelected;
		}
		/**
		 * Counts set bits by testing the low bit and shifting right until nothing is left; 0b1011
		 * gives 3, and zero or a negative value gives 0.
		 */
		public static int countHotbits(int value, int width) {
			int result = 0;
			for ( ; value>0 ; value >>>= 1) {
				if ( (value&0x1) == 1 ) {
					result++;
				}
			}
			return result;
		}
		public static int ocrImage(PImage img) {
			// Thresholding leaves pixels black or white, so a green value above 0 marks a lit
			// pixel.
			img.filter(THRESHOLD,0.8f);
			short line[] = new short[Glbl.OcrNumberH];
			for (int py=0 ; py<Glbl.OcrNumberH ; py++) {
				line[py] = 0;
				for (int px=0 ; px<Glbl.OcrNumberW ; px++) {
					// Indexing by OcrNumberW assumes the image is exactly 8 pixels wide, as the
					// crops made by the callers are.
					int c = img.pixels[Glbl.OcrNumberW*py+px];
					c = getG(c);
					// Each row is built with its leftmost pixel in the highest of the 8 bits, the
					// same layout as the templates.
					line[py] <<= 1;
					line[py] |= (c>0?1:0);
				}
				if ( Glbl.DebugOcr ) {
					println("y"+nf(py,2)+": "+hex(line[py],2)+" : "+binary(line[py],8));
				}
			}
			// Only a template scoring below 80 can become the best, and the best is accepted only
			// below 25, so a crop that matches nothing returns -1.
			int minDiff = 80;
			int minDiffNum = 0;
			int totalDiff[] = new int[OcrNumber.length];
			for ( int num=0 ; num<OcrNumber.length ; num++ ) {
				// Each template is scored both as stored and shifted one bit left, which tolerates
				// a glyph that sits one pixel off.
				int diff[] = new int[2];		// normal and 1 bit left shift
				for (int sft=0 ; sft<diff.length ; sft++) {
					for (int i=0 ; i<Glbl.OcrNumberH ; i++) {
						int tmp = OcrNumber[num][i] << sft;
						tmp ^= line[i];
						if ( tmp != 0 ) {						// each bit means position of hot bits
							int bits = Glbl.countHotbits(tmp, Glbl.OcrNumberW);
							// Rows with several wrong pixels weigh more: a row differing in 2 bits
							// adds 2, while one differing in 3 adds 6.
							if ( bits >= 3 ) {
								bits *= 2;						// count up bits and double them when it is big
							}
							diff[sft] += bits;
						}
					}
				}
				// The better of the two alignments is the template's score; ties between templates
				// keep the lower index, since only a strictly smaller score replaces the best.
				totalDiff[num] = diff[0]<diff[1] ? diff[0] : diff[1];
				if ( totalDiff[num] < minDiff ) {
					minDiff = totalDiff[num];
					minDiffNum = num;
				}
				if ( Glbl.DebugOcr ) {
					println("OCR num:"+nf(num)+" diff:"+nf(totalDiff[num]));
				}
			}
			if ( minDiff < 25 ) {
				if ( Glbl.DebugOcr ) {
					println("OCR o num:"+nf(minDiffNum)+" diff:"+nf(totalDiff[minDiffNum]));
				}
				// May return 10, the template with no set bits; callers treat that as neither a
				// digit nor a failure.
				return minDiffNum;
			}
			if ( Glbl.DebugOcr ) {
				println("OCR x:");
			}
			return -1;
		}
		/**
		 * Sums the table entries for every level from level+1 through maxLevel-1, then adds
		 * nextExp; with maxLevel 30, level 28 and nextExp 50 that is 300+50=350. Index 0 is never
		 * set and stays 0.
		 */
		public static int calculateExpToMax(int maxLevel, int level, int nextExp) {
			short AccessoryExpTable[] = new short[50];
			AccessoryExpTable[1] = 10;
			AccessoryExpTable[2] = 15;
			AccessoryExpTable[3] = 20;
			AccessoryExpTable[4] = 25;
			AccessoryExpTable[5] = 30;
			AccessoryExpTable[6] = 35;
			AccessoryExpTable[7] = 40;
			AccessoryExpTable[8] = 45;
			AccessoryExpTable[9] = 50;
			AccessoryExpTable[10] = 55;
			AccessoryExpTable[11] = 60;
			AccessoryExpTable[12] = 65;
			AccessoryExpTable[13] = 70;
			AccessoryExpTable[14] = 75;
			AccessoryExpTable[15] = 80;
			AccessoryExpTable[16] = 85;
			AccessoryExpTable[17] = 90;
			AccessoryExpTable[18] = 95;
			AccessoryExpTable[19] = 100;
			AccessoryExpTable[20] = 120;
			AccessoryExpTable[21] = 140;
			AccessoryExpTable[22] = 160;
			AccessoryExpTable[23] = 180;
			AccessoryExpTable[24] = 200;
			AccessoryExpTable[25] = 220;
			AccessoryExpTable[26] = 240;
			AccessoryExpTable[27] = 260;
			AccessoryExpTable[28] = 280;
			AccessoryExpTable[29] = 300;
			AccessoryExpTable[30] = 320;
			AccessoryExpTable[31] = 340;
			AccessoryExpTable[32] = 360;
			AccessoryExpTable[33] = 380;
			AccessoryExpTable[34] = 400;
			AccessoryExpTable[35] = 420;
			AccessoryExpTable[36] = 440;
			AccessoryExpTable[37] = 460;
			AccessoryExpTable[38] = 480;
			AccessoryExpTable[39] = 500;
			AccessoryExpTable[40] = 520;
			AccessoryExpTable[41] = 540;
			AccessoryExpTable[42] = 560;
			AccessoryExpTable[43] = 580;
			AccessoryExpTable[44] = 600;
			AccessoryExpTable[45] = 620;
			AccessoryExpTable[46] = 640;
			AccessoryExpTable[47] = 660;
			AccessoryExpTable[48] = 680;
			AccessoryExpTable[49] = 700;
			int result = 0;
			// At the cap there is nothing left to earn, so the result is 0; a level above the cap
			// skips the loop and returns just nextExp.
			if ( level == maxLevel ) {
				// already at max level
			} else {
				for (int i=level+1 ; i<=maxLevel-1 ; i++) {
					result += AccessoryExpTable[i];
				}
				result += nextExp;
			}
			return result;
		}
	}
	
	/**
	 * Base of every drawable item: a rectangle in sketch coordinates with no-op render and press
	 * that subclasses override.
	 */
	class GuiItem {
		int x;
		int y;
		int itemWidth;
		int itemHeight;
		GuiItem(int _x, int _y, int _itemWidth, int _itemHeight) {
			x = _x;
			y = _y;
			itemWidth  = _itemWidth;
			itemHeight = _itemHeight;
		}
		GuiItem() {
			this(0,0,0,0);
		}
		public void render() {
			// nop
		}
		public void press() {
			// nop
		}
		/**
		 * First checks that the screen pointer lies inside the window's base 240x320 area, then
		 * tests the sketch-relative mouseX/mouseY against this item's rectangle. A hit has the
		 * side effect of clearing bgSelected.
		 */
		public boolean isOver() {
			int windowX = Glbl.jf.getX();
			int windowY = Glbl.jf.getY();
			int maxX = windowX + Glbl.W;
			int maxY = windowY + Glbl.H;
			boolean rc = false;
			PointerInfo info = MouseInfo.getPointerInfo();
			if ( info != null ) {
				Point mouse = info.getLocation();
				if ( windowX<=mouse.x && mouse.x<maxX && windowY<=mouse.y && mouse.y<maxY ) {
					rc = (x<=mouseX && mouseX<x+itemWidth && y<=mouseY && mouseY<y+itemHeight);
				}
			}
			if ( rc ) {
				Glbl.setBgSelected(false);
			}
			return rc;
		}
	}

	class TimerDisplay extends GuiItem {
		int endTime = 0;
		static final int W = 70;
		static final int H = 30;
		TimerDisplay(int _x, int _y) {
			super(_x,_y,TimerDisplay.W,TimerDisplay.H);
		}
		public void start(int seconds) {
			// endTime is a millis() deadline; switching the mode makes the next draw() shrink the
			// window and show only timer items.
			endTime = millis() + 1000*seconds;
			Glbl.mode = Glbl.TimerMode;
		}
		public void render() {
			int currentTime = millis();
			int remainTime = endTime - currentTime;
			// Once the mode flips back, timer items are no longer rendered, so the chime plays
			// once per countdown.
			if ( remainTime <= 0 ) {
				Glbl.mode = Glbl.ChecklistMode;
				Glbl.chime.play();
			} else {
				strokeWeight(2);
				stroke(128);
				fill(isOver()?64:0);
				rect(x,y,W-1,H-1);
				fill(0,255,0);
				// With 12345 ms left, sec is 12 and decimal is 123%10=3, which is shown as
				// "012.3".
				int sec = remainTime/1000;
				int decimal = remainTime/100%10;
				String msg = nf(sec,3)+"."+str(decimal);
				textFont(Glbl.font24);
				textSize(24);
				text(msg,x+5,y+22);
			}
		}
		public void press() {
			if ( isOver() ) {
				// Pressing the display cancels the countdown by switching modes; endTime is left
				// as it was.
				Glbl.mode = Glbl.ChecklistMode;
			}
		}
	}

	class TimerBar extends GuiItem {
		int seconds;
		TimerDisplay td;
		static final int W = 64;
		static final int H = 310;
		TimerBar(int _seconds, int _x, int _y, TimerDisplay _td) {
			super(_x,_y,TimerBar.W,TimerBar.H);
			seconds = _seconds;
			td = _td;
		}
		public void render() {
			stroke(224);
			strokeWeight(1);
			fill( 0xff );
			// Two triangles shade the bar, and the green one below grows with the pointer height,
			// its width being mouseY/5.
			triangle(x, y+5, x, y+H, x+W-1, y+H-1);
			fill( 0xf0 );
			triangle(x, y, x+W, y, x+W-1, y+H-1);
			if ( isOver() ) {
				fill(0,255,0);
				triangle(x,y,x,mouseY,x+mouseY/5,mouseY);
			}
		}
		/**
		 * Half a second per pixel up to 50 s, then 5-second steps: mouseY 140 gives pos 70, so
		 * 50+(20/4)*5=75 s; mouseY 310 gives 155, so 50+26*5=180 s.
		 */
		public int computeSeconds() {
			int pos = mouseY/2;
			if ( pos >= 50 ) {
				pos = 50 + (pos-50)/4*5;	// 50 seconds ... 5 sec jump
			}
			return pos;
		}
		public void press() {
			if ( isOver() ) {
				td.start(computeSeconds());
			}
		}
	}

	/**
	 * Draws the seconds the bar would start, next to the pointer, only while the bar is hovered;
	 * it has no rectangle of its own.
	 */
	class TimerBarLabel extends GuiItem {
		TimerBar tb;
		TimerBarLabel(TimerBar _tb) {
			super();
			tb = _tb;
		}
		public void render() {
			if ( tb.isOver() ) {
				String msg = str(tb.computeSeconds()) + "sec";
				int y = mouseY;
				// Clamping keeps the 24-pixel text from being cut off at the top of the window.
				if ( y < 20 ) {
					y = 20;
				}
				textFont(Glbl.font24);
				textSize(24);
				// A grey copy offset by 2 pixels is drawn first as a shadow behind the green text.
				fill(0x40);
				text(msg,tb.x+15+mouseY/5+2,y+2);
				fill(0,255,0);
				text(msg,tb.x+15+mouseY/5,y);
			}
		}
	}

	class Checkbox extends GuiItem {
		boolean checked;
		static final int W = 20;
		static final int H = 20;
		Checkbox(int _x, int _y, boolean _checked) {
			super(_x,_y,Checkbox.W,Checkbox.H);
			checked = _checked;
		}
		public void render() {
			stroke(0);
			strokeWeight(1);
			fill(isOver()?0xe0:0xff);
			rect(x,y,W-1,H-1);
			if ( checked ) {
				stroke(255,0,0);
				strokeWeight(2);
				line(x+2 ,y+ 10,x+10,y+15);
				line(x+10,y+ 15,x+17,y+ 3);
			}
		}
		public void press() {
			if ( isOver() ) {
				checked = !checked;
			}
		}
		public boolean get() {
			return checked;
		}
		public void set() {
			checked = true;
		}
		public void reset() {
			checked = false;
		}
	}

	/**
	 * Shared layout cursor: each new Mission claims the row at next_y and moves it down 29 pixels,
	 * so the third mission sits at y=63.
	 */
	int next_y = 5;
	class Mission extends GuiItem {
		String name;
		Checkbox boxes[];
		/**
		 * Mission keeps its own row position for laying out its boxes and drawing its name.
		 */
		int y;
		final int delta_y = 29;
		Mission(String _name, int _items, int _value) {
			super();
			name = _name;
			boxes = new Checkbox[_items];
			y = next_y;
			next_y += delta_y;
			for ( int i=0 ; i<boxes.length ; i++ ) {
				// Boxes sit 25 pixels apart from x=115, and the first _value of them start
				// checked.
				boxes[i] = new Checkbox(115+25*i, y, i<_value);
			}
		}
		public void render() {
			boolean isCurrent = false;
			for (Checkbox box : boxes) {
				box.render();
				// The name is drawn with a grey offset copy while any of the row's boxes is
				// hovered.
				isCurrent = isCurrent || box.isOver();
			}
			textFont(Glbl.font12);
			textSize(12);
			if ( isCurrent ) {
				fill(0x80);
				text(name, 5, y+15);
				fill(0);
				text(name, 4, y+15-1);
			} else {
				fill(0);
				text(name, 5, y+15);
			}
		}
		/**
		 * Keeps the checked boxes a prefix of the row. With three empty boxes, clicking the second
		 * one: at i=0 the first box is unchecked, so boxes 1 and 2 are reset; at i=1 the click
		 * checks box 1, so box 0 is set. The result is a value of 2.
		 */
		public void press() {
			for ( int i=0 ; i<boxes.length ; i++ ) {
				boxes[i].press();
				if ( boxes[i].get() ) {
					for ( int j=i-1; j>=0 ; j-- ) {
						boxes[j].set();
					}
				} else {
					for ( int j=i+1; j<boxes.length ; j++ ) {
						boxes[j].reset();
					}
				}
			}
		}
		/**
		 * Returns the index of the last checked box plus one, or 0 when none is checked.
		 */
		public int getValue() {
			int i = boxes.length-1;
			for ( ; i>=0 ; i-- ) {
				if ( boxes[i].get() ) {
					break;
				}
			}
			return i+1;
		}
	}

	class CloseButton extends GuiItem {
		static final int W = 20;
		static final int H = 20;
		CloseButton(int _x, int _y) {
			super(_x,_y,CloseButton.W,CloseButton.H);
		}
		public void render() {
			noStroke();
			fill(isOver()?255:224);
			rect(x,y,W-1,H-1);
			stroke(isOver()?0:64);
			strokeWeight(2);
			line(x+3,y+ 3,x+16,y+16);
			line(x+3,y+16,x+16,y+ 3);
		}
		public void press() {
			if ( isOver() ) {
				// exit() is the sketch's override, so the checked counts are saved before
				// quitting.
				exit();
			}
		}
	}

	class MinimizeButton extends GuiItem {
		static final int W = 20;
		static final int H = 20;
		MinimizeButton(int _x, int _y) {
			super(_x,_y,MinimizeButton.W,MinimizeButton.H);
		}
		public void render() {
			noStroke();
			fill(isOver()?255:224);
			rect(x,y,W-1,H-1);
			stroke(isOver()?0:64);
			strokeWeight(2);
			line(x+ 3,y+12,x+16,y+12);
		}
		public void press() {
			if ( isOver() ) {
			    // ORing in ICONIFIED keeps any other state bits the frame already has.
			    Glbl.jf.setExtendedState(Glbl.jf.getExtendedState() | Frame.ICONIFIED);
			}
		}
	}

	/**
	 * Seven days from Monday with three slots each, holding hours as decimals in the displayed
	 * zone; -1 fills a slot with no window.
	 */
	final float[] dmmGemTimeTable = {
		// Mon         DMM Time
		12.0f,
		20.0f,
		-1.0f,
		// Tue
		12.5f,
		21.0f,
		-1.0f,
		// Wed
		-1.0f,
		18.0f,
		21.0f,
		// Thu
		-1.0f,
		19.0f,
		22.0f,
		// Fri
		-1.0f,
		20.0f,
		23.0f,
		// Sat
		12.0f,
		18.0f,
		22.0f,
		// Sun
		12.5f,
		19.0f,
		23.0f,
	};
	
	/**
	 * The same layout, chosen by WallClock when its zone is America/Los_Angeles.
	 */
	final float[] nutakuGemTimeTable = {
		// Mon         Nutaku Time  PST h
		12.0f,
		19.0f,
		-1.0f,
		// Tue
		12.5f,
		19.5f,
		-1.0f,
		// Wed
		-1.0f,
		18.0f,
		22.5f,
		// Thu
		-1.0f,
		19.0f,
		23.0f,
		// Fri
		-1.0f,
		19.5f,
		23.5f,
		// Sat
		12.0f,
		18.0f,
		22.0f,
		// Sun
		12.5f,
		19.0f,
		23.0f,
	};
	
	/**
	 * Shows the time in the chosen zone at the bottom right, turns yellow during a listed
	 * half-hour window, and on hover shows local time along with a weekly table.
	 */
	class WallClock extends GuiItem {
		ZoneId zid;
		int[] gemTimeTable;
		static final int W = 82;
		static final int H = 20;
		WallClock(ZoneId _zid) {
			super(Glbl.W-W-1,Glbl.H-H-1,WallClock.W,WallClock.H);
			zid = _zid;
			// Scales hours by 100 to match nowHour: 12.5 becomes 1250, and -1 becomes -100, which
			// can never match because nowHour is at least 0 and the window would end at -50.
			gemTimeTable = new int[dmmGemTimeTable.length];
			float[] tbl = dmmGemTimeTable;
			if ( zid.equals(ZoneId.of("America/Los_Angeles")) ) {	// set US to default
				tbl = nutakuGemTimeTable;
			}
			for ( int i=0 ; i<dmmGemTimeTable.length  ; i++ ) {
				gemTimeTable[i] = (int)(tbl[i]*100);
			}
		}
		public void render() {
			Instant currentTime = Instant.now();
			ZonedDateTime zoneTime = currentTime.atZone(zid);
			int w = zoneTime.getDayOfWeek().getValue();
			int hour = zoneTime.getHour();
			int minute   = zoneTime.getMinute();
			boolean isGemTime = false;
			// Minutes become hundredths of an hour, so 12:30 gives 1250, which is the same scale
			// as the table.
			int nowHour = hour * 100 + minute*100/60;
			Glbl.isLastOneMinute = false;
			for ( int i=0 ; i<3 ; i++ ) {
				int gemHour = gemTimeTable[(w-1)*3+i];
				// 50 hundredths is half an hour, so a window starting at 1250 covers 12:30 through
				// 12:59.
				if ( gemHour <= nowHour && nowHour < gemHour + 50 ) {
					isGemTime = true;
					if ( minute == 29 || minute == 59 ) {	// GemTime is 30min period
						Glbl.isLastOneMinute = true;
					}
					break;
				}
			}
			// Hovering switches the displayed clock to the system zone, while the window test
			// above stays in the chosen zone.
			if ( isOver() ) {
				zoneTime = currentTime.atZone(ZoneId.systemDefault());
				hour   = zoneTime.getHour();
				minute = zoneTime.getMinute();
			}
			strokeWeight(2);
			stroke(128);
			if ( isGemTime ) {
				fill(255,255,0);
			} else {
				fill(0);
			}
			rect(x,y,W-1,H-1);
			if ( isGemTime ) {
				fill(0);
			} else {
				fill(0,255,0);
			}
			textFont(Glbl.font24);
			textSize(12);
			String dow = zoneTime.getDayOfWeek().getDisplayName(TextStyle.SHORT,Locale.US);
			int day = zoneTime.getDayOfMonth();
			String msg = dow;
			// In the last minute the day of month is dropped so the seconds fit in the box.
			if ( !Glbl.isLastOneMinute ) {
				msg += " " + (day<10?" ":"")+str(day);
				msg += " " + nf(hour,2)+":"+nf(minute,2);
				text(msg ,x+4,y+14);
			} else {
				int second = zoneTime.getSecond();
				msg += " " + nf(hour,2)+":"+nf(minute,2)+":"+nf(second,2);
				text(msg,x+4,y+14);
			}
			if ( isOver() ) {
				putGemQuestTable(currentTime);
			} else {
				textFont(Glbl.font12);
				textSize(12);
				fill(0);
				textAlign(RIGHT);
				text(zid.toString(), x-2, Glbl.H-8);
				textAlign(LEFT);
			}
		}	// render
		public void press() {
			
		}
		/**
		 * Walks one week ahead in quarter-hour steps in the chosen zone, converts each window
		 * start to the system zone, and prints up to four starts per local weekday, with the
		 * nearest upcoming one marked.
		 */
		public void putGemQuestTable(Instant currentTime) {
			ZonedDateTime zoneTime = currentTime.atZone(zid);
			int m = zoneTime.getMinute();
			// minute adjust to 0,15,30,45
			if ( m % 15 > 0 ) {
				// Rounds up to the next quarter hour; for example, minute 7 gets 8 added to reach
				// :15.
				zoneTime = zoneTime.plusMinutes(15-(m%15));
			}
			stroke(128);
			strokeWeight(1);
			fill(0);
			rect( 6, 86, 231, 201);
			fill(255);
			rect( 5, 85, 230, 200);
			int msgY = 100;
			boolean first = true;
			final int GridPoints = 4;									// 7days * 24hours * 4timepoint/hour = 672
			// Four slots per local weekday, filled with MAX_VALUE so empty slots sort last and are
			// skipped when printing.
			int localGemTimeTable[] = new int[7*GridPoints];
			for (int i=0 ; i<7*GridPoints ; i++) {
				localGemTimeTable[i] = Integer.MAX_VALUE;				// sentinel
			}
			for ( int i=0 ; i<(7*24*4) ; i++ ) {
				int w = zoneTime.getDayOfWeek().getValue();
				int hour = zoneTime.getHour();
				int minute = zoneTime.getMinute();
				// Quarter steps produce hundredths of 0, 25, 50 or 75, so half-hour entries such
				// as 1250 are hit exactly.
				int nowHour = hour * 100 + minute*100/60;
				for ( int j=0 ; j<3 ; j++ ) {							// 3 GemQuests
					int gemHour = gemTimeTable[(w-1)*3+j];
					if ( gemHour == nowHour ) {
						Instant t = Instant.from(zoneTime);
						ZonedDateTime local = t.atZone(ZoneId.systemDefault());
						int lw = local.getDayOfWeek().getValue();
						int lh = local.getHour();
						int lm = local.getMinute();
						int found = lh * 100 + lm*100/60;
						if ( first ) {										// mark the next Gem Quest
							found++;
							first = false;
						}
						// Sorting the new value together with the day's four slots and keeping the
						// lowest four leaves each day in ascending order; a fifth start on the
						// same day drops the latest.
						int ij = (lw-1)*GridPoints;
						int a[] = {found,localGemTimeTable[ij+0],
									     localGemTimeTable[ij+1],
									     localGemTimeTable[ij+2],
									     localGemTimeTable[ij+3]};
						Arrays.sort(a);
						System.arraycopy(a, 0, localGemTimeTable, ij, GridPoints);
					}
				}
				zoneTime = zoneTime.plusMinutes(15);
			}
			textFont(Glbl.font12);
			textSize(12);
			fill(0);
			text("Gem Quest on your Timezone",10,msgY);
			msgY += 30;
			for ( int w=1 ; w<=7 ; w++ ) {
				String msg = DayOfWeek.of(w).getDisplayName(TextStyle.SHORT,Locale.US);
				msg +=  " ";
				for ( int i=0 ; i<GridPoints ; i++ ) {
					int ij = (w-1)*GridPoints+i;
					int value = localGemTimeTable[ij];
					if ( value == Integer.MAX_VALUE ) {
						continue;
					}
					int lh = value/100;
					// Converts hundredths back to minutes: 1251 gives 12 hours and 51*60/100=30
					// minutes.
					int lm = ((value%100)*60)/100;
					// A value one above a quarter hour (a multiple of 25) carries the mark added
					// above and is drawn between > and <.
					if ( value % 25 == 1 ) {
						msg += ">" + nf(lh,2) + ":" + nf(lm,2) + "<"; 
					} else {
						msg += " " + nf(lh,2) + ":" + nf(lm,2) + " ";
					}
				}
				textFont(Glbl.font24);
				textSize(12);
				fill(0);
				text(msg,15,msgY);
				msgY += 20;
			}
			textFont(Glbl.font12);
			textSize(12);
			fill(0);
			// Labels the system zone above the clock, with a short line pointing to it.
			text(ZoneId.systemDefault().toString(), x-55, y-20);
			stroke(0);
			strokeWeight(2);
			line( x-10, y-15, x,y-3);
		}
	}
	
	/**
	 * Reads values from a full-screen capture: it finds a marker pattern, crops a 960x640 region,
	 * and draws either a bar percentage or OCR results in the area to the right of the checklist.
	 */
	class Scouter {
		Robot bot;
		Rectangle area;
		PImage fullImg;
		PImage windowImg;
		WritableRaster wr;
		String name;
		String ver;
		Scouter(String _name, String _ver) {
			name = _name;
			ver  = _ver;
		}
		/**
		 * Returns false when the Robot cannot be created, which leaves the drawer closed.
		 */
		public boolean initialize() {
			boolean result = false;
			try {
				bot = new Robot();
		  		area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		  		result = true;
			} catch (AWTException e) {

			}
			return result;
		}
		

		public boolean findKamihimeWindow() {
			BufferedImage bimg = bot.createScreenCapture(area);
			if ( fullImg == null ) {
				fullImg = new PImage(bimg);
				// The raster is backed by fullImg.pixels, so each later capture copies straight
				// into the PImage pixel array without allocating.
				DataBufferInt dbi = new DataBufferInt(fullImg.pixels, fullImg.pixels.length);
				wr = Raster.createWritableRaster(bimg.getSampleModel(), dbi, new Point(0,0));       
				fullImg.loadPixels();
			} else {
				bimg.copyData(wr);
				fullImg.updatePixels();
			}
			int maxX = fullImg.width-1;
			// maxY leaves room for the 8 pixels read below each start row.
			int maxY = fullImg.height-8;
			int px = 0;
			int py = 0;
			for (px=0 ; px<=maxX ; px++) {
				for (py=0 ; py<=maxY ; py++) {
					int g[] = new int[8];
					for ( int i=0 ; i<8; i++ ) {
						int c = fullImg.pixels[fullImg.width*(py+i)+px];
						g[i] = getG(c); 
					}
					// Matches a vertical run of 8 pixels whose green values alternate dark and
					// bright in this fixed order; columns are scanned left to right and the first
					// hit wins.
					if ( g[0]<40 && g[1]>200 && g[2]<40 && g[3]>200 && g[4]<40 && g[5]>200 && g[6]>200 && g[7]<40 ) {
						// The crop begins 142 pixels left of the marker and 8 pixels below it.
						windowImg = fullImg.get(px-142,py+8,960,640);
						return true;
					}
				}
			}
			return false;
		}
		
		
		public boolean searchHpBar() {
			int pos = 0;
			int hp  = 0;
			// Scans row 32 leftward from offset 358; the rightmost strongly red pixel sets hp, and
			// offset 0 still gives 0, which counts as not found.
			for (pos=540-182;pos>=0; pos--) {
				int c = windowImg.pixels[windowImg.width*32+(204+pos)];
				int r = getR(c);
				int g = getG(c);
				int b = getB(c);
				if ( r>240 && g<40 && b<90 ) {
					// Offset 179 gives 179*100/358=50%.
					hp = pos*100/358;
				}
				if ( hp > 0 ) {
					break;
				}
			}
			if ( hp > 0 ) {
				PImage hpImg = windowImg.get(48,10,600,116);
				hpImg.filter(GRAY);
				image(hpImg,Glbl.W,0);
				strokeWeight(1);
				stroke(0,255,0);
				// The moving line marks the found offset on the grey crop drawn at x=Glbl.W, and
				// the fixed lines form a scale beneath it.
				line(540-144+pos, 22, 540-144+pos, 34);
				line(540-144, 26, 540-144, 31);
				line(753, 26, 753, 31);
				line(540-144, 31, 753, 31);
				line(575, 25, 575, 31);
				line(503.4f, 25, 503.4f, 31);

				textFont(Glbl.font24);
				textSize(24);
				fill(0,255,0);
				text(nf(hp)+"%",754,22);
			}
			return hp>0;
		}
		
		public boolean searchAccessory() {
			String rarelityStr[] = {"R","SR","SSR"};
			int rarelityMaxLv[] = {30,40,50};
			boolean found = false;
			PImage acImg = windowImg.get(687,103,220,349);
			int level = 0;
			// Reads up to two level digits 10 pixels apart and stops at the first unreadable one;
			// for example, 2 then 7 gives 27.
			for ( int i=0 ; i<2 ; i++ ) {
				PImage numImg = acImg.get(196+i*10,3,Glbl.OcrNumberW,Glbl.OcrNumberH);
				if ( Glbl.DebugOcr ) {
					image(numImg, 640+i*12, 120);
				}
				int num = Glbl.ocrImage(numImg);
				if ( num < 0 ) {
					break;
				}
				if ( num <10 ) {
					level = level*10 + num;
				}
			}
			// If no two-digit level was read, it tries a single digit centred at x=201.
			if ( level == 0 ) {
				PImage numImg = acImg.get(201,3,Glbl.OcrNumberW,Glbl.OcrNumberH);
				if ( Glbl.DebugOcr ) {
					image(numImg, 640, 135);
				}
				int num = Glbl.ocrImage(numImg);
				if ( num >= 0 && num <10 ) {
					level = num;
				}
			}

			int nextExp = 0;
			// Reads up to four digits of the remaining experience in the same way.
			for ( int i=0 ; i<4 ; i++ ) {
				PImage numImg = acImg.get(111+i*10,301,Glbl.OcrNumberW,Glbl.OcrNumberH);
				if ( Glbl.DebugOcr ) {
					image(numImg, 640+i*12, 150);
				}
				int num = Glbl.ocrImage(numImg);
				if ( num < 0 ) {
					break;
				}
				if ( num <10 ) {
					nextExp = nextExp*10 + num;
				}
			}

			// The colour of one pixel picks index 1 or 2, and anything else stays 0; the index
			// selects both the label and the maximum level.
			int rarelity = 0;
			int c = acImg.pixels[acImg.width*155+162];
			int r = getR(c);
			int g = getG(c);
			int b = getB(c);
			if ( 217<=r && r<= 219 &&
			     215<=g && g<= 217 &&
			     219<=b && b<= 221 ) {
				rarelity = 1;
			} else {
				if ( 243<=r && r<= 245 &&
					 230<=g && g<= 232 &&
					 188<=b && b<= 190 ) {
					rarelity = 2;
				}
			}
			// Results are drawn only when both numbers read as nonzero.
			if ( level > 0 && nextExp > 0 ) {
				acImg.filter(GRAY);
				image(acImg,Glbl.W,0);
				int expToMax = Glbl.calculateExpToMax(rarelityMaxLv[rarelity], level, nextExp);
				textFont(Glbl.font24);
				textSize(24);
				fill(0);
				text(rarelityStr[rarelity],Glbl.W+230,30);
				text("Lv   "+nf(level),Glbl.W+230,50);
				text("NEXT "+nf(nextExp),Glbl.W+230,70);
				text("to Lv"+nf(rarelityMaxLv[rarelity])+": "+nf(expToMax)+"exp",Glbl.W+230,110);
			}
			if ( Glbl.DebugOcr ) {
				println("Rarelity icon RGB: " + nf(r)+" "+nf(g)+" "+nf(b));
				strokeWeight(1);
				stroke(0);
				line(Glbl.W+162, 155, Glbl.W+162+13, 163);
			}
			return found;
		}
		

		/**
		 * The HP reading takes priority, and the accessory panel is tried only when no bar is
		 * found.
		 */
		public void render() {
			boolean found = findKamihimeWindow();
			if ( found ) {
				found = searchHpBar();
				if ( !found ) {
					searchAccessory();
				}
			}
			textFont(Glbl.font12);
			textSize(12);
			fill(0);
			text(name+" version "+ver,670,312);
		}
	}

	class DrawerButton extends GuiItem {
		Scouter scouter;
		static final int W = 20;
		static final int H = 40;
		DrawerButton(int _x, int _y, String name, String ver) {
			super(_x,_y,DrawerButton.W,DrawerButton.H);
			scouter = new Scouter(name,ver);
		}
		public void render() {
			noStroke();
			fill(isOver()?64:0);
			rect(x,y,W-1,H-1);
			stroke(isOver()?0:64);
			strokeWeight(2);
			if ( Glbl.scouterEnabled ) {
				line(x+16,y+ 3,x+3,y+19);
				line(x+ 3,y+20,x+16,y+36);
				// Runs the capture on every redraw while the drawer is open, which draw() does at
				// least every half second.
				scouter.render();
			} else {
				line(x+3,y+ 3,x+16,y+19);
				line(x+16,y+20,x+3,y+36);
			}
		}
		public void press() {
			if ( isOver() ) {
				// Opening the drawer requires the Robot to initialize; closing it always succeeds,
				// and both paths resize the window.
				if ( !Glbl.scouterEnabled ) {
					if ( scouter.initialize() ) {
						Glbl.scouterEnabled = true;
						Glbl.changeSize();
					}
				} else {
					Glbl.scouterEnabled = false;
					Glbl.changeSize();
				}
			}
		}
	}

  public static void main(String[] passedArgs) {
    // Launches the sketch class by name and appends any command-line arguments.
    String[] appletArgs = new String[] { "AbilityTimer" };
    if (passedArgs != null) {
      PApplet.main(PApplet.concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}
