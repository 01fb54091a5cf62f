/*
 * Calls the three-argument JavaMailAdapter.deleteMessages with a Connection, a Filter and a string
 * from input slots 0 to 2. It adds nothing to the output; once the call returns, the two objects
 * are passed back through session.fillWrapper and the string is written back into slot 2.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.Filter;
import ch.e2e.mailx.JavaMailAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__1051996629 extends JavaAddOn {

	public Executer__1051996629(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		Filter param2 = (input.getItem(1) == null ? null : (Filter) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_Filter.class));
		// Unlike the object slots, the string slot needs no cast: getValueAsString is called on
		// whatever item sits there.
		String param3 = (input.getItem(2) == null ? null : input.getItem(2).getValueAsString());

		JavaMailAdapter.deleteMessages(
			param1
			, param2
			, param3
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null)
			session.fillWrapper(param2, ch_e2e_mailx_Filter.class);
		// param3 is a String, so this test holds whenever it is non-null, and the slot is then set
		// to the same text it was read from.
		if(param3 != null && !InputStream.class.isAssignableFrom(param3.getClass()))
			input.getItem(2).setValue(param3);

		return true;
	}

}
