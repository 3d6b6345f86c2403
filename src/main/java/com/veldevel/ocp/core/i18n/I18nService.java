package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Resolves messages from the server's bundle ({@code messages*.properties}); a key with no entry
 * resolves to itself.
 */
@Service
public class I18nService {

    @Autowired
    private MessageSource messageSource;

    /**
     * Message of the key in the locale of the current request.
     */
    public String i18n(String key) {
        // Spring's locale for the current thread; when none is set, this is the JVM default
        // locale.
        return getLocalizedMessage(key, null, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCodes errorCode, Object[] args, Locale locale) {
        // Looks up the code's message key, not the code's name.
        return getLocalizedMessage(errorCode.getMessageKey(), args, locale);
    }

    public String getLocalizedMessage(String key, Object[] args, Locale locale) {
        // The key is passed as the default message, so a missing entry returns the key instead of
        // throwing NoSuchMessageException.
        return messageSource.getMessage(key, args, key, locale);
    }
}
