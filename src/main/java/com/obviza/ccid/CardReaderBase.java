/*
 * Frames each reader command as a CCID message with a ten-byte header, sends it through the
 * subclass's Write and checks the reply from Read before returning its data. ConnectCard powers
 * the card on, builds the named Card class by reflection and lets it judge the ATR. Transmit and
 * PowerOff use the same exchange. One sequence counter is shared by all calls, and every reply
 * must carry the sequence byte of its own command.
 */
package com.obviza.ccid;

import com.obviza.smartcard.Card;
import com.obviza.smartcard.SCException;

import java.util.Arrays;

/**
 * A CCID reader: APDUs and power commands go out as CCID messages through Write, and the
 * answers come back through Read as the CCID message followed by its checksum byte.
 */
public abstract class CardReaderBase {

	public static final int LOG_CCID = 0x01;

	private static final byte PC_TO_RDR_ICCPOWERON = 0x62;
	private static final byte PC_TO_RDR_ICCPOWEROFF = 0x63;
	private static final byte PC_TO_RDR_XFRBLOCK = 0x6F;
	private static final byte RDR_TO_PC_DATABLOCK = (byte) 0x80;
	private static final byte RDR_TO_PC_SLOTSTATUS = (byte) 0x81;
	private static final int HEADER_LEN = 10;

	public int logFlags = 0;

	protected int readerFeatures;
	protected int ccidVersion;
	protected int maxIfsd;
	protected int defaultClock;
	protected int maxDataRate;

	private byte sequence = 0;

	public abstract void logData(String msg);

	public abstract void Write(byte[] buf) throws SCException;

	public abstract byte[] Read() throws SCException;

	public abstract boolean isCardPresent() throws SCException;

	public abstract byte[] Transmit(byte[] capdu, int okStatus, String comment) throws SCException;

	/**
	 * Each byte becomes a space and two hex digits, so label "R" and {0x90, 0x00} log "R 90 00".
	 */
	protected void logBuffer(String label, byte[] buffer) {
		StringBuilder sb = new StringBuilder(label);
		for (byte b : buffer) {
			sb.append(String.format(" %02X", b));
		}
		logData(sb.toString());
	}

	/**
	 * Sends the C-APDU in a PC_to_RDR_XfrBlock and returns the R-APDU of the DataBlock.
	 */
	public byte[] Transmit(byte[] capdu) throws SCException {
		return exchange(PC_TO_RDR_XFRBLOCK, 0, (byte) 0, capdu, RDR_TO_PC_DATABLOCK);
	}

	/**
	 * Powers the card on, creates the named Card class on its ATR and returns it when the card
	 * is one of that class.
	 */
	public Card ConnectCard(String cardClass, int slot, byte powerSelect) throws SCException {
		byte[] atr = exchange(PC_TO_RDR_ICCPOWERON, slot, powerSelect, new byte[0], RDR_TO_PC_DATABLOCK);
		if (atr.length == 0) {
			throw new SCException("no ATR");
		}
		Card card;
		try {
			// The class needs a public no-argument constructor; a class that is missing, cannot be
			// built or is not a Card ends as SCException.
			card = (Card) Class.forName(cardClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new SCException("no card class " + cardClass, e);
		}
		card.setReader(this);
		if (!card.IdentifyCard(atr)) {
			throw new SCException("card is not a " + cardClass);
		}
		return card;
	}

	public void PowerOff() throws SCException {
		exchange(PC_TO_RDR_ICCPOWEROFF, 0, (byte) 0, new byte[0], RDR_TO_PC_SLOTSTATUS);
	}

	private byte[] exchange(byte type, int slot, byte param, byte[] data, byte answerType) throws SCException {
		// The byte counter wraps from 127 to -128, and the reply check compares the same wrapped
		// byte.
		byte seq = sequence++;
		byte[] cmd = new byte[HEADER_LEN + data.length];
		cmd[0] = type;
		for (int i = 0; i < 4; i++) {
			// The data length goes into bytes 1 to 4, lowest byte first: 3 bytes of data give 03
			// 00 00 00.
			cmd[1 + i] = (byte) (data.length >> (8 * i));
		}
		cmd[5] = (byte) slot;
		cmd[6] = seq;
		cmd[7] = param;
		System.arraycopy(data, 0, cmd, HEADER_LEN, data.length);
		Write(cmd);

		byte[] answer = Read();
		// Read returns the message plus one checksum byte, so at least eleven bytes are needed;
		// the type and the sequence must match the command.
		if (answer.length < HEADER_LEN + 1 || answer[0] != answerType || answer[6] != seq) {
			throw new SCException("unexpected CCID answer");
		}
		// When the top two status bits equal 1 the command failed, and byte 8 then holds the error
		// code.
		if ((answer[7] & 0xC0) == 0x40) {
			throw new SCException(String.format("CCID command failed, error %02X", answer[8] & 0xff));
		}
		int length = (answer[1] & 0xff) | (answer[2] & 0xff) << 8 | (answer[3] & 0xff) << 16 | (answer[4] & 0xff) << 24;
		// The declared length must fit before the checksum: a DataBlock of length 2 needs 10 + 2 ≤
		// 12, which is a 13-byte answer.
		if (length < 0 || HEADER_LEN + length > answer.length - 1) {
			throw new SCException("CCID answer length error");
		}
		return Arrays.copyOfRange(answer, HEADER_LEN, HEADER_LEN + length);
	}
}
