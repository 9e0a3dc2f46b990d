/*
 * Runs every launcher activity of the app's package through Screens.launch. Each window's decor
 * view is drawn into a bitmap and written as a PNG under target/screens, and each path is printed.
 * Each launch ends the previous screen, so screens are drawn one at a time.
 */
package com.lormebex.mysetig;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, under Robolectric: each screen from its launcher entry in the
 * manifest, and writes a picture of it to target/screens/[Screen].png. Not a test; README gives
 * the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void launchScreens() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Limited to this package, so only the app's own launcher entries are listed.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(main, 0))
		{
			// The manifest gives the class by name, and asSubclass fails if it is not an Activity.
			Class<? extends Activity> cls = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			View root = Screens.launch(cls).get().getWindow().getDecorView();
			// launch leaves the view laid out, so its width and height size the picture.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream(new File(dir, cls.getSimpleName() + ".png")))
			{
				// PNG is lossless, so the quality of 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + cls.getSimpleName() + ": target/screens/" + cls.getSimpleName() + ".png");
		}
	}
}
