/*
 * Bridges a Sunmi payment terminal card reader to a Cordova JavaScript caller. The "init" action
 * connects the pay SDK and keeps its callback for connection events. The "read" action starts a
 * MIFARE card check whose results arrive on mReadCardCallback, and sendEvent forwards them as
 * {type, message} objects. Events typed "device" go to the callback kept by init and all others go
 * to the callback of the latest execute call, so init must run before any action that reports a
 * device event.
 */
package eu.brinoza.sunmi;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunmi.paylib.SunmiPayKernel;

public class Sunmi extends CordovaPlugin {

    Context context=null;
    CallbackContext channelCallback = null;
    CallbackContext defaultCallback = null;
    final SunmiPayKernel payKernel = SunmiPayKernel.getInstance();
    private boolean connected=false;
	@Override
	public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

		// This is overwritten on every call, including exit and cancel, so a later card result
		// reaches whichever JavaScript call came last.
		this.channelCallback=callbackContext;
		if(action.equals("init")){


			this.defaultCallback =callbackContext;
			context = this.cordova.getActivity().getApplicationContext();
			// Connection status is reported asynchronously through this callback; the action
			// itself returns at once without a result.
			payKernel.initPaySDK(context, new SunmiPayKernel.ConnectCallback(){
				@Override
				public void onConnectPaySDK(){ 
					try{
						sendEvent("device","connected");
					}catch(Exception e){
						System.out.println("Audience "+   e.getMessage());
					}
				}
				@Override
				public void onDisconnectPaySDK(){
					sendEvent("device","disconnected");
				}
			});
			return true;
		}
		if(action.equals("read")){
			 
			try {

				// Any earlier check is cancelled first, so a repeated read restarts the wait
				// instead of stacking a second check.
				payKernel.mReadCardOptV2.cancelCheckCard();
				payKernel.mReadCardOptV2.checkCard(AidlConstants.CardType.MIFARE.getValue(), mReadCardCallback, 600);

			} catch (Exception e) {
				System.out.println("Audience "+   e.getMessage());
				// Reported as a failed read, as onError does.
				sendEvent("tagUid","");
			}

		}
	 
		if(action.equals("exit")){
			try {
				// restore the default screen mode
				payKernel.mBasicOptV2.setScreenMode(-1);
			} catch (Exception e) {
				System.out.println("Audience "+   e.getMessage());
			}
		}
		if(action.equals("cancel")){
			try {
				payKernel.mReadCardOptV2.cancelCheckCard();
				sendEvent("device","cancelled");
			} catch (Exception e) {
				System.out.println("Audience "+   e.getMessage());
			}
		}
    	// Every action, known or not, returns true; replies to JavaScript come only through
    	// sendEvent.
    	return true;
	}	
	private void sendEvent(String type,String data) {
		try {
			JSONObject event=new JSONObject();
			event.put("message", data);
			event.put("type", type);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
			// Keeping the callback lets one JavaScript callback receive many events, such as
			// connection changes or repeated card reads.
			pluginResult.setKeepCallback(true);
			if(type.equals("device")){
				this.defaultCallback.sendPluginResult(pluginResult);
			}else{
				this.channelCallback.sendPluginResult(pluginResult);
			}
		} catch (JSONException e) {

			System.out.println("Audience Error sending event through the channel");
		}
	}
	private final CheckCardCallbackV2 mReadCardCallback = new CheckCardCallbackV2Wrapper() {
		@Override
		public void findMagCard(Bundle info) throws RemoteException {
			sendEvent("Mag", info.toString());
		}
		@Override
		public void findICCard(String atr)throws RemoteException {
			sendEvent("IC",atr);
		}
		@Override
		public void findRFCard(String uuid) throws RemoteException {
			// The check is stopped as soon as a tag UID arrives, before the UID is forwarded and
			// the buzzer sounds.
			payKernel.mReadCardOptV2.cancelCheckCard();
			System.out.println("Audience "+   uuid);
			sendEvent("tagUid",uuid);
			payKernel.mBasicOptV2.buzzerOnDevice(1,1288,200,0);

		}
		@Override
		public void onError(final int code, final String message) throws RemoteException {
			// An empty UID on the same tagUid channel marks a failed read; the error code and
			// message are not passed on.
			sendEvent("tagUid","");
		}
	};



}
