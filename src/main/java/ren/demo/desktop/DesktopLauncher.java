/*
 * Starts the demo as a desktop window, running RenDemo under LWJGL3 with the backend's default
 * configuration.
 */
package ren.demo.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import ren.demo.scene.RenDemo;

public class DesktopLauncher {
	public static void main(String[] args) {
		new Lwjgl3Application(new RenDemo(), new Lwjgl3ApplicationConfiguration());
	}
}
