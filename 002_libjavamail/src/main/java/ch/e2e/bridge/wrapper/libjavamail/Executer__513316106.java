/*
 * Hands one string from input slot 0 to JavaMailAdapter.loadPgpPublicKeyRing and then writes that
 * non-null string back into slot 0. No output is produced, and execute returns true unless the
 * adapter throws.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.JavaMailAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__513316106 extends JavaAddOn {

	public Executer__513316106(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		// An absent slot becomes a null argument instead of an error.
		String param1 = (input.getItem(0) == null ? null : input.getItem(0).getValueAsString());

		JavaMailAdapter.loadPgpPublicKeyRing(
			param1
		);

		if(param1 != null && !InputStream.class.isAssignableFrom(param1.getClass()))
			input.getItem(0).setValue(param1);

		return true;
	}

}
