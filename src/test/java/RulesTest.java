import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import processing.core.PConstants;
import processing.core.PImage;

/** The rules the jobs rest on: digit OCR, accessory exp and the timer bar's seconds. */
class RulesTest {
	/** A digit cell as the game draws it: white on black, each row's pattern shifted left by shift. */
	static PImage cell(short[] rows, int shift) {
		PImage img = new PImage(AbilityTimer.Glbl.OcrNumberW, AbilityTimer.Glbl.OcrNumberH, PConstants.RGB);
		for (int py = 0; py < img.height; py++) {
			for (int px = 0; px < img.width; px++) {
				img.pixels[py * img.width + px] = (rows[py] << shift >> (7 - px) & 1) == 1 ? 0xffffffff : 0xff000000;
			}
		}
		return img;
	}

	@Test
	void ocrReadsEveryPatternAShiftedDigitABlankCellAndRejectsNoise() {
		for (int num = 0; num < AbilityTimer.OcrNumber.length; num++) {
			assertEquals(num, AbilityTimer.Glbl.ocrImage(cell(AbilityTimer.OcrNumber[num], 0)));
		}
		assertEquals(2, AbilityTimer.Glbl.ocrImage(cell(AbilityTimer.OcrNumber[2], 1)));
		short[] noise = { 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55 };
		assertEquals(-1, AbilityTimer.Glbl.ocrImage(cell(noise, 0)));
	}

	@Test
	void expToMaxIsZeroAtTheMaxLevelAndSumsTheLevelsAboveOtherwise() {
		assertEquals(0, AbilityTimer.Glbl.calculateExpToMax(30, 30, 45));
		assertEquals(300 + 45, AbilityTimer.Glbl.calculateExpToMax(30, 28, 45));
	}

	@Test
	void timerBarGivesHalfASecondPerPixelUpTo50ThenFiveSecondsPer8Pixels() {
		AbilityTimer sketch = new AbilityTimer();
		AbilityTimer.TimerBar bar = sketch.new TimerBar(180, 5, 5, null);
		sketch.mouseY = 60;
		assertEquals(30, bar.computeSeconds());
		sketch.mouseY = 108;
		assertEquals(55, bar.computeSeconds());
	}
}
