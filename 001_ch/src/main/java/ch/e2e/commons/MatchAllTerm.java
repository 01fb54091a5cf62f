/*
 * A javax.mail search term whose match accepts every message.
 */
package ch.e2e.commons;

import javax.mail.Message;
import javax.mail.search.SearchTerm;

public class MatchAllTerm extends SearchTerm {
    @Override
    public boolean match(Message msg) {
        return true;
    }
}
