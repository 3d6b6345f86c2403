/*
 * Turns a number with an optional one-letter unit into whole seconds, treating a bare number as
 * microseconds.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUnitConvertor {

    /**
     * 将输入的时间字符串转换成秒（int）
     * 默认的时间参数是微秒，带单位s（秒）、m（分钟）、h（小时）、d（天）
     * @param input：输入字符串
     * @return 转换后的秒数
     * @throws IllegalArgumentException 输入字符串格式不合法时
     */
    public static int convertToSeconds(String input) {
        Pattern pattern = Pattern.compile("^([0-9]+)([a-zA-Z]?)$");
        Matcher matcher = pattern.matcher(input);
        ExceptionUtils.illegalArgs(matcher.matches(),
                "The input string is invalid: ", input);
        // Digits too long for an int make parseInt throw NumberFormatException.
        int num = Integer.parseInt(matcher.group(1));
        String unit = matcher.group(2);
        // Letters other than s, m, h and d, in either case, pass the pattern but reach the default
        // branch. A bare number is divided with truncation, so 2500000 gives 2 and 999999 gives 0,
        // while 5m gives 300.
        switch (unit) {
            case "": return num / 1000 / 1000;
            case "s":
            case "S": return num;
            case "m":
            case "M": return num * 60;
            case "h":
            case "H": return num * 60 * 60;
            case "d":
            case "D": return num * 24 * 60 * 60;
            default: throw new IllegalArgumentException("The input string is invalid: " + input);
        }
    }

}
