package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.ReceivedMail;

import java.util.List;

/**
 * The host's part, as the Bridge server does it: input records made from objects through the
 * wrappers, execute, and the output turned back into objects.
 */
final class Host {
    final Session session = new Session();

    RecordItem record(Object object, Class<?> wrapperClass) {
        return session.fillWrapper(object, wrapperClass).getRecordItem();
    }

    /**
     * A null input stands for an absent item.
     */
    RecordItem call(JavaAddOn addOn, Item... inputs) throws Exception {
        RecordItem input = new RecordItem(session);
        for (Item item : inputs) {
            input.addItem(item);
        }
        RecordItem output = new RecordItem(session);
        addOn.execute(input, output, session);
        return output;
    }

    ReceivedMail[] mails(RecordItem output) {
        return (ReceivedMail[]) ((ArrayItem) output.getItem(0)).getValues(ReceivedMail.class, ch_e2e_mailx_ReceivedMail.class);
    }

    @SuppressWarnings("unchecked")
    List<String> strings(RecordItem output) {
        return (List<String>) ((ArrayItem) output.getItem(0)).fillArrayClassWithString(List.class);
    }
}
