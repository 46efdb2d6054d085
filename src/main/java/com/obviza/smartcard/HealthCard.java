/*
 * Selects the application behind HC_CARD_AID, then fetches one GET DATA block and cuts it at fixed
 * offsets into public string fields. ReadCard overwrites those fields in order, so a failure
 * partway leaves the earlier fields updated. Every field except Name is decoded with the platform
 * default charset.
 */
package com.obviza.smartcard;

import java.io.UnsupportedEncodingException;

public class HealthCard extends Card {

	public final static byte[] HC_CARD_AID = new byte[]{
		(byte)0xD1,(byte)0x58,(byte)0x00,(byte)0x00,
		(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x11,(byte)0x00
		};
	
	public final static byte[] HCARD_ATR1 = new byte[]{
		(byte)0x3B,(byte)0xFF,(byte)0x18,(byte)0x00,
		(byte)0xFF,(byte)0x81,(byte)0x31,(byte)0xFE,
		(byte)0x45,(byte)0x54,(byte)0x48,(byte)0x43,
		(byte)0x43,(byte)0x31,(byte)0x30,(byte)0x54,
		(byte)0x45,(byte)0x43,(byte)0x4F,(byte)0x47,
		(byte)0x44,(byte)0x48,(byte)0x4E,(byte)0x32,
		(byte)0x24
	};
	public final static byte[] HCARD_ATR2 = new byte[]{
		(byte)0x3B,(byte)0xFD,(byte)0x13,(byte)0x00,
		(byte)0x00,(byte)0x81,(byte)0x31,(byte)0xFE,
		(byte)0x45,(byte)0x4A,(byte)0x43,(byte)0x4F,
		(byte)0x50,(byte)0x32,(byte)0x31,(byte)0x76,
		(byte)0x32,(byte)0x33,(byte)0x31,(byte)0x47,
		(byte)0x44,(byte)0x54,(byte)0xE1
	};
	
	public final static byte[] HCARD_ATR3 = new byte[]{
		(byte)0x3B,(byte)0xEE,(byte)0x00,(byte)0x00,
		(byte)0x81,(byte)0x31,(byte)0xFE,(byte)0x45,
		(byte)0x80,(byte)0x31,(byte)0x80,(byte)0x66,
		(byte)0x40,(byte)0x90,(byte)0x93,(byte)0x06,
		(byte)0x0F,(byte)0x17,(byte)0x83,(byte)0x0F,
		(byte)0x90,(byte)0x00,(byte)0xF3
	};
	
	public String CardNumber;
	public String Name;
	public String ID;
	public String BirthDay;
	public String Gender;
	public String IssuedDate;
	
	@Override
	public boolean IdentifyCard(byte[] atr) {
		try{
			this.SelectApplication(HC_CARD_AID);
		}catch(SCException e){
			return false;
		}
		return true;
	}
	
	/**
	 * Sends P1 = data_type, P2 = arg, Lc = 2 and the two len_arr bytes; the eighth byte stays 0x00
	 * as the expected length. The last two bytes of the reply are dropped.
	 */
	public byte[] GetData(byte data_type, byte arg, byte[] len_arr) throws SCException{
		byte[] cmdApdu = new byte[8];
		cmdApdu[1] = (byte) 0xCA;
		cmdApdu[2] = data_type;
		cmdApdu[3] = arg;
		cmdApdu[4] = 0x02;
		cmdApdu[5] = len_arr[0];
		cmdApdu[6] = len_arr[1];
		byte[] data = this.Transmit(cmdApdu, 0x9000, "GET DATA");
		byte[] ret = new byte[data.length-2];
		System.arraycopy(data, 0, ret, 0, data.length-2);
		return ret;
	}
	
	public void ReadCard() throws SCException{
		// The reply must hold at least 57 bytes for the fixed offsets below, else System.arraycopy
		// throws IndexOutOfBoundsException.
		byte[] data = GetData((byte) 0x11, (byte) 0x00, new byte[] {
				0x00, 0x00
				});
		
		byte[] tmpData;
		int length;
		// Card Number
		tmpData = new byte[12];
		System.arraycopy(data, 0, tmpData, 0, tmpData.length);
		CardNumber = new String(tmpData);
		
		// Name
		for(length = 12; length < 32; length++){
			if(data[length] == 0)
				break;
		}
		length = length == 32? 20 : length - 12;
		tmpData = new byte[length];
		System.arraycopy(data, 12, tmpData, 0, tmpData.length);
		try {
			// If Big5 is unavailable the exception is swallowed and Name keeps its previous value.
			Name = new String(tmpData, "Big5");
		} catch (UnsupportedEncodingException e) {
		}
		
		//身份证号码
		tmpData = new byte[10];
		System.arraycopy(data, 32, tmpData, 0, tmpData.length);
		ID = new String(tmpData);
		
		//出生日期
		tmpData = new byte[7];
		System.arraycopy(data, 42, tmpData, 0, tmpData.length);
		BirthDay = new String(tmpData);

		//性别
		tmpData = new byte[1];
		System.arraycopy(data, 49, tmpData, 0, tmpData.length);
		Gender = new String(tmpData);
		
		//发卡日期
		tmpData = new byte[7];
		System.arraycopy(data, 50, tmpData, 0, tmpData.length);
		IssuedDate = new String(tmpData);
	}
	
}
