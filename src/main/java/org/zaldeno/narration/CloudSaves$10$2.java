/*
 * Calls CloudSaves.authError with the stored mode, which shows the status and a retry button
 * reopening the form in that mode.
 */
package org.zaldeno.narration;

class CloudSaves$10$2 implements Runnable {
	final CloudSaves$10 owner;
	
	private final boolean register;
	
	CloudSaves$10$2(final CloudSaves$10 owner, final boolean register) {
		this.owner = owner;
		this.register = register;
	}
	
	public void run() {
		CloudSaves.authError(this.register);
	}
}
