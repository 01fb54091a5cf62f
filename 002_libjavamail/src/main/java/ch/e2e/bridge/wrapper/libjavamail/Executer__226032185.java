/*
 * Moves a message with JavaMailAdapter.moveMessage, combining a Connection from slot 0, a
 * ReceivedMail from slot 1 and a string from slot 2. The output record is left empty; after the
 * call both objects go back through session.fillWrapper and the string is set again in slot 2.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;
import ch.e2e.mailx.ReceivedMail;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__226032185 extends JavaAddOn {

	public Executer__226032185(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		ReceivedMail param2 = (input.getItem(1) == null ? null : (ReceivedMail) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_ReceivedMail.class));
		String param3 = (input.getItem(2) == null ? null : input.getItem(2).getValueAsString());

		// The arguments follow slot order, so a change to the slot layout must be matched here and
		// in the write-back steps, which reuse indices 0 to 2.
		JavaMailAdapter.moveMessage(
			param1
			, param2
			, param3
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null)
			session.fillWrapper(param2, ch_e2e_mailx_ReceivedMail.class);
		if(param3 != null && !InputStream.class.isAssignableFrom(param3.getClass()))
			input.getItem(2).setValue(param3);

		return true;
	}

}
