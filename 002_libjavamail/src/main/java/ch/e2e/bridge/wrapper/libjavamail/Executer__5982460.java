/*
 * Reads messages through the four-argument JavaMailAdapter.readMessages, which takes a Connection,
 * a ReadFlags, a string and a Filter from input slots 0 to 3. A non-null ReceivedMail array result
 * is added to the output as one array item. After the call every non-null argument goes back to
 * its source: the objects through session.fillWrapper with their wrapper classes, the string into
 * slot 2.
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
import ch.e2e.mailx.Filter;
import ch.e2e.mailx.JavaMailAdapter;
import ch.e2e.mailx.ReadFlags;
import ch.e2e.mailx.ReceivedMail;

import java.io.InputStream;
import java.util.ArrayList;

public class Executer__5982460 extends JavaAddOn {

	public Executer__5982460(String addOnName) {
		super(addOnName);
	}

	protected void initialize(String addOnName, Request request, ArrayList<String> errors) {
	}

	public boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
		Connection param1 = (input.getItem(0) == null ? null : (Connection) session.createObject((RecordItem) input.getItem(0), ch_e2e_mailx_Connection.class));
		ReadFlags param2 = (input.getItem(1) == null ? null : (ReadFlags) session.createObject((RecordItem) input.getItem(1), ch_e2e_mailx_ReadFlags.class));
		String param3 = (input.getItem(2) == null ? null : input.getItem(2).getValueAsString());
		// The Filter sits in slot 3 after the string, so this slot layout extends the
		// three-argument read, which ends at the string in slot 2.
		Filter param4 = (input.getItem(3) == null ? null : (Filter) session.createObject((RecordItem) input.getItem(3), ch_e2e_mailx_Filter.class));

		ReceivedMail retVal[] = JavaMailAdapter.readMessages(
			param1
			, param2
			, param3
			, param4
		);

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
		// The write-back follows slot order 0 to 3, so the Filter is handled last.
		if(param4 != null)
			session.fillWrapper(param4, ch_e2e_mailx_Filter.class);

		return true;
	}

}
