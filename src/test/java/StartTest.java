/*
 * Runs main with no arguments on a daemon thread and polls the open frames every 200 ms, up to 100
 * times, for a visible window with the expected title and a Start button.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

public class StartTest {

	@Test
	public void mainWithoutArgumentsOpensTheWindowWithItsStartButton() throws Exception {
		Thread t = new Thread(() -> UserCommandCenter.main(new String[0]));
		t.setDaemon(true);
		t.start();
		Frame frame = null;
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(200);
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().startsWith("User Command Center R2025-03-04") && UserCommandCenterTest.button(f, "Start") != null) {
					frame = f;
				}
			}
		}
		assertTrue(frame != null, "window with a Start button");
		frame.dispose();
	}
}
