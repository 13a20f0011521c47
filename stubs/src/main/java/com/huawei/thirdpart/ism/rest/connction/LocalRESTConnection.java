// Replaces the storage array's SDK: REST connection to the PMS service of another controller.
package com.huawei.thirdpart.ism.rest.connction;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

/**
 * JSON REST to http://ip:8080 (the PMS service port); failures are logged and give null.
 */
public class LocalRESTConnection {
    private static final Logger logger = LoggerFactory.getLogger(LocalRESTConnection.class);

    private static final String PORT = "8080";

    private final RestConnction connection;

    public LocalRESTConnection(String ip) {
        this.connection = new RestConnctionWithoutAuth(ip, PORT);
    }

    public JSONObject post(String relUrl) {
        try {
            return connection.post(relUrl, new JSONObject());
        } catch (RestClientException | JSONException e) {
            logger.warn("post {} failed: {}", relUrl, e.getMessage());
            return null;
        }
    }

    public JSONObject get(String relUrl) {
        try {
            return connection.get(relUrl);
        } catch (RestClientException | JSONException e) {
            logger.warn("get {} failed: {}", relUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Nothing is kept open between requests.
     */
    public void close() {
    }
}
