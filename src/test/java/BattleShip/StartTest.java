/*
 * After half a second, samples pixels of the canvas buffer to check the title picture, the menu
 * band and its white caption, and that the selected entry reads Play.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	/** The colour of the buffer pixel x, y. */
	static int pixel(GameCanvas c, int x, int y) {
		int[] rgb = new int[1];
		c.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so only RGB is compared.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void theMidletStartsOnTheTitleAndTheMainMenu() {
		Game g = new Game();
		Game.sleep(500);
		assertEquals("title picture", 0x464646, pixel(g.c, g.c.centerX, g.c.centerY - 5));
		assertEquals("menu band", 0x245a72, pixel(g.c, 2, g.c.centerY + 20));
		boolean caption = false;
		for (int x = 40; x < 88; x++) {
			caption |= pixel(g.c, x, g.c.centerY + 20) == 0xffffff;
		}
		assertTrue("the caption of entry 1 on the band", caption);
		assertEquals("Play", g.c.texts[g.m.menuIndex]);
	}
}
