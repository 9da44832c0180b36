// Stand-in for the terminal vendor's EthernetManager (system service "ethernet"; a hidden API of
// the vendor's Android build, not the framework class of the same name): switches the Ethernet
// interface on and off (DISABLED -> ENABLING -> ENABLED), applies the static or DHCP settings
// EthernetLib writes into Settings.System when it is enabled, and reports the interface, carrier,
// MAC address and lease. The DHCP lease is the address in the system property
// landicorp.eth.lease (this machine, 127.0.0.1, by default). A run or test registers it as the
// "ethernet" service of its Context.
package android.net;

import android.content.Context;
import android.provider.Settings;

public class EthernetManager {
	public static final int ETHERNET_STATE_DISABLING = 0;
	public static final int ETHERNET_STATE_DISABLED = 1;
	public static final int ETHERNET_STATE_ENABLING = 2;
	public static final int ETHERNET_STATE_ENABLED = 3;

	static final String IFACE = "eth0";
	static final String HWADDR = "02:00:00:00:00:e0";
	/** time the interface takes to come up or go down, ms */
	static final int SWITCH_MS = 200;

	private final Context context;
	private int state = ETHERNET_STATE_DISABLED;
	private boolean carrier = true;
	private DhcpInfo lease;

	public EthernetManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isEthernetEnabled() {
		return state == ETHERNET_STATE_ENABLED || state == ETHERNET_STATE_ENABLING;
	}

	public synchronized int getEthernetState() {
		return state;
	}

	/** Starts the switch; the state settles SWITCH_MS later. A request while switching is refused. */
	public synchronized boolean setEthernetEnabled(final boolean enable) {
		if (state == ETHERNET_STATE_ENABLING || state == ETHERNET_STATE_DISABLING) {
			return false;
		}
		state = enable ? ETHERNET_STATE_ENABLING : ETHERNET_STATE_DISABLING;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(SWITCH_MS);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (EthernetManager.this) {
					state = enable ? ETHERNET_STATE_ENABLED : ETHERNET_STATE_DISABLED;
					lease = enable && carrier ? configure() : null;
				}
			}
		}.start();
		return true;
	}

	private DhcpInfo configure() {
		DhcpInfo info = new DhcpInfo();
		if (Settings.System.getInt(context.getContentResolver(), "ethernet_use_static_ip", 0) == 1) {
			info.ipAddress = pack(setting("ethernet_static_ip"));
			info.netmask = pack(setting("ethernet_static_netmask"));
			info.gateway = pack(setting("ethernet_static_gateway"));
			info.dns1 = pack(setting("ethernet_static_dns1"));
			info.dns2 = pack(setting("ethernet_static_dns2"));
		} else {
			String ip = System.getProperty("landicorp.eth.lease", "127.0.0.1");
			info.ipAddress = pack(ip);
			info.netmask = pack("255.0.0.0");
			info.gateway = pack(ip);
			info.serverAddress = pack(ip);
			info.dns1 = pack(ip);
			info.leaseDuration = 3600;
		}
		return info;
	}

	private String setting(String key) {
		return Settings.System.getString(context.getContentResolver(), key);
	}

	/** dotted IPv4 address packed low byte first, as DhcpInfo keeps it; 0 for none or a bad value */
	static int pack(String ip) {
		if (ip == null) {
			return 0;
		}
		String[] p = ip.split("\\.");
		if (p.length != 4) {
			return 0;
		}
		int v = 0;
		for (int i = 3; i >= 0; i--) {
			int b = Integer.parseInt(p[i]);
			if (b < 0 || b > 255) {
				return 0;
			}
			v = (v << 8) | b;
		}
		return v;
	}

	/** Drops the lease; false when there was none. */
	public synchronized boolean disconnect() {
		if (lease == null) {
			return false;
		}
		lease = null;
		return true;
	}

	/** 1 when the interface is up, 0 when it is down */
	public synchronized int getEthernetIfaceState() {
		return state == ETHERNET_STATE_ENABLED ? 1 : 0;
	}

	/** 1 when a cable is plugged in */
	public synchronized int getEthernetCarrierState() {
		return carrier ? 1 : 0;
	}

	/** Plugs the cable in or pulls it out; pulling it drops the lease. */
	public synchronized void setCarrier(boolean plugged) {
		carrier = plugged;
		if (!plugged) {
			lease = null;
		}
	}

	public String getEthernetIfaceName() {
		return IFACE;
	}

	public String getEthernetHwaddr(String ifname) {
		return IFACE.equals(ifname) ? HWADDR : null;
	}

	public synchronized DhcpInfo getDhcpInfo() {
		return lease;
	}
}
