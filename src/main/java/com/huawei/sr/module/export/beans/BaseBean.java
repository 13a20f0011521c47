/*
 * Gives subclasses a toString that renders the bean as JSON through fastjson, writing null String
 * fields as empty strings.
 */
package com.huawei.sr.module.export.beans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Bean基类 <br/>
 */
public class BaseBean
{
    
    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
    }
}
