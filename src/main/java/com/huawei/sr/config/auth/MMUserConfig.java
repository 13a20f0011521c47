/*
 * Holds four string values that Spring reads from the classpath properties file named in the
 * PropertySource annotation and binds, with no key prefix, through the setters. Callers read them
 * back through getters whose names differ from the property names, so renaming a setter changes
 * which key binds.
 */
package com.huawei.sr.config.auth;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties
@PropertySource("classpath:system/EncryptKey/encryptkey.properties")
public class MMUserConfig
{
    /**
     * Each field stays null until Spring binds a matching key, because no default is set here.
     */
    private String mmSalt;

    private String aesKeyFirst;

    private String ivInitFirst;

    private String mmRootkeyPart2;

    public void setMmSalt(String mmSalt)
    {
        this.mmSalt = mmSalt;
    }

    public void setAesKeyFirst(String aesKeyFirst)
    {
        this.aesKeyFirst = aesKeyFirst;
    }

    public void setIvInitFirst(String ivInitFirst)
    {
        this.ivInitFirst = ivInitFirst;
    }

    public void setMmRootkeyPart2(String mmRootkeyPart2)
    {
        this.mmRootkeyPart2 = mmRootkeyPart2;
    }

    public String getMMSaltKey()
    {
        return mmSalt;
    }

    public String getFirstAesKey()
    {
        return aesKeyFirst;
    }

    public String getFirstIVKey()
    {
        return ivInitFirst;
    }

    public String getPart2RootKey()
    {
        return mmRootkeyPart2;
    }
}
