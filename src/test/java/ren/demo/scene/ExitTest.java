/*
 * Checks both ways the demo ends: pressing Escape, and letting the song play past 202 seconds,
 * each on a freshly started app.
 */
package ren.demo.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

public class ExitTest {
	@Test
	public void escapeQuits() throws Exception {
		RenDemo demo = Demo.start();
		Demo.onGl(() -> Gdx.input.getInputProcessor().keyDown(Keys.ESCAPE));
		Demo.app.join(30000);
		assertFalse(Demo.app.isAlive());
		// Quitting tears scene0 down, which frees its frame buffers.
		assertEquals(0, demo.skenes.get("scene0").getFBO().getColorBufferTexture().getTextureObjectHandle());
		// The depth buffer's texture must be freed too.
		assertEquals(0, demo.skenes.get("scene0").getFBODepth().getColorBufferTexture().getTextureObjectHandle());
	}

	@Test
	public void theDemoEndsOnceTheSongPasses202Seconds() throws Exception {
		RenDemo demo = Demo.start();
		Demo.onGl(() -> { demo.music.setPosition(200); return null; });
		Demo.app.join(1000);
		// One second later the song is near 201 seconds, so the demo must not have ended yet.
		assertTrue(Demo.app.isAlive());
		Demo.app.join(30000);
		assertFalse(Demo.app.isAlive());
	}
}
