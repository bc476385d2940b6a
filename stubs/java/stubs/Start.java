package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hp.myroom.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.service.Service;

/**
 * The start of the program on this machine. On a phone, Android builds App and the launcher
 * activity; here Robolectric is the host and this does its part: it brings up the stand-in
 * service of stubs/, builds App and MainActivity, lets the main looper run, and saves what the
 * screen shows as a PNG, whose path it prints. README: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		Service.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric's paused looper holds tasks posted to the main thread until idle runs the
		// ones now due, where a phone's looper runs them by itself.
		shadowOf(getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start/screen.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen that shows: " + png);
	}
}
