/*
 * On the main thread, a login whose generation is still current drops pending events, starts a
 * manual sync and calls showAccount; a later login or logout makes it do nothing.
 */
package org.zaldeno.narration;

class CloudSaves$10$1 implements Runnable {
	final CloudSaves$10 owner;
	
	private final long gen;
	
	CloudSaves$10$1(final CloudSaves$10 owner, final long gen) {
		this.owner = owner;
		this.gen = gen;
	}
	
	public void run() {
		if (this.gen == CloudSaves.generation) {
			CloudSaves.pendingSaves.clear();
			CloudSaves.pendingSlots.clear();
			CloudSaves.pendingDeletes.clear();
			CloudSaves.queue(true);
			CloudSaves.showAccount();
		}
	}
}
