// Stand-in for the host platform: prints a decimal with the given decimal and grouping
// separators, at most maxScale decimal places, without trailing zeros or exponent.
package com.garnolor.dqc.commons.util.parse;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalFormatter {

    private final String decimalSeparator;
    private final String groupingSeparator;
    private final int maxScale;

    public DecimalFormatter(String decimalSeparator, String groupingSeparator, int maxScale) {
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
        this.maxScale = maxScale;
    }

    public String format(BigDecimal value) {
        BigDecimal v = value.scale() > maxScale ? value.setScale(maxScale, RoundingMode.HALF_UP) : value;
        String plain = v.stripTrailingZeros().toPlainString();
        boolean negative = plain.startsWith("-");
        if (negative) {
            plain = plain.substring(1);
        }
        int dot = plain.indexOf('.');
        String intPart = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intPart.length(); i++) {
            if (i > 0 && (intPart.length() - i) % 3 == 0) {
                sb.append(groupingSeparator);
            }
            sb.append(intPart.charAt(i));
        }
        if (dot >= 0) {
            sb.append(decimalSeparator).append(plain.substring(dot + 1));
        }
        return (negative ? "-" : "") + sb;
    }
}
