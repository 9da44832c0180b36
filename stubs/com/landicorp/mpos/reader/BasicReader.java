// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.BasicReader): the host
// side of a Bluetooth card reader. It opens the reader at a Bluetooth address (the stand-in
// device com.landicorp.mpos.reader.device.ReaderDevice), runs each command on its own link
// thread in order and answers through the command's listener on that thread; raw packets go
// through request and come back to processRespPacket.
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.device.ReaderDevice;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BasicReader {

	/** id of the last raw command sent */
	protected long mCommandId;
	protected BasicReaderListeners.CalcMacListener calcMacListener;

	private volatile ReaderDevice device;
	private final ExecutorService link = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "mpos-link");
			t.setDaemon(true);
			return t;
		}
	});

	protected BasicReader() {
	}

	private interface Command {
		void run(ReaderDevice d) throws ReaderDevice.ReaderException;
	}

	private void submit(final BasicReaderListeners.ErrorListener l, final Command c) {
		link.execute(new Runnable() {
			@Override
			public void run() {
				ReaderDevice d = device;
				if (d == null || !d.isLinked()) {
					l.onError(ReaderDevice.ERR_NOT_CONNECTED, "设备未连接");
					return;
				}
				try {
					c.run(d);
				} catch (ReaderDevice.ReaderException e) {
					l.onError(e.code, e.getMessage());
				}
			}
		});
	}

	public void openDevice(final DeviceInfo info, final BasicReaderListeners.OpenDeviceListener l) {
		link.execute(new Runnable() {
			@Override
			public void run() {
				ReaderDevice d = info == null || info.getDevChannel() != CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH
						? null : ReaderDevice.find(info.getIdentifier());
				try {
					if (d == null) {
						l.openFail();
						return;
					}
					d.connect();
				} catch (ReaderDevice.ReaderException e) {
					l.openFail();
					return;
				}
				device = d;
				l.openSucc();
			}
		});
	}

	public boolean isConnected() {
		ReaderDevice d = device;
		return d != null && d.isLinked();
	}

	public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				String[] info = d.getInfo();
				MPosDeviceInfo r = new MPosDeviceInfo();
				r.deviceSN = info[0];
				r.clientSN = info[1];
				l.onGetDeviceInfoSucc(r);
			}
		});
	}

	public void loadMasterKey(final byte index, final byte[] key, final BasicReaderListeners.LoadMasterKeyListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.loadMasterKey(index, key);
				l.onLoadMasterKeySucc();
			}
		});
	}

	public void loadPinKey(final byte index, final byte[] key, final BasicReaderListeners.LoadPinKeyListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.loadWorkKey(1, index, key);
				l.onLoadPinKeySucc();
			}
		});
	}

	public void loadTrackKey(final byte index, final byte[] key, final BasicReaderListeners.LoadTrackKeyListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.loadWorkKey(2, index, key);
				l.onLoadTrackKeySucc();
			}
		});
	}

	public void loadMacKey(final byte index, final byte[] key, final BasicReaderListeners.LoadMacKeyListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.loadWorkKey(3, index, key);
				l.onLoadMacKeySucc();
			}
		});
	}

	/** Waits for a card; timeout in seconds. */
	public void waitingCard(BasicReaderListeners.WaitCardType type, final String amount, final String tip, final int timeout, final BasicReaderListeners.WaitingCardListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				l.onProgressMsg(tip);
				l.onWaitingCardSucc(d.waitCard(amount, tip, timeout));
			}
		});
	}

	/** Stops the card wait or PIN entry under way; the command ends with its error. */
	public void cancleTrade() {
		ReaderDevice d = device;
		if (d != null) {
			d.cancel();
		}
	}

	public void getPANPlain(final BasicReaderListeners.GetPANListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				l.onGetPANSucc(d.getPan());
			}
		});
	}

	public void getTrackDataPlain(final BasicReaderListeners.GetTrackDataPlainListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				String[] t = d.getTracks();
				l.onGetTrackDataPlainSucc(t[0], t[1], t[2]);
			}
		});
	}

	/** PIN entry on the reader's pad; amount as 6 BCD bytes, timeout in seconds. */
	public void inputPin(final String pan, final byte[] amount, final int timeout, final BasicReaderListeners.InputPinListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				l.onInputPinSucc(d.readPin(pan, amount, timeout));
			}
		});
	}

	/** Runs the reader's EMV kernel on the chip card; transData holds 9C, 9F02, 9F03, 9A, 9F21. */
	public void startEMVProcess(final List<BERTLV> transData, final boolean forceOnline, final boolean contactAllowed,
								final boolean contactlessAllowed, final BasicReaderListeners.EMVProcessListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				Map<String, byte[]> trans = new HashMap<String, byte[]>();
				for (BERTLV t : transData) {
					trans.put(t.getTag(), t.getValueBytes());
				}
				l.onEMVProcessSucc(d.emvProcess(trans, forceOnline, contactAllowed, contactlessAllowed));
			}
		});
	}

	public void stopEMVProcess(final BasicReaderListeners.EMVStopListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.emvStop();
				l.onEMVStopSucc();
			}
		});
	}

	public void qpbocStartTrade(final MPosQPBOCStartTradeParameter p, final BasicReaderListeners.QpbocStartListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				ReaderDevice.QpbocResult r = d.qpboc(p.getOnlineFlag(), p.getTradeType(), p.getTradeAmount(), p.getDate(), p.getTime());
				l.onQpbocStartSucc(r.result, r.icData, r.pan, r.track2, r.panSeq, r.expiry, r.json);
			}
		});
	}

	/** Prints the lines pages times; timeout in milliseconds. */
	public void printSlip(final int pages, final List<MPosPrintLine> lines, final int timeout, final BasicReaderListeners.PrintListener l) {
		submit(l, new Command() {
			@Override
			public void run(ReaderDevice d) throws ReaderDevice.ReaderException {
				d.print(lines, pages, timeout);
				l.onPrintSucc();
			}
		});
	}

	/** Sends a raw command; the answer goes to processRespPacket, a lost link to processError. */
	public void request(final AbstractPacket packet) {
		link.execute(new Runnable() {
			@Override
			public void run() {
				ReaderDevice d = device;
				if (d == null || !d.isLinked()) {
					processError(ReaderDevice.ERR_NOT_CONNECTED);
					return;
				}
				processRespPacket(new BasicResponsePacket(d.transmit(packet.pack())));
			}
		});
	}

	/** Answers to raw commands; subclasses route them by mCommandId. */
	public void processRespPacket(BasicResponsePacket responsePacket) {
	}

	/** Reports a failed raw command to the MAC listener. */
	public void processError(int code) {
		if (calcMacListener != null) {
			calcMacListener.onError(code, "指令执行失败");
		}
	}
}
