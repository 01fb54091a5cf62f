/*
 * Creates a folder via JavaMailAdapter.createFolder from a Connection in input slot 0 and a string
 * in slot 1. When the call returns, the non-null Connection goes back through session.fillWrapper
 * and the non-null string is set again in slot 1; no output item is produced and execute returns
 * true.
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

public class Executer__283545730 extends JavaAddOn {

	public Executer__283545730(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		String param2 = (input.getItem(1) == null ? null : input.getItem(1).getValueAsString());

		JavaMailAdapter.createFolder(
			param1
			, param2
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null && !InputStream.class.isAssignableFrom(param2.getClass()))
			input.getItem(1).setValue(param2);

		return true;
	}

}
