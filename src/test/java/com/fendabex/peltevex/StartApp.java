package com.fendabex.peltevex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Paths;

import gateway.GatewayStub;

/**
 * Not a test: the README's start command (mvn -B -q test -Dtest=StartApp; left out of the normal
 * test run by pom.xml). Starts the gateway stand-in on this machine (port 9444 unless busy) with
 * stubs/gateway-data.xml, points the app's gateway setting at it, starts MainActivity, prints the
 * text the screen shows and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		gateway = new GatewayStub(Paths.get("stubs/gateway-data.xml"));
		try {
			port = gateway.start(9444);
		} catch (BindException e) {
			port = gateway.start(0);
		}
		System.out.println("Gateway stand-in: https://127.0.0.1:" + port + "/gateway/ (stubs/gateway-data.xml)");
		prefs().edit().putString(Statics.PREFS_GATEWAY_HOST, "127.0.0.1").putInt(Statics.PREFS_GATEWAY_PORT, port).commit();

		MainActivity main = startMain();
		View screen = main.getWindow().getDecorView();
		System.out.println("Screen text:");
		printText(screen);
		if (latestAlertMessage() != null)
			System.out.println("  [alert] " + latestAlertMessage());

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawColor(0x80000000);
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void printText(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
