/*
 * Resolves message keys to localized text through the Spring MessageSource bean qualified as
 * "messageSource". English is the default when no locale is given. Any key with no message is
 * returned unchanged, so callers always receive a string.
 */
package com.huawei.sr.module.export.exportdata;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

/**
 * Description:国际化管理类<br>
 *
 */
@Component
public class I18nMrg {

    @Qualifier("messageSource")
    @Autowired
    private MessageSource resource;

    /**
     * 功能描述:根据key值获取对应的国际化结果<br>
     *
     */
    public String getString(String key, Locale local) {
        // Passing null arguments means the message is returned without placeholder substitution.
        try {
            return resource.getMessage(key, null, local);
        } catch (NoSuchMessageException e) {
            // A missing key falls back to the key itself, so a missing entry "a.b" shows up as the
            // literal text "a.b" in the output.
            return key;
        }
    }

    /**
     * 功能描述:根据key值获取对应的国际化结果<br>
     *
     */
    public String getString(String key) {
        try {
            // This overload always resolves against English, whatever the caller's locale.
            return resource.getMessage(key, null, Locale.ENGLISH);
        } catch (NoSuchMessageException e) {
            return key;
        }
    }

    /**
     * 功能描述:根据key值获取对应的国际化结果<br>
     *
     */
    public String getString(String key, Locale local, String[] agrs) {
        try {
            // The array fills the message's indexed placeholders, so {0} takes agrs[0], and so on.
            return resource.getMessage(key, agrs, local);
        } catch (NoSuchMessageException e) {
            return key;
        }
    }

    /**
     * 功能描述:根据key值获取对应的国际化结果<br>
     *
     */
    public String getString(String key, String[] agrs) {
        try {
            return resource.getMessage(key, agrs, Locale.ENGLISH);
        } catch (NoSuchMessageException e) {
            return key;
        }
    }
}
