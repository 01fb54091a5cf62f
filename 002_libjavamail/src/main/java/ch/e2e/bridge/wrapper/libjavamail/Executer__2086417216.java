/*
 * Asks JavaMailAdapter.existsFolder about a folder, using a Connection from slot 0 and a string
 * from slot 1, and returns the boolean answer as one item in the output record. The Connection and
 * the string are then handed back to the session and to slot 1.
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

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__2086417216 extends JavaAddOn {

	public Executer__2086417216(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		String param2 = (input.getItem(1) == null ? null : input.getItem(1).getValueAsString());

		boolean retVal = JavaMailAdapter.existsFolder(
			param1
			, param2
		);

		// The boolean is always added, so the output holds exactly one item whenever the call
		// returns; a false answer still makes execute return true, because its return value does
		// not carry the folder state.
		Item item = ItemFactory.createItem(session, retVal);
		output.addItem(item);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null && !InputStream.class.isAssignableFrom(param2.getClass()))
			input.getItem(1).setValue(param2);

		return true;
	}

}
