package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.lang.reflect.Constructor;

/**
 * Assertions that throw the server's unchecked exceptions when their condition is false.
 */
public class ExceptionUtils {

    /**
     * Throws an {@link UnexpectedException} (COMMON_UNEXPECTED) with the message and its arguments.
     */
    public static void unExpected(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, join(message, args));
        }
    }

    /**
     * Unlike the String overload, the args are passed to the error code as they are, not joined
     * into a message.
     */
    public static void unExpected(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} carrying the error code.
     */
    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} (COMMON_ILLEGAL_ARGUMENT) with the message and its
     * arguments.
     */
    public static void illegalArgs(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, join(message, args));
        }
    }

    public static void illegalArgs(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * Declared void but always throws, so the compiler still needs a return or throw after the
     * call.
     */
    public static void throwException(ErrorCodes errorCode, Object... args) {
        throw new OcpException(errorCode, args);
    }

    /**
     * Always throws, like the overload above.
     */
    public static void throwException(Class<? extends OcpException> type, ErrorCodes errorCode, Object... args) {
        throw newException(type, errorCode, args);
    }

    public static OcpException newException(ErrorCodes errorCode, Object... args) {
        return new OcpException(errorCode, args);
    }

    /**
     * Builds an exception of the given type through its {@code (ErrorCodes, Object...)} constructor.
     */
    public static <T extends OcpException> T newException(Class<T> type, ErrorCodes errorCode, Object... args) {
        try {
            // getConstructor finds public constructors only. Object[].class matches the varargs
            // parameter.
            Constructor<T> constructor = type.getConstructor(ErrorCodes.class, Object[].class);
            return constructor.newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            // A type without that public constructor ends in the JDK's IllegalArgumentException,
            // not an OcpException.
            throw new java.lang.IllegalArgumentException("Cannot build exception " + type.getName(), e);
        }
    }

    /**
     * The message followed by its arguments, each after ", " unless the text so far ends in a space.
     */
    private static String join(String message, Object... args) {
        // A null message counts as empty.
        StringBuilder builder = new StringBuilder(message == null ? "" : message);
        if (args != null) {
            for (Object arg : args) {
                // For example, ("Bad value", 1, 2) gives "Bad value, 1, 2", ("Host not found: ",
                // 5) gives "Host not found: 5", and (null, "a", "b") gives "a, b".
                builder.append(builder.length() == 0 || builder.toString().endsWith(" ") ? "" : ", ").append(arg);
            }
        }
        return builder.toString();
    }
}
