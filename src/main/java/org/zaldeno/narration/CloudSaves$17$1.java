/*
 * Sends a logout request with the previous token; failure is ignored because local sign-out has
 * already happened.
 */
package org.zaldeno.narration;

class CloudSaves$17$1 implements Runnable {
	final CloudSaves$17 owner;
	
	private final String old;
	
	CloudSaves$17$1(final CloudSaves$17 owner,
			final String old) {
		this.owner = owner;
		this.old = old;
	}
	
	public void run() {
		try {
			Bridge.cloudRequest("POST", "/api/sair", null, this.old, 65536);
		} catch (Exception ignored) {
		}
	}
}
