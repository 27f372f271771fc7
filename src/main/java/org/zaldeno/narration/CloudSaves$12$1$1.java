/*
 * Starts a manual sync through CloudSaves.queue(true) once it runs on the main thread.
 */
package org.zaldeno.narration;

class CloudSaves$12$1$1 implements Runnable {
	final CloudSaves$12$1 owner;
	
	CloudSaves$12$1$1(final CloudSaves$12$1 owner) {
		this.owner = owner;
	}
	
	public void run() {
		CloudSaves.queue(true);
	}
}
