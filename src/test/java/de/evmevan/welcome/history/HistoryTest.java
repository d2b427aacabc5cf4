/*
 * Tests the history screens against the history the Gateway serves. It covers the list's rows,
 * deleting an entry on the gateway, the detail screen with its pictures, and saving a picture from
 * the zoom screen. It also covers a picture that is fetched again after the gateway first sent
 * data that is not an image. Tests provision first, open HistoryActivity and wait until background
 * loading has filled the list.
 */
package de.evmevan.welcome.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evmevan.welcome.AppTest;
import de.evmevan.welcome.R;
import de.evmevan.welcome.ui.HistoryEntry;

import gateway.Gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

public class HistoryTest extends AppTest {

	/** Opens the history after provisioning and waits for its first load, with the previews. */
	private ListView openHistory() throws Exception {
		provision("anna", "secret");
		// visible() lays the list out, so its rows exist as child views.
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.history);
		// Advances the main looper's clock by 2 s, so work posted with a delay of up to that long
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The sample gives three rows and pictures for the first two. The wait lasts until both of
		// those previews are no longer the noimage drawable.
		waitFor(() -> list.getChildCount() == 3 && preview(list.getChildAt(0)) != R.drawable.noimage
				&& preview(list.getChildAt(1)) != R.drawable.noimage);
		return list;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int preview(View row) {
		// The drawable resource the preview was created from, where noimage means no picture is
		// shown.
		return shadowOf(((ImageView) row.findViewById(R.id.preview)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsTheGatewaysEntries() throws Exception {
		ListView list = openHistory();

		View first = list.getChildAt(0);
		// The sample's first two entries end with ↙ and the third with ↗. The third has no
		// picture.
		assertEquals("Front door ↙", text(first, R.id.station));
		History h = (History) first.getTag();
		// The date cell shows the entry's date and time on two lines.
		assertEquals(h.getDate() + "\n" + h.getTime(), text(first, R.id.date));
		assertEquals("Garden gate ↙", text(list.getChildAt(1), R.id.station));
		assertEquals("Front door ↗", text(list.getChildAt(2), R.id.station));
		assertEquals(R.drawable.noimage, preview(list.getChildAt(2)));
	}

	@Test
	public void trashDeletesTheEntryOnTheGateway() throws Exception {
		final ListView list = openHistory();
		// The first row's trash button removes the entry from the adapter at once, leaving 2.
		list.getChildAt(0).findViewById(R.id.trash).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		// Waits until the first line the gateway serves no longer starts with "1 ", meaning the
		// delete has reached it.
		waitFor(() -> !served().startsWith("1 "));

		// Tapping the title loads the list again
		((ViewGroup) list.getParent()).findViewById(R.id.title_history).performClick();
		// After the reload only the gateway's two remaining entries are listed, with the garden
		// gate first.
		waitFor(() -> list.getChildCount() == 2 && "Garden gate ↙".equals(text(list.getChildAt(0), R.id.station)));
	}

	private String served() throws Exception {
		// Reads the history file straight from the gateway over HTTP and returns its first line.
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://" + GATEWAY + "/history.txt").openStream()));
		String first = in.readLine();
		in.close();
		return first;
	}

	@Test
	public void detailShowsThePicturesAndZoomSavesOne() throws Exception {
		ListView list = openHistory();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detailIntent = shadowOf(app).getNextStartedActivity();
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, detailIntent).setup().get();
		assertEquals("Front door ↙", ((TextView) detail.findViewById(R.id.title_history_detail)).getText().toString());
		ViewGroup layout = (ViewGroup) detail.findViewById(R.id.layout);
		// The layout holds 2 views of its own plus one ImageView per picture, and the first entry
		// has 2 pictures.
		assertEquals(2 + 2, layout.getChildCount());

		// Child 2 is the first picture, and its tag becomes the "Picture" extra.
		layout.getChildAt(2).performClick();
		Intent zoomIntent = shadowOf(detail).getNextStartedActivity();
		String picture = zoomIntent.getStringExtra("Picture");
		// The picture is cached under its file name alone.
		assertEquals(new File(app.getCacheDir(), "1_a.jpg").getPath(), picture);

		// Mounted external storage lets the zoom screen save into the public pictures folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HistoryZoomActivity zoom = Robolectric.buildActivity(HistoryZoomActivity.class, zoomIntent).setup().get();
		assertNotNull(((ImageView) zoom.findViewById(R.id.image)).getDrawable());
		zoom.findViewById(R.id.historysave).performClick();
		final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + app.getString(R.string.picture_path), "1_a.jpg");
		// Saving runs in the background and is done when the saved file is as long as the cached
		// one.
		waitFor(() -> saved.length() == new File(app.getCacheDir(), "1_a.jpg").length());

		// An entry without pictures
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The third entry has no pictures, so only the layout's 2 own views remain.
		detail = Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout)).getChildCount());
	}

	@Test
	public void aPictureThatIsNoImageIsFetchedAgain() throws Exception {
		provision("anna", "secret");
		// The gateway answers with an error page in place of the picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File folder = new File(app.getFilesDir(), "gateway");
		File picture = new File(folder, "pictures/1_a.jpg");
		picture.getParentFile().mkdirs();
		// A history with one line that points at a single picture.
		Files.write(new File(folder, "history.txt").toPath(), "1 20261201 0815 1 i pictures/1_a.jpg\n".getBytes());
		Files.write(picture.toPath(), "<html>Busy</html>".getBytes());
		// Stopped first because the new server takes the same port.
		gateway.stop();
		gateway = new Gateway(18080, folder);

		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.history);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A non-null preview marks that loading has finished for this entry.
		waitFor(() -> list.getChildCount() == 1 && ((HistoryEntry) list.getAdapter().getItem(0)).getPreview() != null);
		assertEquals(R.drawable.noimage, preview(list.getChildAt(0)));
		// Bytes that were no image are not kept in the cache, so the next load fetches the picture
		// again.
		assertFalse(new File(app.getCacheDir(), "1_a.jpg").exists());

		// Once the gateway serves the picture, the next load shows it
		Files.copy(Paths.get("stubs/gateway/sample/pictures/1_a.jpg"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Decoding is allowed again, so the copied sample picture yields a bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		((ViewGroup) list.getParent()).findViewById(R.id.title_history).performClick();
		// The reload fetches the now valid picture, and the preview shows it.
		waitFor(() -> list.getChildCount() == 1 && preview(list.getChildAt(0)) != R.drawable.noimage);
	}
}
