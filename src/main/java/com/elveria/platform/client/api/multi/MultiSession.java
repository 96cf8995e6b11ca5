package com.elveria.platform.client.api.multi;

import com.elveria.platform.arrow.CZArrowSession;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.Options;

/** The session of a multi-table stream: server tokens are kept per table by the session. */
public final class MultiSession extends CZArrowSession {

    private MultiSession(CZClient client, MultiStreamImpl stream) {
        super(client, null, stream);
    }

    public static MultiSession build(CZClient client, MultiStreamImpl stream, Options options) {
        return new MultiSession(client, stream);
    }
}
