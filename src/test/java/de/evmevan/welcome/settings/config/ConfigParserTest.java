/*
 * Checks three ConfigParser behaviours against the test gateway: the history address follows the
 * local or global network by SSID, missed calls are not counted again from history entries already
 * seen, and configuration sections are read even with no blank line between them.
 */
package de.evmevan.welcome.settings.config;

import static org.junit.Assert.*;

import de.evmevan.welcome.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigParserTest extends AppTest {

	@Test
	public void historyComesFromTheLocalOrTheGlobalAddress() throws Exception {
		setSSID("Home");
		provision("anna", "secret");
		assertEquals("http://127.0.0.1:18080/history.txt", ConfigParser.instance().getHistoryFile());
		setSSID("Elsewhere");
		ConfigParser.instance().register(app);
		assertEquals("http://localhost:18080/history.txt", ConfigParser.instance().getHistoryFile());
		// The history IP is the scheme, host and port, without the file path.
		assertEquals("http://localhost:18080", ConfigParser.instance().getHistoryIP());
	}

	@Test
	public void missedCallsInTheHistoryAreNotCountedTwice() throws Exception {
		provision("anna", "secret");
		ConfigParser parser = ConfigParser.instance();
		parser.setTerminatedCall();
		parser.setTerminatedCall();
		parser.setTerminatedCall();
		// Each terminated call adds one missed call, so three calls give 3.
		assertEquals(3, parser.getMissedCalls());

		// The gateway lists two of them as incoming entries
		parser.refreshHistory(app);
		assertEquals(3, parser.getHistory().size());
		// The count stays 3, so the incoming history entries are not added on top of the calls
		// already counted.
		assertEquals(3, parser.getMissedCalls());

		// Known entries are not missed again
		parser.refreshHistory(app);
		assertEquals(3, parser.getMissedCalls());
		parser.clearMissedCalls();
		parser.refreshHistory(app);
		// After clearing, refreshing the same history finds no new entries, so the count stays 0.
		assertEquals(0, parser.getMissedCalls());
	}

	@Test
	public void sectionsNeedNoBlankLineBetweenThem() throws Exception {
		ConfigParser parser = ConfigParser.instance();
		// Sets the SIP account from a QR text with no URL; the returned value is not needed here.
		parser.parseQRCodeSetSIPAccountAndReturnURL(app, "USER=anna PW=secret");
		String config = new String(Files.readAllBytes(Paths.get("stubs/gateway/sample/config.ini")), "UTF-8");
		File file = new File(app.getCacheDir(), "config.ini");
		// Replacing each pair of newlines with one removes the blank lines between sections; a run
		// of three newlines would still leave one blank line.
		Files.write(file.toPath(), config.replace("\n\n", "\n").getBytes("UTF-8"));

		parser.parse(app, file.getPath());
		assertEquals(2, parser.getCameras().size());
		assertEquals("Floor", parser.getLevelPushbutton());
		assertEquals("anna", parser.getUser().getUsername());
	}
}
