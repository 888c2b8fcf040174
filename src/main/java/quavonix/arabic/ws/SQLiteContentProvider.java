/*
 * Abstract ContentProvider base that keeps a Boolean value separate for each calling thread.
 */
package quavonix.arabic.ws;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
