/*
 * Checks a connection with JavaMailAdapter.testConnection and puts the boolean answer into the
 * output record as its only item. The Connection is built from slot 0 by session.createObject and
 * handed back to session.fillWrapper afterwards.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;

import java.util.ArrayList;

public class Executer__454066667 extends JavaAddOn {

	public Executer__454066667(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));

		// A missing slot 0 passes null to testConnection, and the answer then depends on the
		// adapter.
		boolean retVal = JavaMailAdapter.testConnection(
			param1
		);

		Item item = ItemFactory.createItem(session, retVal);
		output.addItem(item);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);

		return true;
	}

}
