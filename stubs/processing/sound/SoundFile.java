// Stands in for the Processing Sound library's SoundFile, which no package registry serves:
// only the members the sketch calls. play() decodes the MP3 with JLayer and plays it on the
// default Java Sound line.
package processing.sound;

import java.io.InputStream;

import javazoom.jl.player.Player;
import processing.core.PApplet;

public class SoundFile {
	PApplet parent;
	String path;

	public SoundFile(PApplet parent, String path) {
		this.parent = parent;
		this.path = path;
	}

	/**
	 * Plays the file once on a thread of its own, so the caller keeps drawing. Where the file or
	 * an audio line cannot be had, says why on stderr and returns.
	 */
	public void play() {
		new Thread(() -> {
			try (InputStream in = parent.createInput(path)) {
				if ( in == null ) {
					System.err.println("SoundFile: cannot read " + path);
					return;
				}
				new Player(in).play();
			} catch (Exception e) {
				System.err.println("SoundFile: cannot play " + path + ": " + e);
			}
		}, "SoundFile").start();
	}
}
