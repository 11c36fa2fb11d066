/*
 * Runs one shared demo for the whole class and checks it from the render thread: shader and scene
 * setup, the effect the beat schedule picks, effect 8's motion and drawing, seeking and pausing by
 * key, and how Text picks glyph cells.
 */
package ren.demo.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Font.Text;
import Scenes.Skene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenDemoTest {
	static RenDemo demo;

	/**
	 * One app is started for all tests, so state such as the song position and pause carries over
	 * from one test to the next.
	 */
	@BeforeClass
	public static void start() throws Exception {
		demo = Demo.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Demo.stop();
	}

	/**
	 * Converts beats to seconds at 125 beats a minute, e.g. beat 16 gives 16 * 60 / 125 = 7.68
	 * seconds.
	 */
	static float seconds(float beat) {
		return beat * 60 / 125f;
	}

	@Test
	public void createBuildsTheShadersScenesAndSong() throws Exception {
		Demo.onGl(() -> {
			for (int i = 0; i < 12; i++) {
				// The program's log becomes the failure message, so a failed compile shows why.
				assertTrue(demo.sceneShaderPrograms[i].getLog(), demo.sceneShaderPrograms[i].isCompiled());
				assertTrue(demo.sceneDistanceProgram[i].getLog(), demo.sceneDistanceProgram[i].isCompiled());
			}
			assertTrue(demo.postShaderRoope.getLog(), demo.postShaderRoope.isCompiled());
			Skene scene = demo.skenes.get("scene0distance");
			assertTrue(scene.getShader().isCompiled());
			assertEquals(200, scene.instancies.size());
			// main.obj, four reng.obj and 200 plants
			scene.getInstance(204);
			assertTrue(demo.music.isPlaying());
			return null;
		});
	}

	@Test
	public void theEffectFollowsTheBeatSchedule() throws Exception {
		// Drains every pending GL error so the check below sees only errors raised while the
		// effect changes.
		Demo.onGl(() -> { while (Gdx.gl.glGetError() != GL20.GL_NO_ERROR); return null; });
		Demo.seek(seconds(15));
		assertEquals(8, (int) Demo.onGl(() -> demo.currentEffect));
		// The effect's samplers are set on its own program, which a change binds first.
		assertEquals(GL20.GL_NO_ERROR, (int) Demo.onGl(() -> Gdx.gl.glGetError()));
		Demo.seek(seconds(23));
		assertEquals(10, (int) Demo.onGl(() -> demo.currentEffect));
	}

	@Test
	public void effect8FliesThroughTheSceneAndShowsIt() throws Exception {
		Demo.seek(seconds(16));
		Demo.onGl(() -> {
			Skene scene = demo.skenes.get("scene0distance");
			// The section starts at 14.75, truncated to 14.
			float time = (float) RenDemo.timePassed * (125f / 60) - 14;
			// time counts beats since the section start, from seconds times 125 / 60; instance 0
			// sways in x and travels along z at 16.2 per beat.
			Vector3 model = scene.getInstance(0).transform.getTranslation(new Vector3());
			assertEquals(Math.sin(time * 0.7f) * 3, model.x, 0.001);
			assertEquals(time * 16.2f, model.z, 0.001);
			for (int i = 1; i < 200; i++) {
				assertEquals(Math.sin(time + i) * 4, scene.instancies.get(i).transform.getTranslation(new Vector3()).y, 0.001);
			}
			// getPixel gives RGBA8888, so this matches pixels with red and blue under 60 and green
			// over 150.
			IntPredicate green = rgba -> (rgba >>> 24) < 60 && (rgba >>> 16 & 0xff) > 150 && (rgba >>> 8 & 0xff) < 60;
			assertTrue("colour pass", count(scene.getFBO(), green) > 0);
			assertTrue("depth pass", count(scene.getFBODepth(), rgba -> (rgba >>> 24) > 0 && (rgba >>> 24) == (rgba >>> 8 & 0xff)) > 0);
			assertTrue("screen", count(null, green) > 0);
			return null;
		});
	}

	/** Counts the pixels of a frame buffer, or of the screen for null, that match. */
	static int count(FrameBuffer buffer, IntPredicate pixel) {
		// Binding the buffer makes the read below come from it; with null the default framebuffer
		// is read at back-buffer size.
		if (buffer != null) buffer.begin();
		Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, buffer != null ? buffer.getWidth() : Gdx.graphics.getBackBufferWidth(),
				buffer != null ? buffer.getHeight() : Gdx.graphics.getBackBufferHeight());
		if (buffer != null) buffer.end();
		int found = 0;
		for (int y = 0; y < pixmap.getHeight(); y++)
			for (int x = 0; x < pixmap.getWidth(); x++)
				if (pixel.test(pixmap.getPixel(x, y))) found++;
		// The pixmap holds native memory, so it is freed before returning.
		pixmap.dispose();
		return found;
	}

	@Test
	public void theKeysSeekPauseAndPlay() throws Exception {
		InputProcessor keys = Demo.onGl(() -> Gdx.input.getInputProcessor());
		// Sixty seconds leaves room to move two seconds either way.
		Demo.seek(60);
		assertEquals(2, Demo.onGl(() -> moved(keys, Keys.RIGHT)), 0.05f);
		assertEquals(-2, Demo.onGl(() -> moved(keys, Keys.LEFT)), 0.05f);
		Demo.onGl(() -> keys.keyDown(Keys.SPACE));
		float paused = Demo.onGl(() -> demo.music.getPosition());
		Thread.sleep(300);
		assertEquals(paused, Demo.onGl(() -> demo.music.getPosition()), 0.001f);
		// Enter resumes, leaving the shared song playing for the other tests.
		Demo.onGl(() -> keys.keyDown(Keys.ENTER));
		assertTrue(demo.music.isPlaying());
	}

	/** Presses a key and returns how far it moved the song. */
	static float moved(InputProcessor keys, int key) {
		float before = demo.music.getPosition();
		keys.keyDown(key);
		return demo.music.getPosition() - before;
	}

	@Test
	public void textReadsLettersFromRowZeroAndDigitsFromRowOne() throws Exception {
		List<int[]> cells = Demo.onGl(() -> {
			List<int[]> read = new ArrayList<int[]>();
			// The batch records each cell's x and source rectangle instead of drawing it.
			SpriteBatch batch = new SpriteBatch() {
				@Override
				public void draw(Texture texture, float x, float y, int srcX, int srcY, int srcWidth, int srcHeight) {
					read.add(new int[] {(int) x, srcX, srcY, srcWidth, srcHeight});
				}
			};
			new Text().draw("c 5", 100, 200, batch);
			batch.dispose();
			return read;
		});
		// Letter c comes from row 0 at srcX 48 in 16-pixel cells.
		assertArrayEquals(new int[] {100, 48, 0, 16, 16}, cells.get(0));
		// The space draws nothing.
		assertArrayEquals(new int[] {132, 80, 16, 16, 16}, cells.get(1));
		// Digit 5 sits at 132 = 100 + 2 * 16, so the space still advanced the pen; only two cells
		// are drawn.
		assertEquals(2, cells.size());
	}
}
