/*
 * Declares the calls an application uses to reach a session handler: three notify overloads and a
 * query, each tagged with the caller's application id, plus access to the shared context module.
 */
package com.samsung.android.mdw.session;

import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextModule;

public interface IMdwSessionHandler {
    void notify(Competitor competitor, String applicationId);
    void notify(ThanosCompetitor thanos, String applicationId);
    void notify(String message, String applicationId);
    void query(String queryKey, String applicationId);

    IContextModule getContextModule();
}
