/*
 * Signs out locally at once: clears the token in memory and prefs, raises the generation so
 * running tasks stop, and drops pending events and the last result. It then asks the server to end
 * the old session on the worker thread.
 */
package org.zaldeno.narration;

import android.content.DialogInterface;

class CloudSaves$17 implements DialogInterface.OnClickListener {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Read before clearing so the worker request can still authenticate.
		final String old = CloudSaves.token;
		CloudSaves.token = "";
		CloudSaves.generation++;
		CloudSaves.syncing = false;
		CloudSaves.prefs.edit().remove("token").commit();
		CloudSaves.pendingSaves.clear();
		CloudSaves.pendingSlots.clear();
		CloudSaves.pendingDeletes.clear();
		CloudSaves.lastResult = new CloudSaveStore.Result();
		CloudSaves.status = "Você saiu da conta.";
		CloudSaves.worker.execute(new CloudSaves$17$1(this, old));
	}
}
