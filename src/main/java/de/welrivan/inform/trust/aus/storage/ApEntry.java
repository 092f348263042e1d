package de.welrivan.inform.trust.aus.storage;

/**
 * One row of the accesspoints table: an access point that was reported once.
 */
public class ApEntry {

	private long id;
	private String bssid;
	private String name;

	public ApEntry() {
	}

	public ApEntry(String bssid, String name) {
		this.bssid = bssid;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
