/*
 * Deletes a batch of messages with the two-argument JavaMailAdapter.deleteMessages, taking a
 * Connection from slot 0 and a ReceivedMail array from slot 1. Afterwards the Connection goes
 * through session.fillWrapper and the array values are stored back into the same ArrayItem they
 * were read from.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.JavaMailAdapter;
import ch.e2e.mailx.ReceivedMail;

import java.util.ArrayList;

public class Executer__853098657 extends JavaAddOn {

	public Executer__853098657(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		// The array is fetched with getArrayItem instead of getItem, and getValues turns it into a
		// ReceivedMail array using the wrapper class.
		ArrayItem arrayItem2 = input.getArrayItem(1);
		ReceivedMail param2[] = (arrayItem2 == null ? null : (ReceivedMail[]) arrayItem2.getValues(ReceivedMail.class, ch_e2e_mailx_ReceivedMail.class));

		JavaMailAdapter.deleteMessages(
			param1
			, param2
		);

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		// arrayItem2 cannot be null here, since param2 is non-null only when arrayItem2 was found.
		if(param2 != null)
			arrayItem2.setValues(param2, ch_e2e_mailx_ReceivedMail.class);

		return true;
	}

}
