/*
 * Deletes a folder through JavaMailAdapter.deleteFolder, taking a Connection from input slot 0 and
 * a string from slot 1. Afterwards the non-null Connection is handed to session.fillWrapper and
 * the non-null string is written back into slot 1; no output item is added.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__1604615379 extends JavaAddOn {

	public Executer__1604615379(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		String param2 = (input.getItem(1) == null ? null : input.getItem(1).getValueAsString());

		JavaMailAdapter.deleteFolder(
			param1
			, param2
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		// A null string leaves slot 1 untouched, which also avoids calling setValue on a missing
		// item.
		if(param2 != null && !InputStream.class.isAssignableFrom(param2.getClass()))
			input.getItem(1).setValue(param2);

		return true;
	}

}
