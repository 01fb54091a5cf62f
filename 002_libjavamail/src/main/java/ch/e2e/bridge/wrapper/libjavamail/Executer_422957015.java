/*
 * Builds a Connection and a Mail from input slots 0 and 1, passes them to
 * JavaMailAdapter.sendMessage, then hands each non-null object back to session.fillWrapper with
 * the same wrapper class used to create it. Nothing goes to the output record.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;
import ch.e2e.mailx.Mail;

import java.util.ArrayList;

public class Executer_422957015 extends JavaAddOn {

	public Executer_422957015(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		Mail param2 = (input.getItem(1) == null ? null : (Mail) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_Mail.class));

		// Exceptions from sending propagate out of execute, so the fillWrapper steps below run
		// only after a send that returns.
		JavaMailAdapter.sendMessage(
			param1
			, param2
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null)
			session.fillWrapper(param2, ch_e2e_mailx_Mail.class);

		return true;
	}

}
