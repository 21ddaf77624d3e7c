/*
 * Checked exception that carries a CEClient.Status, with a message built from the status and an
 * optional detail text.
 */
package com.esri.prt.clients.ce;

public class CEClientException extends Exception {

	private static final long serialVersionUID = 798498821601542565L;

	private final CEClient.Status stat;

	public CEClientException(CEClient.Status stat) {
		this(stat, null, null);
	}

	public CEClientException(CEClient.Status stat, String msg) {
		this(stat, msg, null);
	}

	public CEClientException(CEClient.Status stat, Throwable c) {
		this(stat, null, c);
	}

	public CEClientException(CEClient.Status stat, String msg, Throwable c) {
		// With msg "bad rule", the message is the status text followed by ":bad rule"; with no
		// msg, it is the status text alone.
		super(stat + (msg == null ? "" : ( ":" + msg ) ), c);
		this.stat = stat;
	}
	
	public CEClient.Status getStatus() {
		return stat;
	}
}
