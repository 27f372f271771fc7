/*
 * Claims all local campaigns through a store bound to the captured generation, account and token,
 * then posts a manual sync to the main thread; failures go to CloudSaves.fail, which drops them
 * once the generation changed.
 */
package org.zaldeno.narration;

class CloudSaves$12$1 implements Runnable {
	final CloudSaves$12 owner;
	
	private final long gen;
	
	private final String account;
	
	private final String session;
	
	CloudSaves$12$1(final CloudSaves$12 owner, final long gen,
			final String account,
			final String session) {
		this.owner = owner;
		this.gen = gen;
		this.account = account;
		this.session = session;
	}
	
	public void run() {
		try {
			CloudSaves.store(this.gen, this.account,
					this.session).claimAll();
			CloudSaves.main.post(new CloudSaves$12$1$1(this));
		} catch (Exception error) {
			CloudSaves.fail(error, this.gen);
		}
	}
}
