// Stand-in for the MPOS card reader itself, the Bluetooth device the vendor SDK
// (com.landicorp.mpos.reader.BasicReader) talks to: it answers at a Bluetooth address, holds
// its keys (3DES/DES, check values), waits for the card a test or run puts in (swipe, insert,
// tap), takes the PIN keyed on its pad, runs the card's side of PBOC/qPBOC (ATC, ARQC by 3DES
// MAC), computes MACs and prints slips into pages a test can read.
// In runs, the system property landi.mpos.reader (comma-separated Bluetooth addresses) makes a
// reader answer at those addresses; tests call powerOn.
package com.landicorp.mpos.reader.device;

import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.QpbocStartTrade;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.TlvUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReaderDevice {

	public static final int ERR_NOT_CONNECTED = 1, ERR_TIMEOUT = 2, ERR_CANCELLED = 3, ERR_PARAM = 4,
			ERR_NO_CARD = 5, ERR_KEY = 6, ERR_CARD = 7, ERR_PAPER = 8, ERR_STATE = 9;

	public static final String ADDRESS_PROPERTY = "landi.mpos.reader";

	/** printer paper width in half-width columns */
	public static final int PAPER_WIDTH = 32;

	public static class ReaderException extends Exception {
		public final int code;

		public ReaderException(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A chip card (contact or contactless). */
	public static class IcCard {
		final String pan, panSeq, expiry;
		final byte[] key;
		int atc;
		long ecBalance;

		/**
		 * @param expiry YYMMDD
		 * @param keyHex the card's 16-byte application cryptogram key
		 * @param ecBalance offline (electronic cash) balance in minor units
		 */
		public IcCard(String pan, String panSeq, String expiry, String keyHex, long ecBalance) {
			if (!pan.matches("\\d{13,19}") || !panSeq.matches("\\d{2}") || !expiry.matches("\\d{6}")) {
				throw new IllegalArgumentException("bad card data");
			}
			this.pan = pan;
			this.panSeq = panSeq;
			this.expiry = expiry;
			this.key = ByteUtils.hexString2ByteArray(keyHex);
			this.ecBalance = ecBalance;
		}

		String track2() {
			return pan + "D" + expiry.substring(0, 4) + "220" + "00000";
		}

		public int getAtc() {
			return atc;
		}

		public long getEcBalance() {
			return ecBalance;
		}
	}

	/** Outcome of a contactless transaction. */
	public static class QpbocResult {
		public QpbocStartTrade result;
		public String icData, pan, track2, panSeq, expiry, json;
	}

	private static final Map<String, ReaderDevice> DEVICES = new HashMap<String, ReaderDevice>();

	/** Switches on a reader answering at this Bluetooth address. */
	public static synchronized ReaderDevice powerOn(String address, String deviceSN, String clientSN) {
		ReaderDevice d = new ReaderDevice(address.toUpperCase(), deviceSN, clientSN);
		DEVICES.put(d.address, d);
		return d;
	}

	/** The reader answering at this address, or null when none is in reach. */
	public static synchronized ReaderDevice find(String address) {
		if (address == null) {
			return null;
		}
		String key = address.toUpperCase();
		ReaderDevice d = DEVICES.get(key);
		String configured = System.getProperty(ADDRESS_PROPERTY, "");
		if (d == null && ("," + configured.toUpperCase().replace(" ", "") + ",").contains("," + key + ",")) {
			d = powerOn(key, "M35" + key.replace(":", ""), "");
		}
		return d;
	}

	private final String address, deviceSN, clientSN;
	private boolean on = true, linked, cancelled, paper = true, emvActive;
	private final Map<Integer, byte[][]> keys = new HashMap<Integer, byte[][]>(); // tmk, pik, tdk, mak
	private int keyIndex;
	private IcCard contact, rf;
	private String[] swipe, magCard;
	private CardType current;
	private final LinkedList<String> keyed = new LinkedList<String>();
	private String display = "";
	private final List<String> pages = new ArrayList<String>();
	private int transCounter;

	private ReaderDevice(String address, String deviceSN, String clientSN) {
		this.address = address;
		this.deviceSN = deviceSN;
		this.clientSN = clientSN;
	}

	// ---------- what a test or run does at the device ----------

	public synchronized void powerOff() {
		on = false;
		linked = false;
		synchronized (ReaderDevice.class) {
			DEVICES.remove(address, this);
		}
		notifyAll();
	}

	/** Swipes a magnetic card; track 2 as PAN=YYMM..., tracks 1 and 3 may be null. */
	public synchronized void swipe(String track1, String track2, String track3) {
		if (track2 == null || !track2.matches("\\d{13,19}=\\d{7,}")) {
			throw new IllegalArgumentException("bad track 2");
		}
		swipe = new String[]{track1, track2, track3};
		notifyAll();
	}

	public synchronized void insert(IcCard card) {
		contact = card;
		notifyAll();
	}

	public synchronized void tap(IcCard card) {
		rf = card;
		notifyAll();
	}

	/** Takes the chip card out of the slot and away from the field. */
	public synchronized void removeCard() {
		contact = null;
		rf = null;
		emvActive = false;
		notifyAll();
	}

	/** Keys a PIN on the pad and presses enter; "" is enter alone, null the cancel key. */
	public synchronized void keyIn(String pin) {
		keyed.add(pin);
		notifyAll();
	}

	public synchronized void setPaper(boolean paper) {
		this.paper = paper;
	}

	/** The pages printed so far, one String per page, rows separated by '\n'. */
	public synchronized List<String> getPrintedPages() {
		return new ArrayList<String>(pages);
	}

	/** What the reader's screen shows now. */
	public synchronized String getDisplay() {
		return display;
	}

	// ---------- what the SDK reaches over the link ----------

	public synchronized void connect() throws ReaderException {
		if (!on) {
			throw new ReaderException(ERR_NOT_CONNECTED, "设备未开机");
		}
		linked = true;
	}

	public synchronized boolean isLinked() {
		return on && linked;
	}

	private void checkLink() throws ReaderException {
		if (!isLinked()) {
			throw new ReaderException(ERR_NOT_CONNECTED, "设备未连接");
		}
	}

	public synchronized String[] getInfo() throws ReaderException {
		checkLink();
		return new String[]{deviceSN, clientSN};
	}

	public synchronized void cancel() {
		cancelled = true;
		emvActive = false;
		notifyAll();
	}

	/** Waits until a card is swiped, inserted or tapped. */
	public synchronized CardType waitCard(String amount, String tip, int timeoutSec) throws ReaderException {
		checkLink();
		if (timeoutSec <= 0 || amount == null || !amount.matches("\\d{12}")) {
			throw new ReaderException(ERR_PARAM, "参数错误");
		}
		display = showAmount(amount) + "\n" + (tip == null ? "" : tip);
		cancelled = false;
		current = null;
		magCard = null;
		emvActive = false;
		long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
		while (true) {
			checkLink();
			if (swipe != null) {
				magCard = swipe;
				swipe = null;
				current = CardType.MAGNETIC_CARD;
			} else if (contact != null) {
				current = CardType.IC_CARD;
			} else if (rf != null) {
				current = CardType.RF_CARD;
			}
			if (current != null) {
				display = "";
				return current;
			}
			waitUntil(deadline);
		}
	}

	private void waitUntil(long deadline) throws ReaderException {
		if (cancelled) {
			display = "";
			throw new ReaderException(ERR_CANCELLED, "交易取消");
		}
		long left = deadline - System.currentTimeMillis();
		if (left <= 0) {
			display = "";
			throw new ReaderException(ERR_TIMEOUT, "操作超时");
		}
		try {
			wait(left);
		} catch (InterruptedException e) {
			throw new ReaderException(ERR_CANCELLED, "交易取消");
		}
	}

	/** PAN of the card read, or of the card now at the reader. */
	public synchronized String getPan() throws ReaderException {
		checkLink();
		if (current == null && swipe != null) {
			magCard = swipe;
			swipe = null;
			current = CardType.MAGNETIC_CARD;
		}
		if (current == CardType.MAGNETIC_CARD) {
			return magCard[1].substring(0, magCard[1].indexOf('='));
		}
		IcCard card = current == CardType.RF_CARD ? rf : contact != null ? contact : rf;
		if (card == null) {
			throw new ReaderException(ERR_NO_CARD, "未读到卡");
		}
		return card.pan;
	}

	public synchronized String[] getTracks() throws ReaderException {
		checkLink();
		if (current != CardType.MAGNETIC_CARD) {
			throw new ReaderException(ERR_NO_CARD, "未刷磁条卡");
		}
		return magCard.clone();
	}

	/** Takes a PIN for this card and gives its format 0 block under the PIN key. */
	public synchronized byte[] readPin(String pan, byte[] amount, int timeoutSec) throws ReaderException {
		checkLink();
		byte[][] ks = keys.get(keyIndex);
		if (ks == null || ks[1] == null) {
			throw new ReaderException(ERR_KEY, "PIN密钥未下载");
		}
		if (pan == null || !pan.matches("\\d{13,19}") || amount == null || amount.length != 6 || timeoutSec <= 0) {
			throw new ReaderException(ERR_PARAM, "参数错误");
		}
		display = showAmount(ByteUtils.byteArray2HexString(amount)) + "\n请输入密码";
		cancelled = false;
		long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
		while (keyed.isEmpty()) {
			checkLink();
			waitUntil(deadline);
		}
		String pin = keyed.poll();
		display = "";
		if (pin == null) {
			throw new ReaderException(ERR_CANCELLED, "用户取消");
		}
		if (pin.isEmpty()) {
			return ByteUtils.hexString2ByteArray("FFFFFFFFFFFFFFFF");
		}
		if (!pin.matches("\\d{4,12}")) {
			throw new ReaderException(ERR_PARAM, "密码长度错误");
		}
		StringBuilder p = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (p.length() < 16) {
			p.append('F');
		}
		byte[] block = ByteUtils.hexString2ByteArray(p.toString());
		byte[] panPart = ByteUtils.hexString2ByteArray("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panPart[i];
		}
		return crypt(Cipher.ENCRYPT_MODE, ks[1], block);
	}

	/** Master key in clear (8/16/24 bytes), optionally followed by its 4-byte check value. */
	public synchronized void loadMasterKey(int index, byte[] data) throws ReaderException {
		checkLink();
		byte[] key = splitKey(data);
		keys.put(index, new byte[][]{key, null, null, null});
		keyIndex = index;
	}

	/** Working key (1 PIN, 2 track, 3 MAC) enciphered under the master key, then its check value. */
	public synchronized void loadWorkKey(int kind, int index, byte[] data) throws ReaderException {
		checkLink();
		byte[][] ks = keys.get(index);
		if (ks == null) {
			throw new ReaderException(ERR_KEY, "主密钥不存在");
		}
		if (data == null || (data.length != 12 && data.length != 20)) {
			throw new ReaderException(ERR_PARAM, "密钥长度错误");
		}
		byte[] cipher = new byte[data.length - 4];
		System.arraycopy(data, 0, cipher, 0, cipher.length);
		byte[] plain = crypt(Cipher.DECRYPT_MODE, ks[0], cipher);
		checkKcv(plain, data, cipher.length);
		ks[kind] = plain;
		keyIndex = index;
	}

	private byte[] splitKey(byte[] data) throws ReaderException {
		if (data == null) {
			throw new ReaderException(ERR_PARAM, "密钥长度错误");
		}
		int n = data.length % 8 == 4 ? data.length - 4 : data.length;
		if ((n != 8 && n != 16 && n != 24) || (n != data.length && n + 4 != data.length)) {
			throw new ReaderException(ERR_PARAM, "密钥长度错误");
		}
		byte[] key = new byte[n];
		System.arraycopy(data, 0, key, 0, n);
		if (n != data.length) {
			checkKcv(key, data, n);
		}
		return key;
	}

	private static void checkKcv(byte[] key, byte[] data, int at) throws ReaderException {
		byte[] kcv = crypt(Cipher.ENCRYPT_MODE, key, new byte[8]);
		for (int i = 0; i < 4; i++) {
			if (kcv[i] != data[at + i]) {
				throw new ReaderException(ERR_KEY, "密钥校验值错误");
			}
		}
	}

	/**
	 * A raw command. FF 8A 02 01 computes the ECB MAC of FF0D under the MAC key of index FF0C and
	 * answers FF0E; anything else gets status 6D00.
	 */
	public synchronized byte[] transmit(byte[] apdu) {
		if (!isLinked()) {
			return new byte[]{0x6F, 0x00};
		}
		if (apdu.length < 7 || (apdu[0] & 0xFF) != 0xFF || (apdu[1] & 0xFF) != 0x8A || apdu[2] != 2 || apdu[3] != 1) {
			return new byte[]{0x6D, 0x00};
		}
		int lc = ((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF);
		if (apdu.length != 7 + lc) {
			return new byte[]{0x67, 0x00};
		}
		byte[] body = new byte[lc];
		System.arraycopy(apdu, 6, body, 0, lc);
		Map<String, BERTLV> in;
		try {
			in = TlvUtils.parseTLV(body);
		} catch (IllegalArgumentException e) {
			return new byte[]{0x6A, (byte) 0x80};
		}
		if (in.get("FF0C") == null || in.get("FF0D") == null || in.get("FF0C").getValueBytes().length != 1) {
			return new byte[]{0x6A, (byte) 0x80};
		}
		byte[][] ks = keys.get((int) in.get("FF0C").getValueBytes()[0]);
		if (ks == null || ks[3] == null) {
			return new byte[]{0x6A, (byte) 0x88};
		}
		byte[] mac;
		try {
			mac = ecbMac(ks[3], in.get("FF0D").getValueBytes());
		} catch (ReaderException e) {
			return new byte[]{0x6F, 0x00};
		}
		List<BERTLV> out = new ArrayList<BERTLV>();
		out.add(new BERTLV("FF0E", mac));
		return ByteUtils.hexString2ByteArray(TlvUtils.makeTlvHex(out) + "9000");
	}

	/** The UnionPay ECB MAC: XOR of the blocks, two enciphering steps over its hex, first 8 characters. */
	private static byte[] ecbMac(byte[] key, byte[] data) throws ReaderException {
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++) {
			x[i % 8] ^= data[i];
		}
		byte[] hex = ByteUtils.byteArray2HexString(x).getBytes();
		byte[] left = new byte[8];
		System.arraycopy(hex, 0, left, 0, 8);
		byte[] r = crypt(Cipher.ENCRYPT_MODE, key, left);
		for (int i = 0; i < 8; i++) {
			r[i] ^= hex[8 + i];
		}
		r = crypt(Cipher.ENCRYPT_MODE, key, r);
		byte[] mac = new byte[8];
		System.arraycopy(ByteUtils.byteArray2HexString(r).getBytes(), 0, mac, 0, 8);
		return mac;
	}

	/**
	 * The card's side of a PBOC transaction on the chip card at the reader: trans holds 9C, 9F02,
	 * 9F03, 9A and 9F21. The card answers ARQC when the terminal asks to go online, TC otherwise,
	 * and AAC once it has expired.
	 */
	public synchronized MPosEMVProcessResult emvProcess(Map<String, byte[]> trans, boolean forceOnline, boolean contactAllowed, boolean contactlessAllowed) throws ReaderException {
		checkLink();
		IcCard card;
		if (contact != null && current != CardType.RF_CARD) {
			if (!contactAllowed) {
				throw new ReaderException(ERR_PARAM, "不允许插卡交易");
			}
			card = contact;
		} else if (rf != null) {
			if (!contactlessAllowed) {
				throw new ReaderException(ERR_PARAM, "不允许非接交易");
			}
			card = rf;
		} else {
			throw new ReaderException(ERR_NO_CARD, "卡片不在位");
		}
		byte[] amount = need(trans, "9F02", 6), other = need(trans, "9F03", 6), date = need(trans, "9A", 3);
		byte[] type = need(trans, "9C", 1);
		need(trans, "9F21", 3);
		List<BERTLV> tlvs = generateAc(card, amount, other, date, type[0], forceOnline || !isZero(amount));
		byte cid = tlvs.get(1).getValueBytes()[0];
		emvActive = true;
		return new MPosEMVProcessResult(card.pan, card.track2(), card.panSeq, card.expiry, cid,
				ByteUtils.hexString2ByteArray(TlvUtils.makeTlvHex(tlvs)));
	}

	public synchronized void emvStop() throws ReaderException {
		checkLink();
		if (!emvActive) {
			throw new ReaderException(ERR_STATE, "无进行中的PBOC交易");
		}
		emvActive = false;
	}

	/** A contactless (qPBOC) transaction with the card in the field. */
	public synchronized QpbocResult qpboc(byte onlineFlag, byte tradeType, String amount, String date, String time) throws ReaderException {
		checkLink();
		if (rf == null) {
			throw new ReaderException(ERR_NO_CARD, "非接卡片不在位");
		}
		if (amount == null || !amount.matches("\\d{12}") || date == null || !date.matches("\\d{6}")
				|| time == null || !time.matches("\\d{6}") || (onlineFlag != 0 && onlineFlag != 1)) {
			throw new ReaderException(ERR_PARAM, "参数错误");
		}
		IcCard card = rf;
		long value = Long.parseLong(amount);
		boolean offlineOk = onlineFlag == 0 && value <= card.ecBalance;
		List<BERTLV> tlvs = generateAc(card, ByteUtils.hexString2ByteArray(amount), new byte[6],
				ByteUtils.hexString2ByteArray(date), tradeType, onlineFlag == 1);
		byte cid = tlvs.get(1).getValueBytes()[0];
		QpbocResult r = new QpbocResult();
		if (onlineFlag == 1 && cid == MPosEMVProcessResult.ARQC) {
			r.result = QpbocStartTrade.ONLINE;
		} else if (offlineOk && cid == MPosEMVProcessResult.TC) {
			card.ecBalance -= value;
			r.result = QpbocStartTrade.APPROVE;
		} else {
			r.result = QpbocStartTrade.DECLINE;
		}
		r.icData = TlvUtils.makeTlvHex(tlvs);
		r.pan = card.pan;
		r.track2 = card.track2();
		r.panSeq = card.panSeq;
		r.expiry = card.expiry;
		StringBuilder json = new StringBuilder("{");
		for (BERTLV t : tlvs) {
			json.append(json.length() > 1 ? "," : "").append('"').append(t.getTag()).append("\":\"")
					.append(ByteUtils.byteArray2HexString(t.getValueBytes())).append('"');
		}
		r.json = json.append('}').toString();
		return r;
	}

	private List<BERTLV> generateAc(IcCard card, byte[] amount, byte[] other, byte[] date, byte type, boolean online) throws ReaderException {
		card.atc++;
		transCounter++;
		byte[] tvr = new byte[5];
		byte cid = online ? MPosEMVProcessResult.ARQC : MPosEMVProcessResult.TC;
		if (ByteUtils.byteArray2HexString(date).compareTo(card.expiry) > 0) {
			tvr[1] |= 0x40;
			cid = MPosEMVProcessResult.AAC;
		}
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		byte[] country = {0x01, 0x56}, aip = {0x7C, 0x00};
		byte[] atc = {(byte) (card.atc >> 8), (byte) card.atc};
		byte[] cdol = concat(amount, other, country, tvr, country, date, new byte[]{type}, un, aip, atc);
		byte[] ac = retailMac(card.key, cdol);
		List<BERTLV> l = new ArrayList<BERTLV>();
		l.add(new BERTLV("9F26", ac));
		l.add(new BERTLV("9F27", new byte[]{cid}));
		l.add(new BERTLV("9F10", concat(new byte[]{0x07, 0x01, 0x01, cid == MPosEMVProcessResult.ARQC ? (byte) 0xA0 : (byte) 0x90, 0x03, 0x00, 0x00})));
		l.add(new BERTLV("9F37", un));
		l.add(new BERTLV("9F36", atc));
		l.add(new BERTLV("95", tvr));
		l.add(new BERTLV("9A", date));
		l.add(new BERTLV("9C", new byte[]{type}));
		l.add(new BERTLV("9F02", amount));
		l.add(new BERTLV("5F2A", country));
		l.add(new BERTLV("82", aip));
		l.add(new BERTLV("9F1A", country));
		l.add(new BERTLV("9F03", other));
		l.add(new BERTLV("9F33", new byte[]{(byte) 0xE0, (byte) 0xE1, (byte) 0xC8}));
		l.add(new BERTLV("9F34", new byte[]{0x42, 0x03, 0x00}));
		l.add(new BERTLV("9F35", new byte[]{0x22}));
		l.add(new BERTLV("9F1E", (deviceSN + "00000000").substring(0, 8).getBytes()));
		l.add(new BERTLV("84", ByteUtils.hexString2ByteArray("A000000333010101")));
		l.add(new BERTLV("9F09", new byte[]{0x00, 0x20}));
		l.add(new BERTLV("9F41", new byte[]{0x00, 0x00, (byte) (transCounter >> 8), (byte) transCounter}));
		return l;
	}

	/** Prints the lines, pages times; timeout in ms. */
	public synchronized void print(List<MPosPrintLine> lines, int pageCount, int timeout) throws ReaderException {
		checkLink();
		if (lines == null || pageCount < 1 || timeout <= 0) {
			throw new ReaderException(ERR_PARAM, "参数错误");
		}
		if (!paper) {
			throw new ReaderException(ERR_PAPER, "打印机缺纸");
		}
		StringBuilder page = new StringBuilder();
		for (MPosPrintLine line : lines) {
			for (String row : line.render(PAPER_WIDTH)) {
				page.append(row).append('\n');
			}
		}
		for (int i = 0; i < pageCount; i++) {
			pages.add(page.toString());
		}
	}

	// ---------- helpers ----------

	private static String showAmount(String amount12) {
		long v = Long.parseLong(amount12);
		return String.format("金额: %d.%02d", v / 100, v % 100);
	}

	private static byte[] need(Map<String, byte[]> trans, String tag, int len) throws ReaderException {
		byte[] v = trans.get(tag);
		if (v == null || v.length != len) {
			throw new ReaderException(ERR_PARAM, "缺少" + tag);
		}
		return v;
	}

	private static boolean isZero(byte[] b) {
		for (byte x : b) {
			if (x != 0) {
				return false;
			}
		}
		return true;
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] out = new byte[n];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, at, p.length);
			at += p.length;
		}
		return out;
	}

	/** ISO 9797-1 MAC algorithm 3 with padding method 2 under a 16-byte key. */
	private static byte[] retailMac(byte[] key, byte[] data) throws ReaderException {
		byte[] k1 = new byte[8];
		System.arraycopy(key, 0, k1, 0, 8);
		int n = (data.length / 8 + 1) * 8;
		byte[] padded = new byte[n];
		System.arraycopy(data, 0, padded, 0, data.length);
		padded[data.length] = (byte) 0x80;
		byte[] x = new byte[8];
		for (int i = 0; i < n; i += 8) {
			for (int j = 0; j < 8; j++) {
				x[j] ^= padded[i + j];
			}
			x = i + 8 < n ? crypt(Cipher.ENCRYPT_MODE, k1, x) : crypt(Cipher.ENCRYPT_MODE, key, x);
		}
		return x;
	}

	/** DES for an 8-byte key, 3DES (K1K2K1 or K1K2K3) otherwise; ECB, no padding. */
	static byte[] crypt(int mode, byte[] key, byte[] data) throws ReaderException {
		try {
			Cipher c;
			if (key.length == 8) {
				c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(mode, new SecretKeySpec(key, "DES"));
			} else {
				byte[] k = new byte[24];
				System.arraycopy(key, 0, k, 0, key.length);
				if (key.length == 16) {
					System.arraycopy(key, 0, k, 16, 8);
				}
				c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(mode, new SecretKeySpec(k, "DESede"));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new ReaderException(ERR_KEY, "加解密失败");
		}
	}
}
