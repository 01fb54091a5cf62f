/*
 * Reads a Connection, a ReadFlags and a string from input slots 0 to 2, calls the three-argument
 * JavaMailAdapter.readMessages, and adds the returned ReceivedMail array to the output as one
 * array item. Afterwards each non-null argument is handed back: the two objects through
 * session.fillWrapper, the string by rewriting slot 2.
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
import ch.e2e.mailx.ReadFlags;
import ch.e2e.mailx.ReceivedMail;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer_1483656890 extends JavaAddOn {

	public Executer_1483656890(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		// session.createObject builds each object from its RecordItem; a slot holding any other
		// item type fails the cast with ClassCastException before the adapter is called.
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		ReadFlags param2 = (input.getItem(1) == null ? null : (ReadFlags) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_ReadFlags.class));
		String param3 = (input.getItem(2) == null ? null : input.getItem(2).getValueAsString());

		ReceivedMail retVal[] = JavaMailAdapter.readMessages(
			param1
			, param2
			, param3
		);

		// A null result adds nothing, so the output then has no item at all, while an empty array
		// still adds an item.
		if(retVal != null) {
			Item item = ItemFactory.createArrayItem(session);
			((ArrayItem) item).setValues(retVal, ch_e2e_mailx_ReceivedMail.class);
			output.addItem(item);
		}

		if(param1 != null)
			session.fillWrapper(param1, ch_e2e_mailx_Connection.class);
		if(param2 != null)
			session.fillWrapper(param2, ch_e2e_mailx_ReadFlags.class);
		if(param3 != null && !InputStream.class.isAssignableFrom(param3.getClass()))
			input.getItem(2).setValue(param3);

		return true;
	}

}
