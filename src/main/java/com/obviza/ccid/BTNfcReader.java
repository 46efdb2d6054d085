/*
 * Drives a contactless card reader over a Bluetooth RFCOMM serial link. getReaders wraps bonded
 * devices, Open or OpenEx connects the socket and fills the reader parameters kept in the base
 * class, and Write and Read move framed bytes across the streams, each frame guarded by a one-byte
 * checksum. The three-argument Transmit wraps the inherited one-argument Transmit and adds
 * status-word checking. The card-level methods are built from those checked transmits. The streams
 * stay null until a connect succeeds, so every command path needs Open or OpenEx first.
 */
package com.obviza.ccid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.obviza.smartcard.Card;
import com.obviza.smartcard.SCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BTNfcReader extends CardReaderBase {

	/**
	 * Card type flags passed to ConnectCard; only type B and the two FeliCa rates change the
	 * power-cycle mode, every other value maps to mode 0.
	 */
	public static final int CARD_ISO14443_B=	0x02;
	public static final int CARD_FELICA_424 = 0x08;
	public static final int CARD_FELICA_212 = 0x04;
	public static final int CARD_B_P = 0x10;
	public static final int CARD_PICO_PASS = 0x20;
	public static final int CARD_EMV_201 = 0x40;
	public static final int CARD_TYPE_A = 0x01;

	/**
	 * Set by connectBluetooth; until a connect succeeds these stay null and Write or Read fail
	 * with an SCException.
	 */
	BluetoothSocket socket = null;
	BluetoothAdapter bluetoothAdapter;
	BluetoothDevice device = null;
	OutputStream outputStream = null;
	InputStream inputStream = null;
	String readerName = "";

	/**
	 * Measured in polling ticks: Read and readHeader sleep about 1 ms per idle poll, so 1000 is
	 * roughly one second, which is how the timeout message reports it.
	 */
	int timeout = 1000;
	/**
	 * True only after a power cycle in ConnectCard succeeded; DisConnectCard sends its release
	 * command only then.
	 */
	boolean cardActivated = false;
	private BroadcastReceiver receiver = null;
	private BTEventListener eventListener = null;
	private Activity activity = null;

	/**
	 * Last status word parsed by the checked Transmit, kept even when it did not match.
	 */
	private int statusWord = 0;
	private final int statusMaskOne = 0xfffc;
	private final int statusMaskTwo = 0xfffd;
	private final int statusMaskThree = 0xffb0;


	public BTNfcReader(BluetoothAdapter bluetoothAdapter) {
		this.bluetoothAdapter = bluetoothAdapter;
	}
	public void setDevice(BluetoothDevice device) {
		this.readerName = device.getName();
		this.device = device;
	}

	@Override
	public final void logData(String msg){
        Log.i("", msg);
	}

	public String getReaderName(){
		return readerName;
	}

	/**
	 * The Activity must implement BTEventListener or the cast throws ClassCastException. Only ACL
	 * connected and disconnected actions are registered, so the other branches of the receiver
	 * never fire. After a disconnect the receiver unregisters itself, so later events need another
	 * call here.
	 */
	public void setEventListener(final Activity ac){
		activity = ac;
		
		eventListener = ((BTEventListener)ac);
		receiver = new BroadcastReceiver()
        {
            public final void onReceive(Context context, Intent intent)
            {
                String s = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(s))
                    ;
                else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(s)){
                	eventListener.onConnected();
                }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(s))
                    ;
                else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(s))
                    ;
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(s)){
                	eventListener.onDisConnected();
                	activity.unregisterReceiver(receiver);
                }
            }
        };

      	// Each action gets its own filter, and both registrations use the same receiver object.
      	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		ac.registerReceiver(receiver, filter);
		ac.registerReceiver(receiver, filter1);
	}
	
 	/**
 	 * Returns one reader per bonded device whose name passes the comparison below; with no bonded
 	 * devices or no match the list is empty.
 	 */
 	public static List<BTNfcReader> getReaders(BluetoothAdapter bluetoothAdapter)
 	{
		Log.i("", "SC&Droid CCID Library Version v 1.2.8");
		Log.i("", "SC&Droid BTNFC Library Version v 1.1.1");
		
		List<BTNfcReader> readers = new ArrayList<BTNfcReader>();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) 
		{
		    for (BluetoothDevice device : pairedDevices) 
		    {
		    	String deviceName = device.getName();
		    	Log.i("", "Bluetooth Device Found: " + deviceName);
		        if(deviceName.equals("") || deviceName.equals("")) 
		        {
		        	BTNfcReader btNfcReader = new BTNfcReader(bluetoothAdapter);
		        	btNfcReader.setDevice(device);
		        	Log.i("", "BTNFC reader found: " + device.getName() );
		        	readers.add(btNfcReader);
		        }
		    }
		}
		return readers;
	}

	/**
	 * nReTry counts extra attempts after the first: with nReTry 2 up to three connects are tried
	 * and the third failure throws. A failure to create the socket throws at once without
	 * retrying.
	 */
	private void connectBluetooth(boolean secureConnection, int nReTry) throws SCException {
		
		if(device== null)
		{
			throw new SCException("no BlueTooth Reader paired");
		}

		// The well-known Serial Port Profile UUID, used for RFCOMM serial links.
		UUID uuid = UUID
				.fromString("00001101-0000-1000-8000-00805F9B34FB");
		// A socket whose connect failed is not used again: each try makes its own.
		do {
			try {
				if (secureConnection)
					socket = device.createRfcommSocketToServiceRecord(uuid);
				else
					socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			}
			catch (IOException e)
			{
				throw new SCException("createRfcommSocket fail: " + e.getMessage(), e);
			}

			// Discovery is cancelled before each connect because an ongoing scan slows down or
			// disturbs RFCOMM connects.
			bluetoothAdapter.cancelDiscovery();
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				// These reader parameters are set as constants on every successful connect instead
				// of being read from the device.
				readerFeatures = 263294;
				ccidVersion = 273;
				maxIfsd = 254;
				defaultClock = 3685;
				maxDataRate = 848000;
	            break;
			}catch (IOException connectException)
			{
				if (nReTry == 0)
					throw new SCException("Bluetooth connect fail: " + connectException.getMessage(), connectException);
				nReTry--;
			}
		} while (true);

		logData("Bluetooth Opened");
        return;
    }
	/**
	 * Insecure RFCOMM is used from API 10, where the insecure socket call exists, and a secure
	 * socket before that; no connect retries are made. The RF field command is tried twice and a
	 * second failure is swallowed, so Open can succeed with the field not enabled.
	 */
	public void Open() throws SCException {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
		
			connectBluetooth(false, 0);
		
		}else{
			connectBluetooth(true, 0);
		}
		
		try
		{
			enableRfField();
		}
		catch(Exception e)
		{
			try
			{
				enableRfField();
			}
			catch(Exception e2)
			{
				// ignore;
			}
		}
	}

	/**
	 * Same connect as Open but with retries, and it leaves the RF field command to the caller.
	 */
	public void OpenEx(int nReTry) throws SCException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			connectBluetooth(false, nReTry);
		}else{
			connectBluetooth(true, nReTry);
		}
	}
	/**
	 * The final command's failure is only printed so the streams still get closed. The closes run
	 * output, input, socket, and an exception in one skips the rest.
	 */
	public void Close() {
        try {
            Transmit(new byte[]{}, 0x9000, "HSU Config");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (socket != null)
                socket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
		logData("Bluetooth Closed");
    }

    /**
     * Two's-complement checksum: the byte sum of the data plus the checksum is 0 mod 256. For
     * 0xD4, 0x02 the sum is 0xD6 and the result 0x2A, since 0xD6 + 0x2A = 0x100. An empty range
     * gives 0.
     */
    private static byte checksum(byte[] buffer, int count)
    {
        int chksum = 0;
        int i;
		
		for (i = 0; i<count; i++)
            chksum += buffer[i];
		
		chksum = (byte)0x100 - (byte)chksum;
        
		return (byte)chksum;
    }
	/**
	 * Frame layout is 00 00 FF, command, checksum of the command, 00; {0xD4, 0x02} is sent as 00
	 * 00 FF D4 02 2A 00 and an empty command as 00 00 FF 00 00.
	 */
	public void Write(byte[] buf) throws SCException 
	{
		byte[] sbuf = new byte[buf.length + 5];
		// three header bytes in front of the command
		sbuf[0] = 0x00;
		sbuf[1] = 0x00;
		sbuf[2] = (byte)0xff;
		
	    // copy the api command
		System.arraycopy(buf, 0, sbuf, 3, buf.length);

		// add checksum and a trailing zero to the end of the data
		sbuf[3 + buf.length] = checksum(buf, buf.length);
		sbuf[3 + buf.length + 1] = 0x00;
		
		try {
			if((logFlags & LOG_CCID) == LOG_CCID) logBuffer("CMD:", sbuf);
			outputStream.write(sbuf);
			outputStream.flush();
		} 
		catch (Exception e) 
		{
			throw new SCException("write fail: " + e.getMessage(), e);
		}
		return;
	}

	/**
	 * Collects exactly six bytes. The idle counter is never reset when bytes arrive, so the
	 * timeout bounds total idle time rather than the gap between bytes.
	 */
	private byte[] readHeader(int timeOut) throws SCException
	{
		final int HEADER_LEN = 6;
		byte[] header = new byte[HEADER_LEN];

		int i = 0;
		int waited = 0;
		// read the header
		try {
			do {
				if (inputStream.available() > 0) {
					header[i++] = (byte) inputStream.read();
					if (i == HEADER_LEN) break;
				} else {
					Thread.sleep(1);

					waited++;
					if (waited > timeOut) {
						String message = "read timeout (" + Integer.toString(timeOut / 1000) + " seconds), \n";
						throw new Exception(message);
					}

				}
			} while (true);
		}
		catch (Exception e)
		{
			throw new SCException("read fail: "+e.getMessage(), e);
		}
		return header;
	}
	/**
	 * The six header bytes are read and discarded, then the reply is gathered into a 384-byte
	 * buffer. All exceptions, including the CRC check, are rethrown as an SCException carrying
	 * only the message, without the cause.
	 */
	public byte[] Read() throws SCException
	{
		try {
			readHeader(timeout);

			int waited;
			int timeOut = timeout;
			// read the payload
			int maxLen = 384;
			byte[] payload = new byte[maxLen];
			byte[] tmp = new byte[256];

			int i = 0;
			int received = 0;
			int nPayLoadLen = 11; // expected length until the payload length is known

			// read the payload
			waited = 0;
			do {
				if (inputStream.available() > 0) {
					if (i >= maxLen) throw new Exception("respond too long");
					received = inputStream.read(tmp, 0, Math.min(tmp.length, maxLen - i));
					System.arraycopy(tmp, 0, payload, i, received);

					i += received;
					// The length is little-endian plus 14 framing bytes: a field of 02 00 00 00
					// gives 16, so reading stops once at least 16 bytes are in.
					if (i > 7) // bytes 4 to 7 are the payload length
						nPayLoadLen = (payload[4] & 0xff) + ((payload[5] << 8) & 0xff00) + ((payload[6] << 16) & 0xff0000) + ((payload[7] << 24) & 0xff000000) + 13 + 1;
					if (nPayLoadLen > maxLen) throw new Exception("respond too long");

					if (i >= nPayLoadLen) break;
				} else {
					Thread.sleep(1);

					waited++;
					if (waited > timeOut) {
						String message = "read timeout (" + Integer.toString(timeOut / 1000) + " seconds), \n";
						throw new Exception(message);
					}
				}
			} while (true);

			// construct the respond array
			byte[] respond = new byte[i - 3];
			// The reply drops the first three bytes; its last byte must equal the checksum of all
			// the bytes before it.
			System.arraycopy(payload, 3, respond, 0, i - 3);

			if ((logFlags & LOG_CCID) == LOG_CCID) logBuffer("", respond);

			if (checksum(respond, respond.length - 1) != respond[respond.length - 1]) throw new SCException("respond CRC error");

			return respond;
		}
		catch(Exception e)
		{
			throw new SCException(e.getMessage());
		}
	}
	/**
	 * Transport failures are rethrown unchanged when comment is null, otherwise wrapped with it.
	 * The status word is the last two reply bytes read big-endian, so a reply ending 90 00 gives
	 * 0x9000. The returned reply still includes those two bytes.
	 */
	public final byte[] Transmit(byte[] capdu, int okStatus, String comment) throws SCException
	{
		byte sbuffer[];
		try {
			sbuffer = Transmit(capdu);
		} catch (SCException ex) 
		{
			if (comment==null)
				throw ex;
			else
				throw new SCException(comment + " transmit failed", ex);
		}

		if (sbuffer == null || sbuffer.length < 2)
		{
			throw new SCException(comment + " SW1/2 not available");
		}
		statusWord = ((sbuffer[sbuffer.length-2] & 0xff) << 8) | (sbuffer[sbuffer.length-1] & 0xff);
		if (statusWord != okStatus)
		{
			throw new SCException(comment + " SW1/2 error: " + String.format("%04X", statusWord));
		}
		return sbuffer;
	}
	
	@Override
	public boolean isCardPresent() throws SCException {

		return CheckPresence();
	}

	/**
	 * The power cycle is tried twice and both failures are swallowed, leaving cardActivated false,
	 * and the inherited three-argument ConnectCard is called either way.
	 */
	public Card ConnectCard(String CardClass, int CardType) throws SCException
	{
		int nDefaultType = -1;
		if (CardType == CARD_ISO14443_B) nDefaultType =  1;
		else
			if (CardType == CARD_FELICA_212) nDefaultType =  2;
		else
				if (CardType == CARD_FELICA_424) nDefaultType =  3;
		else
				nDefaultType =  0;
		try {
			cycleCardPower((byte) nDefaultType);
			cardActivated = true;
		} catch (Exception ex) {
			try { // retry power cycle one more time
				cycleCardPower((byte) nDefaultType);
				cardActivated = true;
			} catch (Exception ex1) {
			}
		}

		return ConnectCard(CardClass, 0, (byte)3);
	}

	/**
	 * If the release command throws, cardActivated stays true and PowerOff is skipped.
	 */
	public void DisConnectCard() throws SCException
	{
		byte InSendBuff[] = new byte[]{};

		if (cardActivated)
		{
			 Transmit(InSendBuff, 0x9000, "InRelease");
			cardActivated = false;
		}
		PowerOff();//CCID Power Off
	} 

	/**
	 * Any failure, whether transport or a status other than 0x9000, yields false, so this never
	 * throws.
	 */
	public boolean CheckPresence() throws SCException
	{
	    byte APDU[] = {};
		try 
		{ 
			Transmit(APDU, 0x9000, "Check Presence"); 
		} 
		catch (Exception e) { return false; }
		return true;
	} 

	private byte[] setParameter(byte bMode) throws SCException
	{
	    byte InSendBuff[] = new byte[]{};
		
		return Transmit(InSendBuff, 0x9000, "SetParameter");
	}		
	private byte[] enableRfField() throws SCException
	{
		byte InSendBuff[] = new byte[]{};
		
		return Transmit(InSendBuff, 0x9000, "RF Field");
	}

	private void cycleCardPower(byte bMode) throws SCException
	{
		Transmit(new byte[]{}, 0x9000, "InActivateDeactivateCard");
	}

	/**
	 * Each byte becomes a space and two upper-case hex digits: {0x90, 0x00} gives " 90 00", and an
	 * empty array gives "".
	 */
	private static String toHexString(byte[] data)
	{
		String hexstr = "";
		
		for (int i=0; i<data.length; i++)
		{
			hexstr += " " + String.format("%02X", data[i]);
		}
		return hexstr;
	}

	/**
	 * A setParameter call runs before and after, with a 2-second pause before sending; if the
	 * exchange throws, the second setParameter is skipped. An interrupted sleep is only printed
	 * and the test goes on.
	 */
	public String TestTDA() throws SCException
	{
		setParameter((byte)0x38);
      	try 
      	{
			Thread.sleep(2000);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

        byte[] tdaData = new byte[6];

        tdaData[0] = (byte) 0x60;
        tdaData[1] = (byte) 0x00;
        tdaData[2] = (byte) 0x01;
        tdaData[3] = (byte) 0x6e;
        tdaData[4] = (byte) 0x00;
        tdaData[5] = (byte) 0x0F;

        // The sent command is FF F4 followed by the six data bytes, eight bytes in all.
        byte[] command = new byte[2+tdaData.length];
        command[0] = (byte) 0xff;
        command[1] = (byte) 0xf4;
        System.arraycopy(tdaData, 0, command, 2, tdaData.length);
        
       byte[] data = Transmit(command, 0x9000, "TDA Communication");
       
       setParameter((byte)0x30);
       
       // The result is the hex text of the whole reply, status word included.
       String resp = "";
       resp += toHexString(data);
       
		return resp;
	}

}
