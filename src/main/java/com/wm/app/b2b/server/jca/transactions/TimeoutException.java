/*
 * An InvalidTransactionException subtype with no members, which callers can catch apart from its
 * parent type.
 */
package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.InvalidTransactionException;

public class TimeoutException extends InvalidTransactionException
{
}
