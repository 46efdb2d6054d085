/*
 * Builds ISO 7816 command APDUs for the application behind FISC2_CARD_AID and sends each through
 * the inherited Transmit with expected status 0x9000 and a label for errors. SelectPF, SelectDF
 * and SelectEF all go through SelectFile to make a file current. The record, data and binary
 * commands then act on that file. The int overloads split a 16-bit value high byte first before
 * delegating.
 */
package com.obviza.smartcard;

/**
 * 金融IC卡
 */
public class FISC2Card extends Card{

	private final byte codeOne = 0X01;
	private final byte codeTwo = 0X02;
	private final byte codeThree = 0X03;
	
	public static final byte[] FISC2_CARD_AID = new byte[]{
		(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x01,
		(byte)0x72,(byte)0x95,(byte)0x00,(byte)0x01
		};
	
	public FISC2Card(){
		
	}
	
	/**
	 * The ATR is not consulted; the card counts as identified only when selecting FISC2_CARD_AID
	 * raises no SCException.
	 */
	@Override
	public boolean IdentifyCard(byte[] atr) {
		try {
			SelectApplication(FISC2_CARD_AID);
		} catch (SCException e) {
			return false;
		}
		return true;
	}

	/**
	 * Byte 0 is never assigned, so the class byte goes out as 0x00. Type 3 sends a bare four-byte
	 * header with P1 = 3 and ignores id. Types 1 and 2 put the type in P1, Lc = 2, then the two id
	 * bytes. Any other type throws before anything is sent.
	 */
	public void SelectFile(byte file_type, byte[] id) throws SCException{
		byte[] cmdApdu;
		if(file_type == 3){
			cmdApdu = new byte[4];
			cmdApdu[1] = (byte) 0xA4;
			cmdApdu[2] = 0x03;
			cmdApdu[3] = 0x00;
		}else if((file_type == 1)||
				(file_type == 2)){
			cmdApdu = new byte[7];
			cmdApdu[1] = (byte) 0xA4;
			cmdApdu[2] = file_type;
			cmdApdu[3] = 0x00;
			cmdApdu[4] = 0x02;
			cmdApdu[5] = id[0];
			cmdApdu[6] = id[1];
		}else{
			throw new SCException("file type incorrect");
		}
		
		try{
			Transmit(cmdApdu,
					0X9000,
					"SELECT FILE");
		}catch(SCException e){
			// Names the file that failed: id {0x71, 0x10} gives "no file: 0x7110", and SelectPF's
			// null id gives "no parent file".
			throw new SCException(
					id == null ? "no parent file" : "no file: 0x" + String.format("%02X%02X", id[0], id[1]),
					e);
		}
	}
	
	public void SelectPF() throws SCException{
		this.SelectFile((byte) 0x03, null);
	}
	
	public void SelectDF(byte id[]) throws SCException{
		this.SelectFile((byte) 0x01, id);
	}
	public void SelectDF(int id) throws SCException{
		// Only the low 16 bits are used: 0x7110 becomes {0x71, 0x10}.
		SelectDF(new byte[]{(byte) (0xFF & (id >> 8)), (byte) (0xFF & id)});
	}
	
	public void SelectEF(byte id[]) throws SCException{
		this.SelectFile((byte) 0x02, id);
	}
	
	public void SelectEF(int id) throws SCException{
		SelectEF(new byte[]{(byte) (0xFF & (id >> 8)), (byte) (0xFF & id)});
	}
	
	/**
	 * @param pin array of pin in byte
	 * @throws SCException
	 */
	public void VerifyPIN(byte[] pin) throws SCException{
		// The PIN is copied over an 8-byte 0xFF-filled block, and bytes past the eighth are
		// dropped. {0x12, 0x34} gives 12 34 FF FF FF FF FF FF, and an empty PIN sends all 0xFF.
		byte cmdApdu[] = new byte[13];
		cmdApdu[1] = (byte) 0x20;
		cmdApdu[3] = (byte) 0x10;
		cmdApdu[4] = (byte) 0x08; // length of pin block
		for(int i=0; i<8; i++)	// pad pin block with 0xFF
			cmdApdu[5+i] = (byte) 0xFF;
		int len = pin.length;
		System.arraycopy(pin, 0, cmdApdu, 5, len<=8? len:8);
		this.Transmit(cmdApdu, 0x9000, "VERIFY PIN");
	}
	
	/**
	 * @param pin string of pin
	 * @throws SCException
	 */
	public void VerifyPIN(String pin) throws SCException{
		// Reads hex pairs, so "1234" yields {0x12, 0x34}; an odd last character is ignored and a
		// non-hex pair throws NumberFormatException.
		int len = pin.length()/2;
		byte pin_byte[] = new byte[len];
		for(int i = 0; i< len; i++){
			pin_byte[i] = (byte) Integer.parseInt(
					pin.substring( i*2, i*2+2), 16);
		}
		this.VerifyPIN(pin_byte);
	}
	
	/**
	 * @param no record number
	 * @return byte array of data
	 * @throws SCException
	 */
	public byte[] ReadRecord(byte no, int len) throws SCException{
		byte cmdApdu[] = new byte[5];
		cmdApdu[1] = (byte) 0xB2;
		cmdApdu[3] = 0x04;
		// Capping at 254 keeps len + 2 at most 256, which the byte cast makes 0x00; 255 would wrap
		// it to 0x01.
		if(len > 254)
			throw new SCException("max read lenght > 254");
		cmdApdu[2] = no;
		cmdApdu[4] = (byte) (len + 2);
		byte[] data = Transmit(cmdApdu, 0x9000, "READ RECORD");
		// Drops the first two and last two bytes of Transmit's result: 84 bytes yield bytes 2 to
		// 81, and fewer than 4 throw NegativeArraySizeException.
		byte[] ret = new byte[data.length-4];
		System.arraycopy(data, 2, ret, 0, data.length-4);
		return ret;
	}
	
	/**
	 * @param no record number
	 * @param data array of data
	 * @throws SCException
	 */
	public void UpdateRecord(byte no, byte[] data) throws SCException{
		if(data == null){
			throw new NullPointerException("data must not be null");
		}
		byte[] cmdApdu = new byte[5 + data.length];
		cmdApdu[0] = (byte) 0x00;
		cmdApdu[1] = (byte) 0xDC;
		cmdApdu[2] = no;
		cmdApdu[3] = (byte) 0x04;
		cmdApdu[4] = (byte) data.length;
		System.arraycopy(data, 0, cmdApdu, 5, data.length);
		this.Transmit(cmdApdu, 0x9000, "UPDATE RECORD");
	}
	
	/**
	 * @param no record number
	 * @param data array of data
	 * @throws SCException
	 */
	public void WriteRecord(byte no, byte[] data) throws SCException{
		if(data == null){
			throw new NullPointerException("data must not be null");
		}
		// The record number and data length lead the body, so Lc is two more than the data: 3 data
		// bytes give a 10-byte APDU with Lc 5.
		byte cmdApdu[] = new byte[7+data.length];
		cmdApdu[0] = (byte) 0x00;
		cmdApdu[1] = (byte) 0xD2;
		cmdApdu[2] = (byte) 0x00;
		cmdApdu[3] = (byte) 0x05;
		cmdApdu[4] = (byte) (2+data.length);
		cmdApdu[5] = no;
		cmdApdu[6] = (byte) data.length;
		System.arraycopy(data, 0, cmdApdu, 7, data.length);
		this.Transmit(cmdApdu, 0x9000, "WRITE RECORD");
	}
	
	
	/**
	 * @param addr offset address
	 * @param len length to read
	 * @return byte array of data
	 * @throws SCException
	 */
	public byte[] ReadData(byte addr[], byte len) throws SCException{
		byte cmdApdu[] = new byte[5];
		cmdApdu[1] = (byte) 0xCA;
		cmdApdu[2] = addr[0];
		cmdApdu[3] = addr[1];
		cmdApdu[4] = (byte) (0xFF & len);
		byte data[] =Transmit(cmdApdu, 0x9000, "READ DATA");
		byte ret[] = new byte[data.length-2];
		System.arraycopy(data, 0, ret, 0, data.length-2);
		return ret;
	}
	
	/**
	 * @param addr offset address
	 * @param len length to read
	 * @return byte array of data
	 * @throws SCException
	 */
	public byte[] ReadData(int addr, int len) throws SCException{
		// len is cut to its low byte, so 300 asks for 44 bytes.
		return this.ReadData(new byte[]{(byte) (0xFF & (addr >> 8)), (byte) (0xFF & addr)}, (byte) (0xFF & len));
	}
	
	/**
	 * @param addr offset address
	 * @param data byte array of data
	 * @throws SCException
	 */
	public void UpdateData(byte[] addr, byte[] data) throws SCException{
		if(data == null){
			throw new NullPointerException("data must not be null");
		}
		byte[] cmdApdu = new byte[5 + data.length];
		cmdApdu[0] = (byte) 0x00;
		cmdApdu[1] = (byte) 0xD6;
		cmdApdu[2] = addr[0];
		cmdApdu[3] = addr[1];
		cmdApdu[4] = (byte) data.length;
		System.arraycopy(data, 0, cmdApdu, 5, data.length);
		this.Transmit(cmdApdu, 0x9000, "UPDATE DATA");
	}
	
	/**
	 * @param addr offset address
	 * @param data byte array of data
	 * @throws SCException
	 */
	public void UpdateData(int addr, byte[] data) throws SCException{
		this.UpdateData(new byte[]{(byte) (0xFF & (addr >> 8)), (byte) (0xFF & addr)}, data);
	}
	
	public byte[] WriteRecord_W_SNUM_TAC(byte sfi[], byte[] data) throws SCException{
		if(sfi == null || data == null){
			throw new NullPointerException("file id or data must not be null");
		}
		// The trailing byte left at 0x00 after the data serves as the expected-length byte.
		byte[] cmdApdu = new byte[6 + data.length];
		cmdApdu[0] = (byte) 0x00;
		cmdApdu[1] = (byte) 0xE2;
		cmdApdu[2] = sfi[0];
		cmdApdu[3] = sfi[1];
		cmdApdu[4] = (byte) data.length;
		cmdApdu[cmdApdu.length - 1] = (byte) 0x00;
		System.arraycopy(data, 0, cmdApdu, 5, data.length);
		byte[] ret = this.Transmit(cmdApdu, 0x9000, "UPDATE DATA");
		byte[] return_data = new byte[ret.length - 2];
		System.arraycopy(ret, 0, return_data, 0, ret.length - 2);
		return return_data;
	}
	
	public byte[] WriteRecord_W_SNUM_TAC(int sfi, byte[] data) throws SCException{
		return WriteRecord_W_SNUM_TAC(new byte[]{(byte) (0xFF & (sfi >> 8)), (byte) (0xFF & sfi)}, data);
	}
	
	public byte[] ReadBinary() throws SCException{
		byte[] cmdApdu = new byte[5];
		cmdApdu[1] = (byte) 0xB0;
		cmdApdu[3] = (byte) 0x04;
		cmdApdu[4] = (byte) 0x08; // length
		byte[] data = this.Transmit(cmdApdu, 0x9000, "READ BINARY");
		byte[] ret = new byte[8];
		// Copies exactly 8 bytes from the reply's start; a shorter reply makes System.arraycopy
		// throw IndexOutOfBoundsException.
		System.arraycopy(data, 0, ret, 0, 8);
		return ret;
	}

	public byte[] GenerateRandom() throws SCException{
		byte[] cmdApdu = new byte[5];
		cmdApdu[1] = (byte) 0x86;
		cmdApdu[4] = (byte) 0x08;
		byte[] data = this.Transmit(cmdApdu, 0x9000, "GENERATE RANDOM");
		byte[] ret = new byte[8];
		System.arraycopy(data, 0, ret, 0, 8);
		return ret;
	}
	
	/**
	 * @param randIndex key index, placed in bits 3-7 of P2
	 * @param externRandom 8 bytes of authentication data
	 * @throws SCException
	 */
	public void TerminalAuthentication(byte randIndex, byte[] externRandom) throws SCException{
		byte[] cmdApdu = new byte[13];
		cmdApdu[1] = (byte) 0x82;
		cmdApdu[4] = (byte) 0x08;
		// The shift applies before the mask, putting randIndex in bits 3 to 7 of P2. Index 2 gives
		// 0x10, and bits pushed past bit 7 are lost, so 0x21 gives 0x08.
		cmdApdu[3] = (byte) (randIndex << 3 & 0xFF);
		System.arraycopy(externRandom, 0, cmdApdu, 5, 8);
		this.Transmit(cmdApdu, 0x9000, "TERMINAL AUTHENTICATION");
		
	}
}
