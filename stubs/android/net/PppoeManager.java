// Stand-in for the terminal vendor's PppoeManager (system service "pppoe", a hidden API of the
// vendor's Android build): keeps the PPPoE account, switches PPPoE on and off (state 1 disabled,
// 3 enabled) and dials a session over the Ethernet interface, which needs an account and an
// enabled PPPoE. A run or test registers it as the "pppoe" service of its Context.
package android.net;

public class PppoeManager {
	public static final int PPPOE_STATE_DISABLED = 1;
	public static final int PPPOE_STATE_ENABLED = 3;

	private boolean enabled;
	private String user, password, dns1, dns2;
	private String phyIface = "eth0";
	private boolean online;

	public synchronized boolean isPppoeEnabled() {
		return enabled;
	}

	public synchronized boolean setPppoeEnabled(boolean enable) {
		enabled = enable;
		if (!enable) {
			online = false;
		} else if (user != null) {
			online = true;
		}
		return true;
	}

	public synchronized int getPppoeState() {
		return enabled ? PPPOE_STATE_ENABLED : PPPOE_STATE_DISABLED;
	}

	/** Stores the account; refused when the user name or password is empty. */
	public synchronized boolean setPppoeAccount(String user, String password) {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			return false;
		}
		this.user = user;
		this.password = password;
		return true;
	}

	public synchronized boolean setupPppoe(String uid, String pwd, String dns1, String dns2, String iface) {
		if (!setPppoeAccount(uid, pwd)) {
			return false;
		}
		this.dns1 = dns1;
		this.dns2 = dns2;
		if (iface != null && !iface.isEmpty()) {
			phyIface = iface;
		}
		return true;
	}

	/** Dials the session: needs PPPoE enabled and an account. */
	public synchronized boolean startPppoe() {
		if (!enabled || user == null) {
			return false;
		}
		online = true;
		return true;
	}

	public synchronized boolean stopPppoe() {
		boolean was = online;
		online = false;
		return was;
	}

	public synchronized boolean disconnect() {
		return stopPppoe();
	}

	public synchronized boolean isOnline() {
		return online;
	}

	public synchronized String getPppoePhyIface() {
		return phyIface;
	}
}
