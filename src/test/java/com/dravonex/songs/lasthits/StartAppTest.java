/*
 * Launches the playlist screen the way the launcher would and records what it shows: it prints the
 * toolbar title, the row titles and the player controls, and draws the window into
 * target/screen.png. The assertions come after the printing and the image, so both are produced
 * even when an assertion fails. Native graphics mode and the xhdpi qualifier make the drawing real
 * and fix its density.
 */
package com.dravonex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher screen as the launcher does, with the app's services run for real, prints
 * what it shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartAppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePlaylistScreen() throws Exception {
		// The rows are read from attached child views only, so a track laid out off screen would
		// be missing from them.
		final Activity activity = AppHost.launch(null).get();

		final String title = String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		System.out.println("Toolbar: " + title);
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		rows.forEach(row -> System.out.println("Row: " + row));
		System.out.println("Controls: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		final View decor = activity.getWindow().getDecorView();
		// Sized from the decor view after layout; a zero width or height would make createBitmap
		// throw.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals(app.getString(R.string.Audio573046_activity_title), title);
		for (final String track : app.getResources().getStringArray(R.array.Audio573046_track_titles))
			assertTrue(track + " in " + rows, rows.contains(track));
		// With no track playing, the controls show the no-track text and 0:00 for both times.
		assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
	}
}
