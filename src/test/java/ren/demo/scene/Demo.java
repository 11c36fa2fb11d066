package ren.demo.scene;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ren.demo.desktop.DesktopLauncher;

/** Starts the demo as DesktopLauncher does and runs checks on its render thread between frames. */
class Demo {
	static Thread app;
	static RenDemo demo;

	static RenDemo start() throws Exception {
		// Cleared so the wait below sees this launch's app, not one left by an earlier test.
		Gdx.app = null;
		// main blocks until exit, so it runs on its own thread, which becomes the render thread.
		app = new Thread(() -> DesktopLauncher.main(new String[0]));
		app.start();
		while (Gdx.app == null && app.isAlive()) Thread.sleep(50);
		// Runs after create() and the first frame.
		demo = onGl(() -> (RenDemo) Gdx.app.getApplicationListener());
		return demo;
	}

	static void stop() throws Exception {
		Gdx.app.exit();
		app.join(60000);
	}

	/**
	 * A failing assertion inside check comes back from get wrapped in an ExecutionException.
	 */
	static <T> T onGl(Callable<T> check) throws Exception {
		FutureTask<T> task = new FutureTask<T>(check);
		Gdx.app.postRunnable(task);
		return task.get(120, TimeUnit.SECONDS);
	}

	/** Seeks the song and lets a few frames pass, so render reads the new position. */
	static void seek(float seconds) throws Exception {
		onGl(() -> { demo.music.setPosition(seconds); return null; });
		for (int i = 0; i < 3; i++) onGl(() -> null);
	}
}
