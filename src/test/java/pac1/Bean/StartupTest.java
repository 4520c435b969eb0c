/*
 * Tests startup through NSChromeBrowser.main and the reading of profile files. The first test
 * copies the fixture work folder to a temporary folder, points ixrorio.workPath at it, and runs
 * main. It then checks the settings Utils now holds, the new text in the error log and that no
 * window is showing. The second test checks how a bad profile argument and a broken or partial
 * profile file are handled.
 */
package pac1.Bean;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.browser.NSChromeBrowser;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class StartupTest {

	@Test
	public void mainReadsTheProfileAndStopsAtTheLicenceCheck() throws Exception {
		Path work = Files.createTempDirectory("ixrorio-work");
		FileUtils.copyDirectory(new File("stubs/workpath"), work.toFile());
		System.setProperty("ixrorio.workPath", work.toString());
		File log = Paths.get(System.getProperty("java.io.tmpdir"), "ixrorio", "ScriptRecorder_error.log").toFile();
		// Only log text written by this run is checked; with ISO_8859_1 each byte is one char, so
		// the byte length is also the substring index.
		int before = (int) log.length();
		NSChromeBrowser.main(new String[] { "", "demo" });
		ScriptBrowserSettings settings = Utils.getScriptBrowserSettings();
		assertEquals(8192.0, settings.getBodyInCavinclude(), 0);
		// The second argument to main comes back as the user name.
		assertEquals("demo", settings.getUserName());
		assertEquals("4.1.0 (build# 27)", settings.getBuildVersion());
		assertTrue(FileUtils.readFileToString(log, ISO_8859_1).substring(before).contains("Licence check failed"));
		// The failed licence check must leave main without any window showing.
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
	}

	@Test
	public void profileRules() throws Exception {
		// The profile argument none makes main throw with exactly this message.
		assertEquals("Invalid profile settings ...", assertThrows(Exception.class, () -> NSChromeBrowser.main(new String[] { "none", "demo" })).getMessage());
		Path prof = Files.createTempFile("p", ".prof");
		Files.writeString(prof, "{\"url\":");
		// A truncated JSON profile gives an empty Optional rather than an exception.
		assertFalse(RecorderSettingsUtility.getBrowserSettingsByProfile(prof.toString(), ScriptBrowserSettings.class).isPresent());
		Files.writeString(prof, "{\"url\":\"http://127.0.0.1/\"}");
		ScriptBrowserSettings settings = RecorderSettingsUtility.getBrowserSettingsByProfile(prof.toString(), ScriptBrowserSettings.class).get();
		// Fields absent from the profile get defaults: an empty user agent, "NA" and a header map
		// that is not null.
		assertEquals("", settings.getUserAgent());
		assertEquals("NA", settings.getHttpServerUserName());
		assertNotNull(settings.getHeaderMap());
	}
}
