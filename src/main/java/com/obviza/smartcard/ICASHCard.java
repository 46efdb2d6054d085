/*
 * Extends the FISC2 command set with a balance read and fills the public fields through ReadICASH.
 * ReadICASH walks the card from PF to each DF and EF before reading records. An SCException is
 * caught and printed, leaving later fields unchanged. A NumberFormatException from parsing is not
 * caught and propagates to the caller.
 */
package com.obviza.smartcard;

public class ICASHCard extends FISC2Card {

	public int Balance;
	public String TxnLog[] = new String[5];
	public String ValidFromDate;
	public String ValidToDate;
	public String CardNumber;
	public int Point;
	
	@Override
	public boolean IdentifyCard(byte[] atr) {
		try {
			SelectApplication(FISC2_CARD_AID);
		} catch (SCException e) {
			return false;
		}
		return true;
	}
	
	public byte[] ReadBalance(int file_id) throws SCException{
		byte id[] = new byte[]{
				(byte) (0xFF & (file_id >> 8)),
				(byte) (0xFF & file_id)
		};
		byte cmdApdu[] = new byte[5];
		cmdApdu[1] = 0x5C;
		cmdApdu[2] = id[0];
		cmdApdu[3] = id[1];
		cmdApdu[4] = 0x08;
		byte data[] = this.Transmit(cmdApdu, 0x9000, "READ BALANCE");
		byte[] ret = new byte[data.length-2];
		System.arraycopy(data, 0, ret, 0, data.length-2);
		return ret;
	}
	
	private void storeTxnLogEntry(int i, byte[] data){

		// The four bytes are rendered as eight hex digits, e.g. 12 34 56 78 gives "12345678". Both
		// branches of the test below append nothing.
		String s = String.format("%02X%02X%02X%02X", 
		data[10],data[11],data[12],data[13]);
		if( data[31] == '1' || data[31] == 'Q')
			s+= "";
		else
			s += "";
		byte[] tmp = new byte[8];
		System.arraycopy(data, 32, tmp, 0, 8);
		// Bytes 32 to 39 must be ASCII decimal digits: "00000150" appends " 150" to the entry.
		int cost = Integer.parseInt(new String(tmp));
		s += String.format(" %d", cost);
		TxnLog[i] = s;
	}
	public void ReadICASH() {
		try {
			byte[] data;
			data = this.ReadBalance(0x9507);
			Balance = Integer.parseInt(new String (data));
			
			// Each new DF path starts from PF. EF 0x7004 and 0x7009 are later picked without
			// reselecting, since they sit in the DF 0x7011 already current.
			this.SelectPF();
			this.SelectDF(0x7110);
			this.SelectEF(0x7101);
			data = this.ReadRecord((byte) 0x02, 80);
			CardNumber = new String(data);
			
			this.SelectPF();
			this.SelectDF(0x7011);
			this.SelectEF(0x7003);
			data = this.ReadRecord((byte) 0x01, 80);
			// Bytes 4 to 7 are formatted as hex and then parsed as decimal, which reads them as
			// packed decimal digits: 00 00 12 34 gives 1234. Records 1 and 2 are summed.
			String t= String.format("%02X%02X%02X%02X", 
					data[4],data[5],data[6],data[7]);
			Point = Integer.parseInt(t);

			data = this.ReadRecord((byte) 0x02, 0x50);
			t = String.format("%02X%02X%02X%02X", 
					data[4],data[5],data[6],data[7]);
			Point += Integer.parseInt(t);
			
			this.SelectEF(0x7004);
			data = this.ReadRecord((byte) 0x01, 80);
			ValidToDate = String.format("%02X%02X%02X%02X", data[0],data[1],data[2],data[3]);	
			
			data = this.ReadRecord((byte) 0x02, 0x50);
			ValidFromDate = String.format("%02X%02X%02X%02X", data[0],data[1],data[2],data[3]);
			
			this.SelectEF(0x7009);
			// Records 1 to 4 fill TxnLog slots 1 to 4; slot 0 is not written here.
			storeTxnLogEntry(1, this.ReadRecord((byte) 0x01, 0x50));
			storeTxnLogEntry(2, this.ReadRecord((byte) 0x02, 0x50));
			storeTxnLogEntry(3, this.ReadRecord((byte) 0x03, 0x50));
			storeTxnLogEntry(4, this.ReadRecord((byte) 0x04, 0x50));
		} catch (SCException e1) {
			e1.printStackTrace();
		}

	}	
}
