package com.elveria.platform.client.api;

import java.io.Serializable;

/**
 * Where a bulk load commits: the workspace, the virtual cluster that runs it, and the access token.
 */
public class BulkLoadCommitOptions implements Serializable {
    private final String workspace;
    private final String vc;
    private final String accessToken;

    public BulkLoadCommitOptions(String workspace, String vc, String accessToken) {
        this.workspace = workspace;
        this.vc = vc;
        this.accessToken = accessToken;
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getVc() {
        return vc;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
