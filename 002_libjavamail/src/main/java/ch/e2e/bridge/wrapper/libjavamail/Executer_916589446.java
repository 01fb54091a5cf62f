/*
 * Deletes one message via JavaMailAdapter.deleteMessage, with a Connection from slot 0 and a
 * ReceivedMail from slot 1, each rebuilt from its RecordItem by session.createObject. After the
 * call both non-null objects are handed back to session.fillWrapper; the output record stays empty
 * and the result is true unless the call throws.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;
import ch.e2e.mailx.ReceivedMail;

import java.util.ArrayList;

public class Executer_916589446 extends JavaAddOn {

	public Executer_916589446(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		ReceivedMail param2 = (input.getItem(1) == null ? null : (ReceivedMail) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_ReceivedMail.class));

		JavaMailAdapter.deleteMessage(
			param1
			, param2
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null)
			session.fillWrapper(param2, ch_e2e_mailx_ReceivedMail.class);

		return true;
	}

}
