/*
 * Lists folders through JavaMailAdapter.listFolders using a Connection built from slot 0 and a
 * string from slot 1, and returns the names as a single string array item in the output. The
 * Connection is then passed to session.fillWrapper and the string is written back into slot 1.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer_810803076 extends JavaAddOn {

	public Executer_810803076(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		String param2 = (input.getItem(1) == null ? null : input.getItem(1).getValueAsString());

		String retVal[] = JavaMailAdapter.listFolders(
			param1
			, param2
		);

		// A null result leaves the output with no item rather than an empty array item.
		if(retVal != null) {
			Item item = ItemFactory.createArrayItem(session);
			((ArrayItem) item).setValues(retVal);
			output.addItem(item);
		}

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null && !InputStream.class.isAssignableFrom(param2.getClass()))
			input.getItem(1).setValue(param2);

		return true;
	}

}
