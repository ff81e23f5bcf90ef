import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.sound.SoundFile;

/**
 * Each job of the sketch, started as main starts it, in a real window (an X display with a window
 * manager), driven with the real pointer because isOver reads it.
 */
class AbilityTimerTest {
	/** The sketch, but closing does not end the JVM, and every text it draws is recorded. */
	static class Sketch extends AbilityTimer {
		final List<String> texts = new CopyOnWriteArrayList<>();
		volatile boolean exited;
		public void exitActual() {
			exited = true;
		}
		public void text(String s, float x, float y) {
			texts.add(s + "@" + (int)x);
			super.text(s, x, y);
		}
		/**
		 * Setup disposes the frame and shows it again off the event thread: it starts only once
		 * that thread and the window manager are done showing the frame, and the first frame is
		 * drawn only once they are done showing it again.
		 */
		protected void startSurface() {
			robot.waitForIdle();
			super.startSurface();
		}
		public void setup() {
			super.setup();
			robot.waitForIdle();
		}
	}

	static Robot robot;
	@TempDir Path dir;
	Sketch sketch;

	@BeforeAll
	static void makeRobot() throws AWTException {
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	void start() {
		AbilityTimer.Glbl.mode = AbilityTimer.Glbl.ChecklistMode;
		AbilityTimer.Glbl.prevMode = AbilityTimer.Glbl.TimerMode;
		AbilityTimer.Glbl.scouterEnabled = false;
		AbilityTimer.Glbl.jf = null;
		sketch = new Sketch();
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "AbilityTimer" }, sketch);
		waitFor(() -> AbilityTimer.Glbl.jf != null && sketch.frameCount > 5 && AbilityTimer.Glbl.jf.isShowing());
		// The window manager may place the frame that setup shows again elsewhere than Java
		// believes: a move to a known place, and the pointer seen there by the sketch, settle it.
		AbilityTimer.Glbl.ps.setLocation(100, 100);
		waitFor(() -> {
			robot.mouseMove(105, 105);
			robot.mouseMove(106, 106);
			return sketch.mouseX == 6 && sketch.mouseY == 6;
		});
	}

	@AfterEach
	void stop() {
		if ( sketch == null ) {
			return;
		}
		if ( !sketch.exited ) {
			sketch.exit();
			waitFor(() -> sketch.exited);
		}
		AbilityTimer.Glbl.jf.dispose();
		sketch = null;
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while ( !done.getAsBoolean() ) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			robot.delay(50);
		}
	}

	/** Puts the pointer at (x,y) of the window and lets the sketch see it. */
	void point(int x, int y) {
		robot.mouseMove(AbilityTimer.Glbl.jf.getX() + x, AbilityTimer.Glbl.jf.getY() + y);
		frames();
	}

	/** Waits for a few frames, so that the sketch has handled its events and drawn. */
	void frames() {
		int frame = sketch.frameCount;
		waitFor(() -> sketch.exited || sketch.frameCount > frame + 3);
	}

	/** Clicks at (x,y), then moves the pointer a little so that the checklist is drawn again. */
	void click(int x, int y) {
		point(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		frames();
		point(x + 1, y);
	}

	List<Integer> values() {
		return sketch.missions.stream().map(m -> m.getValue()).toList();
	}

	String ticks(AbilityTimer.Mission m) {
		String s = "";
		for (AbilityTimer.Checkbox box : m.boxes) {
			s += box.get() ? "x" : "-";
		}
		return s;
	}

	@Test
	void startShowsTheMissionsOfItemsCsvWithTheSavedValuesByPosition() throws Exception {
		start();
		assertTrue(AbilityTimer.Glbl.jf.isUndecorated() && AbilityTimer.Glbl.jf.isAlwaysOnTop());
		waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 240 && AbilityTimer.Glbl.jf.getHeight() == 320);
		assertEquals(7, sketch.missions.size());
		assertEquals("Daily Quests", sketch.missions.get(0).name);
		assertEquals(3, sketch.missions.get(0).boxes.length);
		assertEquals(2, sketch.missions.get(3).boxes.length);
		assertEquals(List.of(0, 0, 0, 0, 0, 0, 0), values());
		stop();
		Files.writeString(dir.resolve("save.csv"), "value\n2\n1\n");
		start();
		assertEquals(List.of(2, 1, 0, 0, 0, 0, 0), values());
	}

	@Test
	void checklistTicksStayContiguousFromTheLeftAndTheHoveredNameIsShaded() {
		start();
		AbilityTimer.Mission m = sketch.missions.get(0);
		click(175, 15);
		assertEquals("xxx", ticks(m));
		assertEquals(3, m.getValue());
		click(150, 15);
		assertEquals("x--", ticks(m));
		click(125, 15);
		assertEquals("---", ticks(m));
		assertEquals(0, m.getValue());
		sketch.texts.clear();
		point(150, 15);
		assertTrue(sketch.texts.contains("Daily Quests@4"));
		assertFalse(sketch.texts.contains("Raid Battles@4"));
	}

	@Test
	void closeSavesOneValueRowPerMissionAndTheNextStartShowsThem() throws Exception {
		start();
		click(150, 44);
		click(230, 10);
		waitFor(() -> sketch.exited);
		assertEquals(List.of("value", "0", "2", "0", "0", "0", "0", "0"), Files.readAllLines(dir.resolve("save.csv")));
		stop();
		start();
		assertEquals(List.of(0, 2, 0, 0, 0, 0, 0), values());
	}

	@Test
	void minimizeIconifiesTheWindow() {
		start();
		click(210, 10);
		waitFor(() -> (AbilityTimer.Glbl.jf.getExtendedState() & Frame.ICONIFIED) != 0);
	}

	@Test
	void draggingTheBackgroundMovesTheWindowAndDraggingAnItemDoesNot() {
		start();
		Point from = AbilityTimer.Glbl.jf.getLocation();
		drag(122, 12, 10, 10);
		assertEquals(from, AbilityTimer.Glbl.jf.getLocation());
		drag(150, 280, 40, 30);
		waitFor(() -> AbilityTimer.Glbl.jf.getLocation().equals(new Point(from.x + 40, from.y + 30)));
	}

	/** Drags from (x,y) by (dx,dy) in ten steps. */
	void drag(int x, int y, int dx, int dy) {
		point(x, y);
		Point p = new Point(AbilityTimer.Glbl.jf.getX() + x, AbilityTimer.Glbl.jf.getY() + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(p.x + dx * i / 10, p.y + dy * i / 10);
			robot.delay(50);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		frames();
	}

	@Test
	void timerCountsDownInTheSmallViewChimesOnceAndAClickCancels() {
		start();
		int[] chimes = { 0 };
		AbilityTimer.Glbl.chime = new SoundFile(sketch, "chime.mp3") {
			public void play() {
				chimes[0]++;
			}
		};
		AbilityTimer.TimerDisplay td = (AbilityTimer.TimerDisplay)sketch.timerModeItems.get(0);
		point(20, 8);
		waitFor(() -> sketch.texts.contains("4sec@" + (5 + 15 + 8 / 5)));
		click(20, 8);
		waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 130);
		assertTrue(AbilityTimer.Glbl.isTimerMode());
		int left = td.endTime - sketch.millis();
		assertTrue(3000 < left && left <= 4000, "" + left);
		waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 240);
		robot.delay(500);
		assertEquals(1, chimes[0]);
		click(20, 8);
		waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 130);
		click(50, 20);
		waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 240);
		assertFalse(AbilityTimer.Glbl.isTimerMode());
		assertEquals(1, chimes[0]);
	}

	/**
	 * The start of a DMM quest slot, in a fixed zone a whole number of steps of minutes off UTC,
	 * that now is at least from and less than to minutes after.
	 */
	ZonedDateTime slotStart(int step, int from, int to) {
		Instant now = Instant.now();
		for (int offset = -18 * 60; offset <= 18 * 60; offset += step) {
			ZonedDateTime t = now.atZone(ZoneOffset.ofTotalSeconds(offset * 60));
			for (int i = 0; i < 3; i++) {
				float slot = sketch.dmmGemTimeTable[(t.getDayOfWeek().getValue() - 1) * 3 + i];
				ZonedDateTime start = t.truncatedTo(ChronoUnit.DAYS).plusMinutes(Math.round(slot * 60));
				long after = Duration.between(start, t).getSeconds();
				if ( slot >= 0 && from * 60 <= after && after < to * 60 ) {
					return start;
				}
			}
		}
		throw new AssertionError("no zone");
	}

	/** Puts a clock for the zone in place of the sketch's and lets it draw. */
	void showClock(ZoneId zone) {
		sketch.checklistModeItems.set(sketch.checklistModeItems.indexOf(clock()), sketch.new WallClock(zone));
		sketch.texts.clear();
		point(150, 280);
		point(151, 281);
	}

	AbilityTimer.WallClock clock() {
		return (AbilityTimer.WallClock)sketch.checklistModeItems.stream().filter(i -> i instanceof AbilityTimer.WallClock).findFirst().get();
	}

	boolean clockIsYellow() {
		return robot.getPixelColor(AbilityTimer.Glbl.jf.getX() + 200, AbilityTimer.Glbl.jf.getY() + 301).equals(Color.YELLOW);
	}

	@Test
	void clockFollowsTheServiceZoneAndHighlightsQuestSlots() throws Exception {
		start();
		assertEquals(ZoneId.of("America/Los_Angeles"), clock().zid);
		assertEquals(1900, clock().gemTimeTable[1]);
		stop();
		Files.createDirectories(dir.resolve("data"));
		Files.writeString(dir.resolve("data/Items.csv"), "kind,name,value\nmission,Daily,3\nservice,DMM,\n");
		start();
		assertEquals(ZoneId.of("Asia/Tokyo"), clock().zid);
		assertEquals(2000, clock().gemTimeTable[1]);
		while ( ZonedDateTime.now().getSecond() > 40 ) {
			robot.delay(500);
		}
		showClock(slotStart(1, 10, 11).getZone());
		waitFor(this::clockIsYellow);
		assertFalse(AbilityTimer.Glbl.isLastOneMinute);
		showClock(slotStart(1, 29, 30).getZone());
		waitFor(() -> AbilityTimer.Glbl.isLastOneMinute && clockIsYellow());
		assertTrue(sketch.texts.stream().anyMatch(s -> s.matches(".* \\d\\d:\\d\\d:\\d\\d@161")), sketch.texts.toString());
		ZonedDateTime next = slotStart(30, -30, 0);
		showClock(next.getZone());
		waitFor(() -> !clockIsYellow());
		point(190, 308);
		String shown = next.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
		assertTrue(sketch.texts.stream().anyMatch(s -> s.contains(">" + shown + "<")), sketch.texts.toString());
	}

	@Test
	void scouterReadsTheHpBarThenAnAccessoryOffTheScreen() {
		start();
		AbilityTimer.Glbl.ps.setLocation(1000, 0);
		BufferedImage game = gameWindow();
		for (int x = 204; x <= 204 + 179; x++) {
			game.setRGB(x, 8 + 32, 0xff0000);
		}
		JLabel view = new JLabel(new ImageIcon(game));
		JWindow window = new JWindow();
		window.add(view);
		window.pack();
		window.setLocation(0, 0);
		window.setVisible(true);
		try {
			click(230, 147);
			waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 840);
			waitFor(() -> sketch.texts.contains("50%@754"));
			BufferedImage accessory = gameWindow();
			drawDigit(accessory, 2, 687 + 196, 8 + 103 + 3);
			drawDigit(accessory, 8, 687 + 206, 8 + 103 + 3);
			drawDigit(accessory, 4, 687 + 111, 8 + 103 + 301);
			drawDigit(accessory, 5, 687 + 121, 8 + 103 + 301);
			view.setIcon(new ImageIcon(accessory));
			waitFor(() -> sketch.texts.contains("to Lv30: 345exp@470"));
			assertTrue(sketch.texts.containsAll(List.of("R@470", "Lv   28@470", "NEXT 45@470")));
			click(230, 147);
			waitFor(() -> AbilityTimer.Glbl.jf.getWidth() == 240);
		} finally {
			window.dispose();
		}
	}

	/** A black game window, with its marker above the top of the 960x640 game view at (0,8). */
	static BufferedImage gameWindow() {
		BufferedImage img = new BufferedImage(960, 648, BufferedImage.TYPE_INT_RGB);
		int[] marker = { 0, 1, 0, 1, 0, 1, 1, 0 };
		for (int i = 0; i < 8; i++) {
			img.setRGB(142, i, marker[i] * 0x00ff00);
		}
		return img;
	}

	/** Draws a digit as the game does, white on black, with its top left at (x,y). */
	static void drawDigit(BufferedImage img, int digit, int x, int y) {
		img.setRGB(x, y, AbilityTimer.Glbl.OcrNumberW, AbilityTimer.Glbl.OcrNumberH,
				RulesTest.cell(AbilityTimer.OcrNumber[digit], 0).pixels, 0, AbilityTimer.Glbl.OcrNumberW);
	}
}
