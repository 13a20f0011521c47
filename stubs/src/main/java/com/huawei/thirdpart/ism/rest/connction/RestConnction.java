// Replaces the storage array's SDK: JSON REST connection to the array.
package com.huawei.thirdpart.ism.rest.connction;

import com.alibaba.fastjson.JSONObject;

/**
 * JSON over HTTP; transport failures surface as Spring RestClientExceptions.
 */
public interface RestConnction {
    JSONObject post(String relUrl, JSONObject body);

    JSONObject get(String relUrl);
}
