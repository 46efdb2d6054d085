/*
 * Drives a small secondary LCD from Cordova. The "init" action creates the LCD and system helpers,
 * loads a bundled background image and paints it. Later "display" calls draw a base64 image at the
 * stored top and left offsets over that background. The "ok" and "ko" actions replace the screen
 * with bundled images and clear hasBack, so the next display repaints the background first. When
 * auto painting is turned off, paintBack does nothing and hasBack keeps its value. Unknown actions
 * return false.
 */
package eu.brinoza.telpo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.common.apiutil.lcd.SimpleSubLcd;
import com.common.apiutil.powercontrol.PowerControl;
import com.common.apiutil.system.SystemApiUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Telpo extends CordovaPlugin {


	private Bitmap backgroundBitmap;

	private SimpleSubLcd mSmileLCDUtil;

	private PowerControl powerControl;


	private SystemApiUtil mSystemLib;

	/**
	 * This is true once the background is on screen; ok and ko reset it, and display checks it.
	 */
	private boolean hasBack = false;

	private int leftAmountPosition = 0;
	private int topAmountPosition = 0;

	private boolean autoPaintBackground = true;

	/**
	 * Does nothing when auto painting is off, so hasBack is only set when the background was
	 * actually shown.
	 */
	private void paintBack() {
		if (autoPaintBackground) {
			mSmileLCDUtil.show(backgroundBitmap);
			hasBack = true;
		}
	}

	@Override
	public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

		if (action.equals("init")) {
			mSmileLCDUtil = new SimpleSubLcd(this.cordova.getActivity().getApplicationContext());
			mSystemLib = new SystemApiUtil(this.cordova.getActivity().getApplicationContext());
			mSmileLCDUtil.init();
			// The image is read from the plugin's classpath, not through Android's asset manager.
			backgroundBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/assets/back.png"));
			mSystemLib.showNavigationBar();
			paintBack();
			return true;
		}

        if (action.equals("showNavigationBar")) {
			mSystemLib.showNavigationBar();
			return true;
		}
        if (action.equals("hideNavigationBar")) {
			mSystemLib.hideNavigationBar();
			return true;
		}

		if (action.equals("setX")) {
			leftAmountPosition = data.getInt(0);  
			return true;
		}
		if (action.equals("setBackgroundImage")) {

			// Strips a data-URL prefix: for "data:image/png;base64,AAAA" only "AAAA" is decoded.
			// With no comma, indexOf gives -1, so the substring starts at 0 and the whole string
			// is kept.
			String imageDataBytes = data.getString(0).substring(data.getString(0).indexOf(",")+1);
			InputStream stream = new ByteArrayInputStream(Base64.decode(imageDataBytes.getBytes(), Base64.DEFAULT));
			backgroundBitmap = BitmapFactory.decodeStream(stream);
			// When auto painting is on, a new background is shown at once rather than at the next
			// display or clear.
			paintBack();
			return true;
		}
		if (action.equals("setAutoPaintBackground")) {
			autoPaintBackground = data.getBoolean(0);
			return true;
		}
		if (action.equals("setY")) {
			topAmountPosition = data.getInt(0); 
			return true;
		}
		if (action.equals("display")) {

			if (!hasBack) {
				paintBack();
			}
			String imageDataBytes = data.getString(0).substring(data.getString(0).indexOf(",")+1);
			InputStream stream = new ByteArrayInputStream(Base64.decode(imageDataBytes.getBytes(), Base64.DEFAULT));
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			// The top offset is passed before the left offset, the reverse of the setX then setY
			// order.
			mSmileLCDUtil.show(bitmap,topAmountPosition,leftAmountPosition);
			return true;
		}
		if (action.equals("clear")) {
			paintBack();
			return true;
		}
		if (action.equals("ok")) {
			Bitmap bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/assets/ok.png"));
			mSmileLCDUtil.show(bitmap);
			hasBack = false;
			return true;
		}
		if (action.equals("ko")) {
			Bitmap bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/assets/ko.png"));
			mSmileLCDUtil.show(bitmap);
			hasBack = false;
			return true;
		}
		if (action.equals("stop")) {
			mSmileLCDUtil.release();
			return true;
		}
        return false;
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Release runs only if init created the LCD helper.
		if (mSmileLCDUtil != null) {
			mSmileLCDUtil.release();
		}
	}


}
