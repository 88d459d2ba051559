import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;

/**
 * Stand-in for a USB gamepad (a jinput controller): a jinput 2.0.10 controller environment plugin
 * with one controller that plays a small script of button and axis events.
 *
 * Load it with -Djinput.plugins=GamepadStandIn -Djinput.useDefaultPlugin=false (before the first
 * ControllerEnvironment use). Properties:
 *   gamepadStandIn.name    controller name (default "StandIn Gamepad"); GamepadRunnable picks the
 *                          controller whose lower-cased name contains an id_string of its XML file
 *   gamepadStandIn.script  script file; without it a built-in script is played
 * Script: one event per line, "axis|button <component name> <value>", '#' starts a comment. Each
 * poll of the controller delivers the next line; after the last line the values stay.
 */
public class GamepadStandIn extends ControllerEnvironment {

	static final String DEFAULT_SCRIPT = "axis x 0.25\nbutton A 1\naxis rx -0.5\nbutton A 0\naxis x 0.75\n";

	private final Controller[] controllers;

	public GamepadStandIn() {
		String name = System.getProperty("gamepadStandIn.name", "StandIn Gamepad");
		String file = System.getProperty("gamepadStandIn.script");
		List<String> lines = new ArrayList<>();
		try {
			lines = file == null ? List.of(DEFAULT_SCRIPT.split("\n")) : Files.readAllLines(Paths.get(file));
		} catch (IOException e) {
			System.out.println("GamepadStandIn: cannot read script " + file + ": " + e);
		}
		Map<String, Part> parts = new LinkedHashMap<>();
		List<Object[]> steps = new ArrayList<>();
		for (String line : lines) {
			int c = line.indexOf('#');
			String[] w = (c >= 0 ? line.substring(0, c) : line).trim().split("\\s+");
			if (w.length != 3) continue;
			Part p = parts.computeIfAbsent(w[1], n -> new Part(n, w[0].equals("axis") ? Component.Identifier.Axis.SLIDER : Component.Identifier.Button.UNKNOWN));
			steps.add(new Object[] {p, Float.parseFloat(w[2])});
		}
		controllers = new Controller[] {new Pad(name, parts.values().toArray(new Component[0]), steps)};
	}

	public Controller[] getControllers() {
		return controllers;
	}

	public boolean isSupported() {
		return true;
	}

	static class Part extends AbstractComponent {
		volatile float value;

		Part(String name, Component.Identifier id) {
			super(name, id);
		}

		protected float poll() {
			return value;
		}

		public boolean isRelative() {
			return false;
		}
	}

	static class Pad extends AbstractController {
		final List<Object[]> steps;
		int next;
		boolean delivered;

		Pad(String name, Component[] parts, List<Object[]> steps) {
			super(name, parts, new Controller[0], new net.java.games.input.Rumbler[0]);
			this.steps = steps;
		}

		public Type getType() {
			return Type.GAMEPAD;
		}

		// one script line per poll
		protected void pollDevice() {
			delivered = false;
		}

		protected boolean getNextDeviceEvent(Event event) {
			if (delivered || next >= steps.size()) return false;
			Object[] s = steps.get(next++);
			Part p = (Part) s[0];
			p.value = (Float) s[1];
			event.set(p, p.value, System.nanoTime());
			delivered = true;
			return true;
		}
	}
}
