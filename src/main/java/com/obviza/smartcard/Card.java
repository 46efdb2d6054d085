/*
 * Holds the reader a card talks through; SelectApplication builds a SELECT APDU, and Transmit
 * passes each APDU with its expected status to that reader.
 */
package com.obviza.smartcard;

import com.obviza.ccid.CardReaderBase;

/**
 * A card connected through a reader: the reader's ConnectCard hands it the reader, then asks
 * IdentifyCard whether it is a card of this class.
 */
public abstract class Card {

	protected CardReaderBase reader;

	public abstract boolean IdentifyCard(byte[] atr);

	public void setReader(CardReaderBase reader) {
		this.reader = reader;
	}

	/**
	 * SELECT by name: 00 A4 04 00, Lc, the AID.
	 */
	public void SelectApplication(byte[] aid) throws SCException {
		// CLA and P2 stay zero from the new array; an 8-byte AID makes a 13-byte APDU with Lc 8.
		byte[] cmdApdu = new byte[5 + aid.length];
		cmdApdu[1] = (byte) 0xA4;
		cmdApdu[2] = 0x04;
		cmdApdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, cmdApdu, 5, aid.length);
		Transmit(cmdApdu, 0x9000, "SELECT APPLICATION");
	}

	public byte[] Transmit(byte[] apdu, int okStatus, String comment) throws SCException {
		return reader.Transmit(apdu, okStatus, comment);
	}
}
