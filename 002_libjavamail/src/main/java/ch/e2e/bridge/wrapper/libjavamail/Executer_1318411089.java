/*
 * Passes two string arguments from the input record to JavaMailAdapter.loadServerCertificateStore,
 * then writes each non-null string back into the slot it came from. The output record is left
 * empty, and execute returns true whenever the adapter call does not throw.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.JavaMailAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer_1318411089 extends JavaAddOn {

	public Executer_1318411089(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		// A missing item at index 0 or 1 becomes a null argument rather than an error.
		String param1 = (input.getItem(0) == null ? null : input.getItem(0).getValueAsString());
		String param2 = (input.getItem(1) == null ? null : input.getItem(1).getValueAsString());

		JavaMailAdapter.loadServerCertificateStore(
			param1
			, param2
		);

		if(param1 != null && !InputStream.class.isAssignableFrom(param1.getClass()))
			input.getItem(0).setValue(param1);
		if(param2 != null && !InputStream.class.isAssignableFrom(param2.getClass()))
			input.getItem(1).setValue(param2);

		return true;
	}

}
