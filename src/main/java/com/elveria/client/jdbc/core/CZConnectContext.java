package com.elveria.client.jdbc.core;

import java.util.HashMap;
import java.util.Map;

/*
    connection settings that HttpHelper reads to build its urls, headers and token request
 */
public class CZConnectContext {

    private final String serviceAddress;
    private final String instanceName;
    private final String workspace;
    private final String userName;
    private final String password;
    private String token;
    private boolean useNewRestful;

    /**
     * serviceAddress is the gateway base address, such as "http://localhost:8123"; a trailing '/'
     * is dropped.
     */
    public CZConnectContext(String serviceAddress, String instanceName, String workspace,
                            String userName, String password) {
        this.serviceAddress = serviceAddress.endsWith("/")
                ? serviceAddress.substring(0, serviceAddress.length() - 1) : serviceAddress;
        this.instanceName = instanceName;
        this.workspace = workspace;
        this.userName = userName;
        this.password = password;
    }

    /**
     * The base address that endpoint paths are appended to.
     */
    @Override
    public String toString() {
        return serviceAddress;
    }

    public String getLakeHouseName() {
        return instanceName;
    }

    /**
     * The query string appended to the older "/lh/..." endpoints.
     */
    public String getLakehouseInstance() {
        return "?instanceName=" + instanceName;
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrlForGetToken() {
        return serviceAddress + "/auth/token";
    }

    public String getUrlForGetRegion() {
        return serviceAddress + "/region";
    }

    public Map<String, Object> getRequestBodyForGetToken() {
        Map<String, Object> body = new HashMap<>();
        body.put("username", userName);
        body.put("password", password);
        body.put("instanceName", instanceName);
        return body;
    }

    /**
     * The token sent in the X-ElveRia-Token header, or null before one is set.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Whether HttpHelper uses the newer "/api/v1/lh/..." endpoints.
     */
    public boolean isUseNewRestful() {
        return useNewRestful;
    }

    public void setUseNewRestful(boolean useNewRestful) {
        this.useNewRestful = useNewRestful;
    }
}
