// Stands in for the aSmack fork's org.jivesoftware.smack.ConnectionConfiguration.
package org.jivesoftware.smack;

/** Host and port; the security, reconnection and compression settings are only stored. */
public class ConnectionConfiguration {
	private final String host;
	private final int port;
	private String truststoreType;
	private String truststorePassword;
	private String truststorePath;
	private boolean reconnectionAllowed = true;
	private boolean saslAuthenticationEnabled = true;
	private boolean compressionEnabled;

	public ConnectionConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() { return host; }

	public int getPort() { return port; }

	public void setTruststoreType(String truststoreType) { this.truststoreType = truststoreType; }

	public void setTruststorePassword(String truststorePassword) { this.truststorePassword = truststorePassword; }

	public void setTruststorePath(String truststorePath) { this.truststorePath = truststorePath; }

	/**
	 * Only stored and never read here, so nothing ever reconnects; in Smack, allowing reconnection
	 * lets its reconnection manager reconnect after an error.
	 */
	public void setReconnectionAllowed(boolean allowed) { this.reconnectionAllowed = allowed; }

	public void setSASLAuthenticationEnabled(boolean enabled) { this.saslAuthenticationEnabled = enabled; }

	public void setCompressionEnabled(boolean enabled) { this.compressionEnabled = enabled; }
}
